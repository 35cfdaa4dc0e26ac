/*
 * Chooses the controller for a page by comparing its type string with the AppData type constants,
 * one after another, and returns a new controller built from that page. Each call creates a fresh
 * instance; nothing is cached. A type matching no constant falls through to WebPageController, so
 * unknown or new types still open as a web page rather than failing.
 */
package com.zalnovio.app.fragments.nav;

import com.zalnovio.app.data.AppData;
import com.zalnovio.app.data.BasePageData;
import com.zalnovio.app.pages.BasePageController;
import com.zalnovio.app.pages.WebPageController;
import com.zalnovio.app.pages.audio.AudioController;
import com.zalnovio.app.pages.blog.BlogController;
import com.zalnovio.app.pages.callus.CallUsController;
import com.zalnovio.app.pages.facebook.FacebookController;
import com.zalnovio.app.pages.link.LinkController;
import com.zalnovio.app.pages.mailus.MailUsController;
import com.zalnovio.app.pages.map.MapPageController;
import com.zalnovio.app.pages.twitter.TwitterController;
import com.zalnovio.app.pages.webmodule.WebModuleController;

public class PageControllersFactory {

	public static BasePageController createPageController(BasePageData pageData){
		
		BasePageController pageController;
		
		// equals is called on the type itself, so the page's type must not be null.
		String type = pageData.getType();
		
		if (type.equals(AppData.TYPE_FACEBOOK)){
			
			pageController = new FacebookController(pageData);
			
		}else if(type.equals(AppData.TYPE_BLOG)){
			
			pageController = new BlogController(pageData);
			
		}else if(type.equals(AppData.TYPE_TWITTER)){
			
			pageController = new TwitterController(pageData);
			
		}else if(type.equals(AppData.TYPE_AUDIO)){
			
			pageController = new AudioController(pageData);
			
		}else if(type.equals(AppData.TYPE_CALL_US)){
			
			pageController = new CallUsController(pageData);
			
		}else if(type.equals(AppData.TYPE_MAIL_US)){
			
			pageController = new MailUsController(pageData);
			
		}else if(type.equals(AppData.TYPE_LINK)){
			
			pageController = new LinkController(pageData);
			
		}else if(type.equals(AppData.TYPE_MAP)){
			
			pageController = new MapPageController(pageData);
			
		}else if(type.equals(AppData.TYPE_WEB_MODULE)){
			
			pageController = new WebModuleController(pageData);
			
		}else{
			// The fallback for every type not matched above.
			pageController = new WebPageController(pageData); 
		}
		
		return pageController;
	}
}
