/*
 * Models the audio page: album tiles are parsed from an "albumsData" array, and each album's
 * tracks from a "models" array plus optional "metaData". AlbumsData.parseData builds AudioItemData
 * objects that carry only an image URL and a title. AudioItemData.parseData maps each track object
 * onto AudioEntry with Gson and keeps the album's author, description and image URL from the
 * metadata. AudioEntry and its Stream are read-only holders whose fields Gson fills by matching
 * JSON keys to field names.
 */
package com.zalnovio.app.pages.audio;

import android.util.Log;

import com.zalnovio.app.data.BaseListData;
import com.zalnovio.app.data.BasePageData;
import com.zalnovio.app.data.ItemData;
import com.zalnovio.app.data.SocialInfo;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AudioPageData extends BasePageData {

    private static final String TAG = AudioPageData.class.getName();
    private static final String KEY_DATA = "data";
    private static final String KEY_ALBUM_ENTRIES = "albumsData";

    private static final String KEY_MODELS = "models";


    /**
     * Set only through setAlbumimagesUrls, which stores a copy, so later changes to the caller's
     * list do not show here; it stays null until then.
     */
    private ArrayList<String> mAlbumImagesUrls = null;
    private Meta meta;

    /**
     * Holds a page layout value and an item list; getItems reads the list straight from here, so
     * meta must be set before getItems is called.
     */
    private class Meta {
        private int pageLayout;
        private List<AudioItemData> items;

    }


    public void setAlbumimagesUrls(ArrayList<String> albumImagesUrls) {
        mAlbumImagesUrls = new ArrayList<String>(albumImagesUrls);
    }

    public ArrayList<String> getAlbumimagesUrls() {
        return mAlbumImagesUrls;
    }

    /**
     * Returns a one-element list holding an empty title, so the page has a single tab with no
     * visible title.
     */
    @Override
    public ArrayList<String> getPageTabsTitles() {
        ArrayList<String> res = new ArrayList<String>();
        res.add("");
        return res;
    }

    /**
     * Returns the same list object, not a copy, so changes made by callers show up in the page
     * data.
     */
    public List<AudioItemData> getItems() {
        return meta.items;
    }

    /**
     * Request target for the album grid; the fragment casts getData's result to a List of
     * AudioItemData, which is the type parseData builds.
     */
    public static class AlbumsData extends ItemData {

        public Object getData() {
            return mData;
        }

        @Override
        protected Object parseData(JSONObject data, int requestType) {

            JSONArray albumEntries = data.optJSONArray(KEY_ALBUM_ENTRIES);

            ArrayList<AudioItemData> albumsData = new ArrayList<AudioItemData>();

            // Each element of "albumsData" becomes one AudioItemData with only imageUrl and title
            // set, in the same order, so two entries give a two-item list; optString gives a
            // default instead of throwing when a key is absent.
            for (int i = 0; i < albumEntries.length(); i++) {
                JSONObject entry = albumEntries.optJSONObject(i);
                AudioItemData albumData = new AudioItemData();
                // Writing the private imageUrl field directly works because both classes are
                // nested in AudioPageData.
                albumData.imageUrl = entry.optString("imageUrl");
                albumData.setTitle(entry.optString("title"));
                albumsData.add(albumData);
            }

            return albumsData;
        }

    }

    /**
     * Filled only by Gson in AudioItemData.parseData, which matches JSON keys to these field
     * names; there are no setters.
     */
    public class AudioEntry {
        private int index;
        private String link;
        private String mediumThumbnail;
        private SocialInfo socialInfo;
        private String author;
        private String title;
        private Stream stream;
        private int time;
        private String description;
        private String albumImageUrl;
        private String collectionTitle;
        private String buyLink;

        public int getIndex() {
            return index;
        }

        public Stream getStream() {
            return stream;
        }

        public String getMediumThumbnail() {
            return mediumThumbnail;
        }


        public SocialInfo getSocialInfo() {
            return socialInfo;
        }

        public String getAuthor() {
            return author;
        }

        public String getTitle() {
            return title;
        }

        public int getTime() {
            return time;
        }

        public String getDescription() {
            return description;
        }

        public String getAlbumImageUrl() {
            return albumImageUrl;
        }

        public String getCollectionTitle() {
            return collectionTitle;
        }

        public String getBuyLink() {
            return buyLink;
        }

        /**
         * Stream details of a track; only its url is exposed.
         */
        public class Stream {
            private String type;
            private String url;
            private int mediaType;

            public String getUrl() {
                return url;
            }
        }

    }

    /**
     * One album: as a list item it carries the title and image URL for the grid, and parseData
     * turns its detail response into AudioEntry tracks.
     */
    public static class AudioItemData extends BaseListData {
        private String author;
        private String description;
        private String imageUrl;


        @Override
        protected ArrayList<?> parseData(JSONObject data, int requestType) {
            // Stays null when the response has no "models" array, so callers get null rather than
            // an empty list in that case.
            ArrayList<AudioEntry> tracks = null;
            Gson gson = new Gson();
            JSONArray audioEntries = data.optJSONArray(KEY_MODELS);

            if (audioEntries != null) {
                tracks = new ArrayList<AudioEntry>();
                try {
                    for (int i = 0; i < audioEntries.length(); i++) {
                        JSONObject trackJson = audioEntries.getJSONObject(i);
                        // Each track object is turned back into text and handed to Gson, so JSON
                        // keys must match AudioEntry field names; unknown keys are ignored and
                        // missing ones keep Java defaults.
                        AudioEntry track = gson.fromJson(trackJson.toString(), AudioEntry.class);
                        tracks.add(track);
                    }
//метаданные
                    JSONObject meta = data.optJSONObject("metaData");
                    if (meta != null) {
                        author = meta.optString("author");
                        // The album description is taken from the metadata's "title" key, not from
                        // a "description" key.
                        description = meta.optString("title");
                        imageUrl = meta.optString("imageUrl");

                    }
                } catch (JSONException e) {
                    // getJSONObject throws when an element is not an object; the loop then stops,
                    // tracks parsed so far are still returned, and the metadata is not read.
                    Log.e(TAG, e.toString());
                    Log.e(TAG, Log.getStackTraceString(e));
                }
            }
            return tracks;
        }

        public String getAuthor() {
            return author;
        }

        public String getDescription() {
            return description;
        }

        public String getImageUrl() {
            return imageUrl;
        }


    }


}
