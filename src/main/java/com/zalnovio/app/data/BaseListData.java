/*
 * A list form of ItemData that adds paging. parseData here only reads the isEOF flag and returns
 * null; subclasses that return items get them stored. setData replaces the stored items, or
 * appends them when the request is AppManager.PAGE_ACTIONS_GET_NEXT_ITEMS, and then notifies
 * listeners.
 */
package com.zalnovio.app.data;

import com.zalnovio.app.cplugins.AppManager;

import java.util.ArrayList;

import org.apache.cordova.api.CallbackContext;
import org.json.JSONObject;

public class BaseListData extends ItemData {

	private static final String KEY_IS_END_OF_FILE = "isEOF";
	
	/**
	 * Starts as true, meaning there are no more pages to fetch.
	 */
	protected boolean mIsEOF = true;
	protected ArrayList mListItems;
	
	@Override
	protected ArrayList<?> parseData(JSONObject data, int requestType) {
		// Null data counts as end of list. A missing isEOF key reads as false.
		mIsEOF = data == null ? true : data.optBoolean(KEY_IS_END_OF_FILE);
		
		// Returning null leaves mListItems unchanged.
		return null;
	}
	
	@Override
	public void setData(JSONObject data, CallbackContext callbackContext, int requestType, int resultType) {
		mCallbackContext = callbackContext;
		
		ArrayList<?> newItem = parseData(data, requestType);
		
		if (newItem != null) {
			if (mListItems == null)
				mListItems = new ArrayList();
			
			// Ignore the clear command when we are paging the data
			if (requestType != AppManager.PAGE_ACTIONS_GET_NEXT_ITEMS)
				mListItems.clear();
			
			mListItems.addAll(newItem);
		}

		notifyListeners(resultType, requestType);
	}
	
	public ArrayList<?> getItems() {
		if (mListItems == null)
			mListItems = new ArrayList();
		
		return mListItems;
	}
	
	public boolean isEOF() {
		return mIsEOF;
	}
	
	@Override
	public Object getItem(int itemIndex) {
		// Reads mListItems directly, so getItems or a non-null parse must have created the list
		// first.
		return mListItems.get(itemIndex);
	}
	
}
