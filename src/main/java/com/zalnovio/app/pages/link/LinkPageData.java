/*
 * Holds a link page's tabs, which are read from the items list of a nested meta object. Each tab
 * can build a fresh copy of itself from JSON through Gson.
 */
package com.zalnovio.app.pages.link;

import com.zalnovio.app.data.BasePageData;
import com.zalnovio.app.data.ItemData;
import com.google.gson.Gson;

import java.util.List;

import org.json.JSONObject;

public class LinkPageData extends BasePageData {
    
    private Meta meta;
    
    public LinkTab getTab(int index) {
        // Throws if meta or its items list was never set, or if the index is outside the list.
        return meta.items.get(index);
    }

    public static class LinkTab extends ItemData {
        
        private String link;
        
        public String getLink() {
            return link;
        }
        
        @Override
        public String getTitle() {
            return title;
        }
        
        @Override
        protected Object parseData(JSONObject data, int requestType) {
            Gson gson = new Gson();
            // Returns a new LinkTab rather than filling this one; Gson fills fields such as link
            // from JSON keys of the same name.
            return gson.fromJson(data.toString(), LinkTab.class);
        }
    }
    
    private class Meta {
        private List<LinkTab> items;
    }
}
