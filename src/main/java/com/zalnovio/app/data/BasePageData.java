/*
 * The base page model, filled from JSON with an icon, id, label, type and default tab index. The
 * data, list, tab title and fragment hooks do nothing or return null here, for subclasses to
 * override.
 */
package com.zalnovio.app.data;

import android.support.v4.app.Fragment;

import java.util.ArrayList;

import org.json.JSONObject;

public class BasePageData {
	private String icon;
	private String id;
	private String label;
	private String type;
	
	// Default tab shown for a tabbed page; -1 when not set
	private int defaultTabIndex = -1; 
	
	/**
	 * Index of the first tab, which can serve when defaultTabIndex is -1.
	 */
	public static final int DEFAULT_PAGE_TAB = 0;
	
	public void setData(int dataIndex, JSONObject data) { 
		// To be implemented by sub-classes
	}
	
	public String getIcon() {
		return icon;
	}
	
	public String getId() {
		return id;
	}
	
	public String getLabel() {
		return label;
	}
	
	public String getType() {
		return type;
	}
	
	public int getDefaultTabIndex() {
		return defaultTabIndex;
	}
	
	/**
	 * null means the page has no list at dataIndex.
	 */
	public BaseListData getBaseList(int dataIndex) {
		return null;
	}
	
	/**
	 * null means the page has no tabs.
	 */
	public ArrayList<String> getPageTabsTitles() {
		return null;
	}
	
	public Fragment getPageFragment() {
		return null;
	}
}
