package com.zalnovio.app.fragments.nav;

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

/**
 * Maps a page's type id to its controller.
 */
public class PageControllersFactory {

	/**
	 * The type must be non-null, since equals is called on it; any unmatched type falls back to a
	 * WebPageController.
	 */
	public static BasePageController createPageController(BasePageData pageData){
		
		BasePageController pageController;
		
		String type = pageData.getType();
		
		if (type.equals("df7d11f3-233c-4d49-8f2a-d1886e07c641")){
			
			pageController = new FacebookController(pageData);
			
		}else if(type.equals("51a61af7-1e90-4d68-88db-b1e69a0cca59")){
			
			pageController = new BlogController(pageData);
			
		}else if(type.equals("a77583ef-758f-45f3-9ad1-9704d82a2154")){
			
			pageController = new TwitterController(pageData);
			
		}else if(type.equals("30be1358-8b36-4d22-b6d2-50c38f4246c4")){
			
			pageController = new AudioController(pageData);
			
		}else if(type.equals("308af5fa-e91b-d7e7-1926-acfea8f266dc")){
			
			pageController = new CallUsController(pageData);
			
		}else if(type.equals("ec79d314-f6aa-f396-a651-3f9b3344dd99")){
			
			pageController = new MailUsController(pageData);
			
		}else if(type.equals("c54d24ef-faf5-45dd-8859-85e3ebe7cecf")){
			
			pageController = new LinkController(pageData);
			
		}else if(type.equals("aca2f190-b22b-920d-f12a-998101ad4b70")){
			
			pageController = new MapPageController(pageData);
			
		}else if(type.equals("9eea8149-956c-46f9-8597-167401c63cd7")){
			
			pageController = new WebModuleController(pageData);
			
		}else{
			pageController = new WebPageController(pageData); 
		}
		
		return pageController;
	}
}
