/*
 * Holds the data for a call-us page as Gson fills it from JSON. The private meta object holds an
 * items list with one CallUsTab per tab, and each tab carries its phone number.
 */
package com.zalnovio.app.pages.callus;

import com.zalnovio.app.data.BasePageData;
import com.zalnovio.app.data.ItemData;
import com.google.gson.Gson;

import java.util.List;

import org.json.JSONObject;

public class CallUsPageData extends BasePageData {

    private Meta meta;

    /**
     * Returns the tab at this position in parsing order; meta must already be filled, and an index
     * outside the list throws.
     */
    public CallUsTab getTab(int index) {
        return meta.items.get(index);
    }

    public static class CallUsTab extends ItemData {

        private String phone;

        @Override
        protected Object parseData(JSONObject jsonObject, int requestType) {
            Gson gson = new Gson();
            return gson.fromJson(jsonObject.toString(), CallUsPageData.class);
        }

        public String getPhone() {
            return phone;
        }
    }

    private class Meta {
        private List<CallUsTab> items;
    }

}
