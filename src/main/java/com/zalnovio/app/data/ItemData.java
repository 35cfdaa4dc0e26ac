package com.zalnovio.app.data;

import com.zalnovio.app.fragments.DataObserver;

import java.util.HashSet;
import java.util.Iterator;

import org.apache.cordova.api.CallbackContext;
import org.json.JSONObject;

/**
 * Base for loaded data: stores the parsed result, notifies observers, and tracks when it was last
 * used to decide on refresh.
 */
public abstract class ItemData {
	/**
	 * Five minutes in milliseconds: 1000 * 60 * 5 = 300000.
	 */
	private static final long REFRESH_THRESHOLD = 1000 * 60 * 5;
	
	protected Object mData;
	protected HashSet<DataObserver> mListeners;
	protected CallbackContext mCallbackContext;
	protected String title;
	
	/**
	 * -1 means never viewed, so isRefreshNeeded is true until setLastViewed is called.
	 */
	private long mLastViewed = -1;
	
	public void setData(JSONObject data, CallbackContext callbackContext, int requestType, int resultType) {
		mCallbackContext = callbackContext;
		mData = parseData(data, requestType);
		// The request type is passed as the result type too.
		notifyListeners(requestType, requestType); // Notify listeners, no need for granularity
	}
	
	protected abstract Object parseData(JSONObject data, int requestType);
	
	public String getTitle() {
		return title;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public void addListener(DataObserver newListener) {
		if (mListeners == null)
			mListeners = new HashSet<DataObserver>();
		
		mListeners.add(newListener);
	}
	
	public void removeListener(DataObserver listener) {
		if (mListeners != null) {
			mListeners.remove(listener);
		}
	}
	
	/**
	 * Iterates the live set, so an observer that adds or removes a listener inside onDataChanged
	 * causes ConcurrentModificationException.
	 */
	protected void notifyListeners(int resultType, int requestType) {
		if (mListeners != null) {
			Iterator<DataObserver> iter = mListeners.iterator();
			while (iter.hasNext()) {
				iter.next().onDataChanged(resultType, requestType);
			}
		}
	}
	
	public CallbackContext getCallbackContext() {
		return mCallbackContext;
	}
	
	public void setCallbackContext(CallbackContext callbackContext) {
		mCallbackContext = callbackContext;
	}
	
	/** By default we assume we bring data for a single atom */
	public Object getItem(int itemIndex) {
		return mData;
	}

	/** Indicates how many atoms the object holds */
	public int getNumberOfResultsNeeded() {
		return 1;
	}
	
	/**
	 * Return true if the item needs to be refreshed and updated.
	 */
	public boolean isRefreshNeeded() {
		long currentTime = System.currentTimeMillis();
		// Strictly greater: data viewed exactly 300000 ms ago is not yet stale.
		return currentTime - mLastViewed > REFRESH_THRESHOLD;
	}
	
	/**
	 * After determining if we should use the current data or refresh it
	 * use this method to indicate it was refreshed/used.
	 */
	public void setLastViewed(long lastViewed) {
		mLastViewed = lastViewed;
	}

}
