package com.zalnovio.app.cplugins;

import android.content.Intent;
import android.net.Uri;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class Video extends CordovaPlugin {

	public static final String PLAY_ACTION = "play";
	
	private static final String YOUTUBE_HOST = "www.youtube.com/v/";
	
	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		boolean handled = true;

		if (action.equals(PLAY_ACTION)) {
			// getString throws JSONException when fewer than two arguments are passed.
			play(args.getString(0), args.getString(1));
		} else {
			handled = false;
		}
		
		return handled;
	}

	private void play(String videoUrl, String videoType) {
		Intent i = new Intent(Intent.ACTION_VIEW);

		// Check if the url is a youtube one
		if (videoUrl.contains(YOUTUBE_HOST)) {
			int videoIdStartIndex = videoUrl.indexOf(YOUTUBE_HOST) + YOUTUBE_HOST.length();
			// The search for '?' scans the whole URL.
			int videoIdEndIndex = videoUrl.indexOf('?');
			// No query string: the id runs to the end of the url
			if (videoIdEndIndex < 0)
				videoIdEndIndex = videoUrl.length();
			String vndYouTubeUrl = "vnd.youtube:" + videoUrl.substring(videoIdStartIndex, videoIdEndIndex);
			i.setData(Uri.parse(vndYouTubeUrl));
		} else {
			i.setDataAndType(Uri.parse(videoUrl), "video/*");
		}
		
		// startActivity throws ActivityNotFoundException when no app handles the Intent.
		cordova.getActivity().startActivity(i);
	}
	
}
