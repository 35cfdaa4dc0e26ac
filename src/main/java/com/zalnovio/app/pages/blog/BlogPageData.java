package com.zalnovio.app.pages.blog;

import android.support.v4.app.Fragment;
import android.util.Log;

import com.zalnovio.app.data.BaseListData;
import com.zalnovio.app.data.BasePageData;
import com.zalnovio.app.data.SocialInfo;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds a blog page's data. meta keeps the page layout number and one feed per tab, and feed i
 * belongs to tab i in both getPageTabsTitles and getBaseList. FeedData turns a server response's
 * "models" array into BlogEntry objects with Gson, matching JSON keys to field names.
 */
public class BlogPageData extends BasePageData {
	
	private static final String TAG			= BlogPageData.class.getName();
	/**
	 * This is the JSON key of the array of entries in a feed response.
	 */
	private static final String KEY_MODELS	= "models";
	
	private class Meta {
		private int pageLayout;
		private List<FeedData> feeds;
	}
	
	/**
	 * getPageLayout, getPageTabsTitles and getBaseList all dereference meta, so each throws
	 * NullPointerException if meta was never filled.
	 */
	private Meta meta;
	
	/**
	 * Gson fills these fields by name, so each JSON key must match a field name exactly, for
	 * example "datetime" or "imageUrl".
	 */
	public class BlogEntry {
		
		public class geo {
			
			private double lon;
			private double lat;
			
			public double getLon() {
				return lon;
			}

			public double getLat() {
				return lat;
			}
			
		}
		
		private String title;
		private String imageUrl;
		private String description;
		private String descriptionWithHtml;
		private String manipulatedHtml;
		private String link;
		private long datetime;
		private geo geo;
		private SocialInfo socialInfo;
		
		public String getTitle() {
			return title;
		}
		
		public String getImageUrl() {
			return imageUrl;
		}
		
		public String getDescription() {
			return description;
		}

		public String getDescriptionWithHtml() {
			return descriptionWithHtml;
		}
		
		public String getLink() {
			return link;
		}
		
		public geo getGeo() {
			return geo;
		}
		
		public SocialInfo getSocialInfo() {
			return socialInfo;
		}
		
		public long getTime() {
			return datetime;
		}
		
		public String getManipulatedHtml() {
			return manipulatedHtml;
		}
	}
	
	public static class FeedData extends BaseListData {		
		@Override
		protected ArrayList<?> parseData(JSONObject data, int requestType) {
			// The superclass parse runs first, even when data is null.
			super.parseData(data, requestType);
			// Null data gives null, not an empty list.
			if (data == null) {
				return null;
			}
			Gson gson = new Gson();
			ArrayList<BlogEntry> result = new ArrayList<BlogEntry>();
			try {
				// A missing "models" key, or an element that is not an object, is logged, and the
				// entries parsed so far are still returned. For example, a bad third element
				// leaves two entries.
				JSONArray blogEntrys = data.getJSONArray(KEY_MODELS);
				for (int i = 0; i < blogEntrys.length(); i++) {
					JSONObject entry = blogEntrys.getJSONObject(i);
					// Each element is turned back into JSON text, since Gson here reads strings
					// rather than org.json objects.
					BlogEntry blogEntry = gson.fromJson(entry.toString(), BlogEntry.class);
					result.add(blogEntry);
				}
			} catch (JSONException e) {
				Log.e(TAG, e.toString());
			}
			return result;
		}
	}
	
	public int getPageLayout() {
		return meta.pageLayout;
	}
	
	@Override
	public ArrayList<String> getPageTabsTitles() {
		ArrayList<String> feedsTitles = new ArrayList<String>();
		for (BaseListData feed : meta.feeds) {
			feedsTitles.add(feed.getTitle());
		}
		return feedsTitles;
	}
	
	@Override
	public Fragment getPageFragment() {
		return new BlogListFragment();
	}
	
	@Override
	public BaseListData getBaseList(int tabIndex) {
		// A tab index outside meta.feeds throws IndexOutOfBoundsException.
		return meta.feeds.get(tabIndex);
	}
}
