// Stand-in for Cordova 2.x's CallbackContext: one page callback, answered by queueing a
// cordova.callbackFromNative(...) line on the CordovaWebView.
package org.apache.cordova.api;

import org.apache.cordova.CordovaWebView;
import org.json.JSONObject;

/**
 * A page callback. A result without keepCallback finishes it and later results are dropped;
 * NO_RESULT is not sent to the page.
 */
public class CallbackContext {

	private final String mCallbackId;
	private final CordovaWebView mWebView;
	private boolean mFinished;

	public CallbackContext(String callbackId, CordovaWebView webView) {
		mCallbackId = callbackId;
		mWebView = webView;
	}

	public synchronized void sendPluginResult(PluginResult result) {
		if (mFinished) {
			// Cordova logs a warning for a result after the callback finished; this stub drops it
			// silently.
			return;
		}
		mFinished = !result.mKeepCallback;
		if (result.mStatus == PluginResult.Status.NO_RESULT) {
			return;
		}
		mWebView.sendJavascript("cordova.callbackFromNative('" + mCallbackId + "',"
				+ (result.mStatus == PluginResult.Status.OK) + "," + result.mStatus.ordinal() + ","
				+ result.mMessage + "," + result.mKeepCallback + ");");
	}

	public void success() {
		sendPluginResult(new PluginResult(PluginResult.Status.OK));
	}

	public void success(JSONObject message) {
		sendPluginResult(new PluginResult(PluginResult.Status.OK, message));
	}

	public void error(String message) {
		sendPluginResult(new PluginResult(PluginResult.Status.ERROR, message));
	}
}
