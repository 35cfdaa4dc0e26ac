package com.zalnovio.app.pages.map;

import com.zalnovio.app.data.BasePageData;
import com.zalnovio.app.data.ItemData;
import com.google.gson.Gson;

import java.util.List;

import org.json.JSONObject;

/**
 * Page data for a map page, one MapTab per tab, each a point with a header and a text.
 */
public class MapPageData extends BasePageData {

    private Meta meta;

    /**
     * Throws if index is outside the item list or meta was never filled.
     */
    public MapTab getTab(int index) {
        return meta.items.get(index);
    }

    /**
     * parseData returns a new MapTab built from the JSON, not this object filled.
     */
    public static class MapTab extends ItemData {

        private MapCenter center;
        /**
         * Header and text are null when the JSON lacks them.
         */
        private String header;
        private String text;

        @Override
        protected Object parseData(JSONObject jsonObject, int requestType) {
            Gson gson = new Gson();
            // Gson maps fields by name, so "center", "header" and "text" must stay equal to the
            // JSON keys.
            return gson.fromJson(jsonObject.toString(), MapTab.class);
        }

        /**
         * Null when the tab has no "center".
         */
        public MapCenter getCenter() {
            return center;
        }

        public String getHeader() {
            return header;
        }

        public String getText() {
            return text;
        }
    }

    /**
     * The "center" object of a tab, in degrees.
     */
    public static class MapCenter {

        /**
         * A missing "lat" or "lng" reads as 0, since Gson leaves absent primitives at their
         * default.
         */
        private double lat;
        private double lng;

        public double getLat() {
            return lat;
        }

        public double getLng() {
            return lng;
        }
    }

    /**
     * Mirrors the "meta" object of the page JSON, whose "items" array holds the tabs.
     */
    private static class Meta {
        private List<MapTab> items;
    }

}
