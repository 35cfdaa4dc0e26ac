/*
 * Holds the parsed data of a Facebook page: per-tab feed channels with a layout style, and entry
 * classes that Gson fills from JSON. FeedData parses each feed reply. A reply with a "models"
 * array becomes a list of FacebookEntry posts, and a reply without one is read as the page header.
 * CommentsListData turns comment replies into FacebookCommentsEntry items. Entries also keep local
 * like and comment state that the list fragment changes after a request succeeds.
 */
package com.zalnovio.app.pages.facebook;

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

public class FacebookPageData extends BasePageData
{
  private static final String TAG = FacebookPageData.class.getName();
  private Meta meta;

  private static final String KEY_MODELS = "models";
  
  @Override
  public BaseListData getBaseList(int tabIndex)
  {
    // tabIndex indexes the channel list directly, so it must lie within its bounds.
    return meta.channels.get(tabIndex);
  }

  @Override
  public Fragment getPageFragment()
  {
    return new FacebookListFragment();
  }

  @Override
  public ArrayList<String> getPageTabsTitles()
  {
    // Titles follow channel order, so tab position i matches getBaseList(i).
    ArrayList<String> feedsTitles = new ArrayList<String>();
    
    for(BaseListData feed: meta.channels)
    {
      feedsTitles.add(feed.getTitle());
    }
    return feedsTitles;
  }   
  
  public int getPageLayout()
  {
    return meta.pageLayout;
  }
  
  private class Meta
  {
    private List<FeedData> channels;
    private int pageLayout;
  }
  
  /**
   * Gson fills these fields in FeedData.parseData by matching JSON keys to field names.
   */
  public class FacebookEntry extends FacebookCommentsEntry
  {
    private boolean commentable;
    private boolean likeable;
    private String name;
    private String picture;
    private String videoUrl;
    private SocialInfo shareInfo;
    private int commentsCount;

    public String getName()
    {
      return name;
    }

    public String getPicture()
    {
      return picture;
    }
    
    public String getVideoUrl()
    {
      return videoUrl;
    }
    
    public SocialInfo getShareInfo()
    {
      return shareInfo;
    }
    
    public boolean getIscommentable()
    {
      return commentable;
    }

    public boolean getIslikeable()
    {
      return likeable;
    }
        
    public int getCommentsCount()
    {
      return commentsCount;
    }
        
    /**
     * Runs after each successful comment post, adding one to the count shown in the row.
     */
    @Override
    public void updateComment(){
    	commentsCount++;
    }
  }
  
  public class FacebookHeaderEntry
  {
    private String title;
    private String picture;
    private String category;
    private int likesCount;

    public String getTitle()
    {
      return title;
    }

    public String getPicture()
    {
      return picture;
    }
    
    public String getCategory()
    {
      return category;
    }
    
    public int getLikesCount()
    {
      return likesCount;
    }

  }
  
  public class FacebookCommentsEntry 
  {
    protected String message;
    protected String fromPicture;
    protected String fromName;
    protected String id;
    protected int likesCount;
    protected long createdTime;
    protected boolean wasLike;


    public String getMessage()
    {
      return message;
    }
    
    public String getFromPicture()
    {
      return fromPicture;
    }

    public String getFromName()
    {
      return fromName;
    }

    public int getLikeCount()
    {
      return likesCount;
    }
    
    public String getObjectId()
    {
      return id;
    }
    
    public long getTime()
    {
      return createdTime;
    }
    
    public boolean getWasLike()
    {
    	return wasLike;
    }
    
    /**
     * Like state and count move together: with likesCount at 5, true makes 6 and false then makes
     * 5 again; each call counts, even a repeat of the same value.
     */
    public void setWasLike(boolean waslike)
    {
    	wasLike = waslike;
    	if (waslike){
    		likesCount++;
    	} else{
    		likesCount--;
    	}
    }
    
    /**
     * Does nothing in the base class; only FacebookEntry keeps a comment count.
     */
    public void updateComment(){
    	
    }
  }
  
  public static class FeedData extends BaseListData
  {
		private FacebookHeaderEntry mFacebookHeaderEntry;
		
		/**
		 * Returns null both when data is null and for a header reply, and calls super.parseData
		 * only for replies with a models array.
		 */
		@Override
	    protected ArrayList<?> parseData(JSONObject data, int requestType) {
	      ArrayList<FacebookEntry> result = null;
    	
	      if(data != null)
	      {
	        Gson gson = new Gson();
	        JSONArray facebookEntrys = data.optJSONArray(KEY_MODELS);

	        if(facebookEntrys != null)
	        {
	          super.parseData(data, requestType);
	          result = new ArrayList<FacebookEntry>();

	          try
	          {
	            for(int i = 0; i < facebookEntrys.length(); i++)
	            {
	              JSONObject entry = facebookEntrys.getJSONObject(i);
	              FacebookEntry facebookEntry = gson.fromJson(entry.toString(), FacebookEntry.class);
	              result.add(facebookEntry);
	            }
	          }
	          catch (JSONException e)
	          {
	            // A JSON error stops the loop, but entries parsed before it stay in the result.
	            Log.e(TAG, e.toString());
	            Log.e(TAG, Log.getStackTraceString(e));
	          }
	        }
		        
		        else{
					// A reply without a models array is taken as the page header that
					// setFacebookHeader shows.
					mFacebookHeaderEntry = gson.fromJson(data.toString(), FacebookHeaderEntry.class);
		        }
	      }
	      
	      return result;
	    }
		
		@Override
		public int getNumberOfResultsNeeded() {

			return 2;
		}
		
	    public FacebookHeaderEntry getFacebookHeaderEntry() {
			return mFacebookHeaderEntry;
		}
	}
  
  public static class CommentsListData extends BaseListData
  {
	  
		@Override
		protected ArrayList<?> parseData(JSONObject data, int requestType) {
			Gson gson = new Gson();
			// A reply without a models array, such as a post without comments, has no comments.
			JSONArray commentsEntrys = data.optJSONArray(KEY_MODELS);
			
			// Unlike FeedData, the base parsing runs even when the reply has no models array.
			super.parseData(data, requestType);
			// The result is never null; a reply without models yields an empty list.
			ArrayList<FacebookCommentsEntry> result = new ArrayList<FacebookCommentsEntry>();
			
			try {
				for (int i = 0; commentsEntrys != null && i < commentsEntrys.length(); i++) {
					JSONObject entry = commentsEntrys.getJSONObject(i);
					FacebookCommentsEntry commentsEntry = gson
							.fromJson(entry.toString(), FacebookCommentsEntry.class);
					result.add(commentsEntry);
				}
			} catch (JSONException e) {
				Log.e(TAG, e.toString());
				Log.e(TAG, Log.getStackTraceString(e));
			}
			return result;
		}
		
  }

}
