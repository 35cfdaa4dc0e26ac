/*
 * Holds the tabs of a web-module page, each one a link that WebModuleController loads by tab
 * index.
 */
package com.zalnovio.app.pages.webmodule;

import com.zalnovio.app.data.BasePageData;
import com.zalnovio.app.data.ItemData;
import com.google.gson.Gson;

import java.util.List;

import org.json.JSONObject;

public class WebModulePageData extends BasePageData {

	private static class Meta{
		private List<WebModuleTab> items;
	}
	private Meta meta;

	/**
	 * index must fall within the items list; otherwise IndexOutOfBoundsException is thrown.
	 */
	public WebModuleTab getTab(int index){
		return meta.items.get(index);
	}
	
	public static class WebModuleTab extends ItemData{
	    private String link;

		public String getLink() {
			return link;
		}
	    
		/**
		 * Returns a new WebModuleTab built from the JSON instead of filling in this instance, so
		 * callers must use the returned object.
		 */
		@Override
		protected Object parseData(JSONObject data, final int requestType) {
			Gson gson = new Gson();
			return gson.fromJson(data.toString(), WebModuleTab.class);
	
		}
	}
}
