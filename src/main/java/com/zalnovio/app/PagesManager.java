/*
 * Tracks asynchronous page-content requests by integer token. Each request method bumps a counter,
 * stores a RequestData holding the target ItemData and action type under that token, then asks the
 * registered ContentGetter to fetch. Answers come back through getItemsResult or getPageResult
 * with the same token. Those forward the JSON to the stored ItemData and drop the entry once the
 * expected number of results has arrived. A ContentGetter must be set first; without one, requests
 * are skipped.
 */
package com.zalnovio.app;

import android.util.SparseArray;

import com.zalnovio.app.cplugins.AppManager;
import com.zalnovio.app.data.BaseListData;
import com.zalnovio.app.data.ItemData;

import org.apache.cordova.api.CallbackContext;
import org.json.JSONObject;

public class PagesManager {	 
	/**
	 * Created lazily by getInstance on its first call; the private constructor leaves that as the
	 * only way to obtain an instance.
	 */
	private static PagesManager mInstance = null;
	/**
	 * Incremented before each use, so the first token handed out is 1 and every later request gets
	 * the next value.
	 */
	private int mRequestToken = 0;
	private ContentGetter mContentGetter;
	/**
	 * Outstanding requests keyed by token; an entry stays until its RequestData count reaches
	 * zero.
	 */
	SparseArray<RequestData> mRequests = new SparseArray<RequestData>();
	
	private PagesManager(){}
	
	public static PagesManager getInstance(){
		if (mInstance == null){
			mInstance = new PagesManager();
		}
		return mInstance;
	}	
	
	public void setContentGetter(ContentGetter contentGetter){
		mContentGetter = contentGetter;
	}
		
	/**
	 * With no ContentGetter set, nothing is recorded, no token is consumed and no result will
	 * arrive.
	 */
	public void requestPageInitialData(int pageIndex, String pageId, ItemData data){
		if (mContentGetter != null){
			mRequestToken++;
			mRequests.put(mRequestToken, new RequestData(data, AppManager.PAGE_ACTIONS_SELECT_PAGE));
			mContentGetter.selectPage(AppManager.PAGE_ACTIONS_SELECT_PAGE, pageId, pageIndex, mRequestToken);
		}
	}

	public void getItemsResult(int requestToken, CallbackContext callbackContext, JSONObject data, int errorCode){
		// An unknown or already completed token gives null, and the result is dropped.
		RequestData rData = mRequests.get(requestToken);
		if (rData != null){
			// Counts down once per result. With 2 results needed, the first call leaves 1 and
			// keeps the entry; the second reaches 0 and removes it. rData is still held locally,
			// so that last result is delivered after removal.
			if (rData.decreaseNumberOfResultsNeeded() == 0){
				mRequests.delete(requestToken);
			}
			ItemData iData = rData.getItemData();
			if (iData != null){
				iData.setData(data, callbackContext, rData.getRequestType(), errorCode);
			}
		}
	}
	
	/**
	 * Same handling as getItemsResult; both read the same token table.
	 */
	public void getPageResult(int requestToken, CallbackContext callbackContext, JSONObject data, int errorCode){
		RequestData rData = mRequests.get(requestToken);
		if (rData != null){
			if (rData.decreaseNumberOfResultsNeeded() == 0){
				mRequests.delete(requestToken);
			}
			ItemData iData = rData.getItemData();
			if (iData != null){
				iData.setData(data, callbackContext, rData.getRequestType(), errorCode);
			}
		}		
	}
		
	public void refreshPageTab(CallbackContext callbackContext, ItemData pageListData) {
		if (mContentGetter != null){
			mRequestToken++;
			mRequests.put(mRequestToken, new RequestData(pageListData, AppManager.PAGE_ACTIONS_REFRESH_PAGE));
			mContentGetter.refreshPageTab(mRequestToken, callbackContext);
		}
	}
	
	
	public void getNextItems(CallbackContext callbackContext, BaseListData pageListData) {
		if (mContentGetter != null){
			mRequestToken++;
			mRequests.put(mRequestToken, new RequestData(pageListData, AppManager.PAGE_ACTIONS_GET_NEXT_ITEMS));
			// Passes the callback context stored on the list data, not the callbackContext
			// argument.
			mContentGetter.getNextItems(mRequestToken, pageListData.getCallbackContext());
		}
	}
	
	public void openNewPage(BaseListData pageListData, String data) {
		if (mContentGetter != null){
			mRequestToken++;
			mRequests.put(mRequestToken, new RequestData(pageListData, AppManager.PAGE_ACTIONS_OPEN_NEW_PAGE));
			mContentGetter.openNewPage(mRequestToken, pageListData.getCallbackContext(), data);
		}
		
	}
	
	public void getPageSubData(BaseListData pageListData, String data){
		if (mContentGetter != null){
			mRequestToken++;
			mRequests.put(mRequestToken, new RequestData(pageListData, AppManager.PAGE_ACTIONS_GET_SUB_DATA));
			mContentGetter.getPageSubData(mRequestToken, pageListData.getCallbackContext(), data);
		}
		
	}
	
	private class RequestData{
		private ItemData mItemData;
		private int mRequestType;
		private int mNumberOfResultsNeeded;
		/**
		 * A null ItemData counts as needing exactly one result, so its entry is removed on the
		 * first answer.
		 */
		public RequestData(ItemData data, int requestType) {
			mItemData = data;
			mRequestType = requestType;
			if (data != null){
				mNumberOfResultsNeeded = data.getNumberOfResultsNeeded();
			} else {
				mNumberOfResultsNeeded = 1;
			}
		}
		
		public ItemData getItemData(){
			return mItemData;
		}
		
		public int getRequestType(){
			return mRequestType;
		}
		
		public int decreaseNumberOfResultsNeeded(){
			return --mNumberOfResultsNeeded;
		}
		
	}
	
	/**
	 * The token passed to each call is how results are matched back via getItemsResult or
	 * getPageResult.
	 */
	public static interface ContentGetter {
		public void selectPage(int requestType, String pageId, int index, int requestToken);		
		
		public void refreshPageTab(int requestToken, CallbackContext callbackContext);
	
		public void getNextItems(int requestToken, CallbackContext callbackContext);
		
		public void openNewPage(int requestToken, CallbackContext callbackContext, String data);
		
		public void getPageSubData(int requestToken, CallbackContext callbackContext, String data);
	}
}
