/*
 * Holds a mail page's tabs in meta.items, each read from JSON by Gson, and gives the controller
 * one tab's address by its index.
 */
package com.zalnovio.app.pages.mailus;

import com.zalnovio.app.data.BasePageData;
import com.zalnovio.app.data.ItemData;
import com.google.gson.Gson;

import java.util.List;

import org.json.JSONObject;

/**
 * Page data for a mail page, one MailUsTab per tab, each carrying an email address.
 */
public class MailUsPageData extends BasePageData {

    private Meta meta;

    public MailUsTab getTab(int index) {
        // An index outside meta.items throws IndexOutOfBoundsException.
        return meta.items.get(index);
    }

    public static class MailUsTab extends ItemData {

        private String email;

        @Override
        protected Object parseData(JSONObject jsonObject, int requestType) {
            Gson gson = new Gson();
            // Gson fills email from the "email" key; without that key it stays null.
            return gson.fromJson(jsonObject.toString(), MailUsTab.class);
        }

        public String getEmail() {
            return email;
        }
    }

    private static class Meta {
        private List<MailUsTab> items;
    }

}
