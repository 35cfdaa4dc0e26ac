/*
 * Opens a native photo gallery from a JSON list of photos. startGallery flattens each photo object
 * into parallel string arrays that share its index and formats the photo time as text. It then
 * posts a call to the hosting ConduitFragAct's showGallery on the UI thread, passing the starting
 * index.
 */
package com.zalnovio.app.cplugins;

import com.zalnovio.app.ConduitFragAct;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoGallery extends CordovaPlugin {

	private static final String START_GALLERY = "startGallery";
	private static final int ARG_INDEX = 0;
	private static final int ARG_PHOTOS_ARR = 1;
	private static final String TITLE_KEY = "title";
	private static final String PHOTO_TIME_KEY = "photoTime";
	private static final String LARGE_IMAGE_URL_KEY = "largeImage";
	private static final String SHARE_INFO_KEY = "shareInfo";
	private static final String SHARE_INFO_TITLE_KEY = "title";
	private static final String SHARE_INFO_SUBJECT_KEY = "emailSubject";
	private static final String SHARE_INFO_TEXT_KEY = "fbDesc";
	/**
	 * The pattern gives day and month without padding and a 24-hour clock; the default locale is
	 * read once, at class load.
	 */
	private static final Format sDateFormat = new SimpleDateFormat("d/M/yyyy HH:mm:ss", Locale.getDefault());


    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if(action.equals(START_GALLERY)){
        	// Argument 0 is the start index and argument 1 is the photo array; if either is
        	// missing, JSONException is thrown. execute returns true for every action, including
        	// unknown ones.
        	startGallery(args.getInt(ARG_INDEX),args.getJSONArray(ARG_PHOTOS_ARR));
        }
        return true;
    }
    
	private void startGallery(int index, JSONArray photosJsonArray) throws JSONException {
		final ConduitFragAct conduitFragAct = (ConduitFragAct)cordova.getActivity();
		
		final int index_f = index;
		final String[] imageUrls;
		final String[] titles;
		final String[] times;
		final String[] shareInfoTitles;
		final String[] shareInfoSubjects;
		final String[] shareInfoTexts;
		
		int photosArrLen = photosJsonArray.length();
		imageUrls = new String[photosArrLen];
		titles = new String[photosArrLen];
		times = new String[photosArrLen];
		shareInfoTitles = new String[photosArrLen];
		shareInfoSubjects = new String[photosArrLen];
		shareInfoTexts = new String[photosArrLen];
		for (int i = 0; i < photosArrLen; i++) {
			JSONObject photoObj = photosJsonArray.getJSONObject(i);
			// Missing keys become empty strings rather than null.
			imageUrls[i] = photoObj.optString(LARGE_IMAGE_URL_KEY);
			titles[i] = photoObj.optString(TITLE_KEY);
			times[i] = convertToString(photoObj.optLong(PHOTO_TIME_KEY, -1));
			JSONObject shareInfo = photoObj.optJSONObject(SHARE_INFO_KEY);
			// A photo without shareInfo leaves its entries in the three share arrays null, since
			// new String arrays start filled with null.
			if(shareInfo != null){
				shareInfoTitles[i] = shareInfo.optString(SHARE_INFO_TITLE_KEY);
				shareInfoSubjects[i] = shareInfo.optString(SHARE_INFO_SUBJECT_KEY);
				shareInfoTexts[i] = shareInfo.optString(SHARE_INFO_TEXT_KEY);
			}
		}
		
		conduitFragAct.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				conduitFragAct.showGallery(index_f, imageUrls,titles, times, shareInfoTitles, shareInfoSubjects, shareInfoTexts);
			}
		});
	}
	
    private String convertToString(long time){
    	// photoTime is read as seconds and scaled to milliseconds, so 90 becomes 90000; the -1
    	// default for a missing value yields an empty string.
    	return time != -1 ? sDateFormat.format(new Date(time * 1000)) : "";
    }

}
