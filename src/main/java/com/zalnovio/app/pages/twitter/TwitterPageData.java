/*
 * Holds a Twitter page's feed settings and turns feed JSON into tweet objects. The page meta
 * supplies one TweetsListData per tab, which gives the tab titles, the list behind each tab, its
 * type and a page layout value. Each TweetsListData parses a response: its "models" array becomes
 * TwitterEntry objects through Gson, and its "metaData" object becomes user or query metadata,
 * chosen by the type set beforehand with setType.
 */
package com.zalnovio.app.pages.twitter;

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

public class TwitterPageData extends BasePageData {
	private static final String TAG = TwitterPageData.class.getName(); 
	
	/**
	 * Every page-level accessor below reads meta and feeds with no null check, so both must be
	 * filled in before any tab method is called.
	 */
	private class Meta{
		private List<TweetsListData> feeds;
		private int pageLayout;
	}
	/**
	 * Titles come back in feed order, so entry i names tab i, the same index that getBaseList and
	 * getItemType take.
	 */
	@Override
	public ArrayList<String> getPageTabsTitles() {
		ArrayList<String> feedsTitles = new ArrayList<String>();
		for (TweetsListData feed : meta.feeds) {
			feedsTitles.add(feed.getTitle());
		}
		return feedsTitles;
	}

	private Meta meta;

	@Override
	public Fragment getPageFragment() {
		return new TwitterListFragment();
	}

	/**
	 * tabIndex must lie in 0 to feeds.size() - 1; any other value throws
	 * IndexOutOfBoundsException.
	 */
	@Override
	public BaseListData getBaseList(int tabIndex) {
		return meta.feeds.get(tabIndex);
	}

	public static class TweetsListData extends BaseListData {
		/**
		 * parseData only compares against TYPE_USER, so any other value, including TYPE_QUERY,
		 * selects query metadata.
		 */
		public static final int TYPE_USER = 0; 
		public static final int TYPE_QUERY = 2; 
		
		/**
		 * Defaults to 0, which equals TYPE_USER, so a feed whose type is left unset parses its
		 * metadata as a user.
		 */
		private int type;

		private static final String KEY_MODELS = "models"; 
		private static final String KEY_META_DATA = "metaData"; 
		
		/**
		 * Each parse fills at most one of these, chosen by type; the other keeps its earlier value
		 * or null.
		 */
		private QueryMetaData mQueryMetaData;
		private UserMetaData mUserMetaData;
	
	public class UserMetaData{
		public User getUser() {
			return user;
		}

		private User user;

		class User{				
			private String 	userName;
			private String 	displayName;
			private String 	imageUrl;
			private int 	totalStatuses;
			private int 	totalFollowers;
			
			public String getUserName() {
				return userName;
			}
			
			public String getDisplayName() {
				return displayName;
			}
			
			public String getImageUrl() {
				return imageUrl;
			}
			
			public int getTotalStatuses() {
				return totalStatuses;
			}
			
			public int getTotalFollowers() {
				return totalFollowers;
			}
		}
		}
	
	public class QueryMetaData{
		private String query;
		
		public String getQuery() {
			return query;
		}	
	}

	@Override
	protected ArrayList<?> parseData(JSONObject data, final int requestType) {
		// The base parse runs first, even for null data, and null data then yields null rather
		// than an empty list.
		super.parseData(data, requestType);
		if (data == null) {
			return null;
		}
		
		Gson gson = new Gson();
		ArrayList<TwitterEntry> result = new ArrayList<TwitterEntry>();
		try{
			// If the models array is missing, this throws and the metadata is skipped. A failure
			// partway through the loop, or a missing metadata object, returns the entries parsed
			// so far.
			JSONArray twitterEntrys = data.getJSONArray(KEY_MODELS);
			for (int i = 0; i < twitterEntrys.length(); i++) {
				JSONObject entry = twitterEntrys.getJSONObject(i);
				// Each entry is turned back into a string so that Gson can map its keys onto
				// TwitterEntry's fields by name.
				TwitterEntry twitterEntry = gson.fromJson(entry.toString(), TwitterEntry.class);
				result.add(twitterEntry);
			}
			
			JSONObject metaData = data.getJSONObject(KEY_META_DATA);
			if (type == TYPE_USER) {
				mUserMetaData = gson.fromJson(metaData.toString(), UserMetaData.class);
			} else {
				mQueryMetaData = gson.fromJson(metaData.toString(), QueryMetaData.class);
			}
		}catch (JSONException e) {
			// Errors are logged and not rethrown, so the caller gets a partial list with no sign
			// that it is incomplete.
			Log.e(TAG, e.toString());
			Log.e(TAG, Log.getStackTraceString(e));
		}
		
		return result;
	}

	public void setType(int type) {
		this.type = type;
	}
	
	public UserMetaData getUserMetaData() {
		return mUserMetaData;
	}
	
	public QueryMetaData getQueryMetaData() {
		return mQueryMetaData;
	}
	
	public int getType() {
		return type;
	}
  }
	
	public int getPageLayout(){
		return meta.pageLayout;
	}

	/**
	 * Reads the feed's type field directly and takes the same index range as getBaseList.
	 */
	public int getItemType(int tabIndex) {
		return meta.feeds.get(tabIndex).type;
	}

	/**
	 * The getter names differ from the field names: getDescription and getTime return
	 * formattedDescription and formattedDatetime, and the JSON keys have to match those field
	 * names.
	 */
	public class TwitterEntry {
		public SocialInfo getSocialInfo() {
			return socialInfo;
		}

		public User getUser() {
			return user;
		}

		public String getIcon() {
			return icon;
		}

		public String getDescription() {
			return formattedDescription;
		}

		public String getTime() {
			return formattedDatetime;
		}

		public String getFormattedRetweeterName() {
			return formattedRetweeterName;
		}

		public Retweeter getRetweeter() {
			return retweeter;
		}

		private SocialInfo socialInfo;
		private User user;
		private String icon;
		private String formattedDescription;
		private String formattedDatetime;
		private String formattedRetweeterName;
		private Retweeter retweeter;

		public class User{				
			private String 	userName;
			private String 	displayName;
			private String 	imageUrl;
			private int 	totalStatuses;
			private int 	totalFollowers;
			
			public String getUserName() {
				return userName;
			}
			
			public String getDisplayName() {
				return displayName;
			}
			
			public String getImageUrl() {
				return imageUrl;
			}
			
			public int getTotalStatuses() {
				return totalStatuses;
			}
			
			public int getTotalFollowers() {
				return totalFollowers;
			}
		}
	}

	public class Retweeter {
		private String name;

		public String getName() {
			return name;
		}
	}
}
