/*
 * Handles the showMap action. It reads a center latitude and longitude plus an optional header and
 * text from the first argument, asks the hosting activity to show a map on its UI thread, and
 * reports success.
 */
package com.zalnovio.app.cplugins;

import com.zalnovio.app.ConduitFragAct;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UiManager extends CordovaPlugin {

	private static final String ACTION_SHOW_MAP = "showMap";
	private static final String KEY_CENTER = "center";
	private static final String KEY_LAT = "lat";
	private static final String KEY_LON = "lng";
	private static final String KEY_TITLE = "header";
	private static final String KEY_TEXT = "text";
	
	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {

		if (action.equals(ACTION_SHOW_MAP)) {
			showOnMap(args.getJSONObject(0));
			callbackContext.success();
		}
		
		// Returns true for every action, but only showMap sends a success callback.
		return true;
	}

	private void showOnMap(JSONObject showOnMapInfo) throws JSONException {
		// getJSONObject throws JSONException when "center" is missing, and the error propagates
		// out of execute before success is sent.
		JSONObject center = showOnMapInfo.getJSONObject(KEY_CENTER);
		if (center != null) {
			final double lat = center.getDouble(KEY_LAT);
			final double lon = center.getDouble(KEY_LON);
			
			// optString yields "" when the key is absent, so title and text are never null.
			final String title = showOnMapInfo.optString(KEY_TITLE);
			final String text = showOnMapInfo.optString(KEY_TEXT);
			
			// The cast requires the Cordova activity to be a ConduitFragAct, or it throws
			// ClassCastException.
			final ConduitFragAct conduitFragAct = (ConduitFragAct) cordova.getActivity();
			// showMap is posted to the UI thread, so the success callback can be sent before the
			// map appears.
			conduitFragAct.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					conduitFragAct.showMap(lat, lon, title, text);					
				}
			});
		}
	}
}
