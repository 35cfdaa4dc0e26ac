/*
 * Holds the app's configuration in a single lazily created instance: the pages, the header, the
 * layout, the navigation type, the settings, and icon, label, link, version and EULA strings. The
 * shown code sets only the pages list. setPages(JSONArray) reads each page's "type" id and looks
 * it up in mSupportedPages. A matching class is used for Gson deserialization; otherwise the page
 * becomes a plain BasePageData. Gson is told to skip CallbackContext values. The nested classes
 * hold the values that the header, layout and settings getters return.
 */
package com.zalnovio.app.data;

import android.util.Log;

import com.zalnovio.app.pages.audio.AudioPageData;
import com.zalnovio.app.pages.blog.BlogPageData;
import com.zalnovio.app.pages.callus.CallUsPageData;
import com.zalnovio.app.pages.facebook.FacebookPageData;
import com.zalnovio.app.pages.link.LinkPageData;
import com.zalnovio.app.pages.mailus.MailUsPageData;
import com.zalnovio.app.pages.map.MapPageData;
import com.zalnovio.app.pages.twitter.TwitterPageData;
import com.zalnovio.app.pages.webmodule.WebModulePageData;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.cordova.api.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppData {

	private static final String TAG = AppData.class.getName();
	
	/**
	 * Set by the constructor itself and by getInstance.
	 */
	private static AppData mInstance;
	private List<BasePageData> pages;
	private header header;
	private appLayout appLayout;
	/**
	 * Compared against the NAV_* constants.
	 */
	private int navigationType;
	private appSettings appSettings;
	private String appIcon;
	private String appLabel;
	private String appLink;
	private String appVersion;
	/**
	 * Maps a page type id to the BasePageData subclass Gson builds. Type ids without an entry,
	 * such as TYPE_PHOTOS or TYPE_VIDEOS, are parsed as BasePageData.
	 */
	private HashMap<String, Class> mSupportedPages;
	private String eulaUrl;
	private static final String KEY_TYPE = "type";
	
	/**
	 * Each page's "type" string is compared with these ids.
	 */
	public static final String TYPE_BLOG = "51a61af7-1e90-4d68-88db-b1e69a0cca59";
	public static final String TYPE_TWITTER = "a77583ef-758f-45f3-9ad1-9704d82a2154";
	public static final String TYPE_FACEBOOK = "df7d11f3-233c-4d49-8f2a-d1886e07c641";
	public static final String TYPE_LINKS = "fc6700a7-a11e-de90-93f8-7357f9f0037f";
	public static final String TYPE_PHOTOS = "3b11bcdf-ba5e-4eaa-9059-ea580b3f1681";
	public static final String TYPE_VIDEOS = "4680c3f3-e767-4ebf-b112-9ba769c3ff2a";
	public static final String TYPE_AUDIO = "30be1358-8b36-4d22-b6d2-50c38f4246c4";
	public static final String TYPE_ABOUT_US = "5a8368df-6ebd-c0f2-2d82-e173c1f33d40";
	public static final String TYPE_CALL_US = "308af5fa-e91b-d7e7-1926-acfea8f266dc";
	public static final String TYPE_CONTACT_US = "083e52df-721d-4ca4-efa3-25161d344f40";
	public static final String TYPE_EVENTS = "1002937d-8b19-40de-9df5-ba0d1ea2fbb2";
	public static final String TYPE_MAIL_US = "ec79d314-f6aa-f396-a651-3f9b3344dd99";
	public static final String TYPE_MAP = "aca2f190-b22b-920d-f12a-998101ad4b70";
	public static final String TYPE_LINK = "c54d24ef-faf5-45dd-8859-85e3ebe7cecf";
	public static final String TYPE_WEB_MODULE = "9eea8149-956c-46f9-8597-167401c63cd7";
	
	/**
	 * Possible values for navigationType.
	 */
	public static final int NAV_TAB = 0;
	public static final int NAV_TOP_TAB = 1;
	public static final int NAV_LIST = 2;
	public static final int NAV_GRID = 3;
	
	private AppData() {
		mInstance = this;
		pages = new ArrayList<BasePageData>();
		mSupportedPages = new HashMap<String, Class>();
		mSupportedPages.put(TYPE_BLOG, BlogPageData.class);
		mSupportedPages.put(TYPE_TWITTER, TwitterPageData.class);
		mSupportedPages.put(TYPE_FACEBOOK, FacebookPageData.class);
		mSupportedPages.put(TYPE_AUDIO, AudioPageData.class);
		mSupportedPages.put(TYPE_CALL_US, CallUsPageData.class);
		mSupportedPages.put(TYPE_MAIL_US, MailUsPageData.class);
		mSupportedPages.put(TYPE_LINK, LinkPageData.class);
		mSupportedPages.put(TYPE_MAP, MapPageData.class);
		mSupportedPages.put(TYPE_WEB_MODULE, WebModulePageData.class);
	}
	
	/**
	 * Creates the instance on first call; later calls return the same object.
	 */
	public static AppData getInstance() {
		if (mInstance == null)
			mInstance = new AppData();
			
		return mInstance;
	}
	
	public List<BasePageData> getPages() {
		return pages;
	}
	
	/**
	 * Replaces the list itself, so later setPages(JSONArray) calls add to this list.
	 */
	public void setPages(List<BasePageData> pages) {
		this.pages = pages;
	}

	public com.zalnovio.app.data.AppData.header getHeader() {
		return header;
	}

	public appLayout getAppLayout() {
		return appLayout;
	}

	public int getNavigationType() {
		return navigationType;
	}
	
	public appSettings getAppSettings() {
		return appSettings;
	}
	
	public String getAppIcon() {
		return appIcon;
	}
	
	public String getAppLabel() {
		return appLabel;
	}
	
	public String getAppLink() {
		return appLink;
	}
	
	public String getAppVersion() {
		return appVersion;
	}
	
	public String getEulaUrl() {
		return eulaUrl;
	}
	
	/**
	 * Adds to the current list without clearing it, so calling it twice keeps the earlier pages.
	 */
	public void setPages(JSONArray pages) throws JSONException {
		Gson gson = new GsonBuilder().addDeserializationExclusionStrategy(new ExclusionStrategy() {
			public boolean shouldSkipField(FieldAttributes fieldAttr) {
				// Fields named mCallbackContext are left out of deserialization, and so is any
				// field of type CallbackContext.
				return fieldAttr.getName().equals("mCallbackContext");
			}
			public boolean shouldSkipClass(Class<?> classType) {
				return classType.equals(CallbackContext.class);
			}
		}).create();
		
		for (int i = 0; i < pages.length(); i++) {
			JSONObject page = pages.getJSONObject(i);
			// A missing "type" gives "", which has no map entry, so the page takes the
			// BasePageData path.
			String type = page.optString(KEY_TYPE);
			if (mSupportedPages.containsKey(type)) {
				try {
					this.pages.add((BasePageData) gson.fromJson(page.toString(), mSupportedPages.get(type)));
				} catch (Exception e) {
					// A supported page that fails to parse is logged and left out, so the list can
					// be shorter than the array. An exception on the plain BasePageData path is
					// not caught.
					Log.e(TAG, "Parse Exception", e);
				}
			} else {
				this.pages.add(gson.fromJson(page.toString(), BasePageData.class));
			}
		}
	}
	
	public class header {
		private String content;
		private String imageUrl;
		private int type;
		/**
		 * Possible values for type: text, image, or both.
		 */
		public static final int HEADER_TYPE_TEXT = 0;
		public static final int HEADER_TYPE_IMAGE = 1;
		public static final int HEADER_TYPE_TEXT_IMAGE = 2;
		
		public String getContent() {
			return content;
		}
		public int getType() {
			return type;
		}
		public String getImageUrl() {
			return imageUrl;
		}
	}

	public class appLayout {
		private String backgroundImage;
		private meta meta;
		
		public String getBackgroundImage() {
			return backgroundImage;
		}
		public com.zalnovio.app.data.AppData.appLayout.meta getMeta() {
			return meta;
		}
		
		public class meta {
			private String bgImage;
			/**
			 * Read through isRtl(), which the app can use to lay out text right to left.
			 */
			private boolean isRtl;
			
			private class header {
				private int type;
				private String content;
			}
			
			public boolean isRtl() {
				return isRtl;
			}
		}
	}
	
	public class appSettings {
		/**
		 * Read through isShowAdsBarOnHeader().
		 */
		private boolean showAdsBarOnHeader;

		public boolean isShowAdsBarOnHeader() {
			return showAdsBarOnHeader;
		}
	}
}
