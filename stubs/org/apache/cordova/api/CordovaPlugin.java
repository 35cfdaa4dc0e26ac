// Stand-in for Cordova 2.x's CordovaPlugin: the base of the native plugins that the page calls through
// CordovaWebView's bridge.
package org.apache.cordova.api;

import android.content.Intent;

import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * A native plugin; CordovaWebView sets both fields when it makes the plugin on its first call.
 */
public class CordovaPlugin {

	/** The hosting activity. */
	public CordovaInterface cordova;
	/** The web view whose page calls this plugin. */
	public CordovaWebView webView;

	/**
	 * Runs an action of the page; false means the action is unknown (the page gets INVALID_ACTION).
	 */
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		return false;
	}

	/** Called with the result of an activity this plugin started through the CordovaInterface. */
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
	}

	/** Called when the web view is destroyed. */
	public void onDestroy() {
	}
}
