// Stand-in for Cordova 2.x's PluginResult: a status and message a plugin sends to a page callback.
package org.apache.cordova.api;

import org.json.JSONObject;

/**
 * A result for a page callback; the message is kept as JSON text.
 */
public class PluginResult {

	/** The ordinal is the status number the page gets. */
	public enum Status {
		/**
		 * Cordova has more statuses, so ordinals from INVALID_ACTION on differ.
		 */
		NO_RESULT, OK, CLASS_NOT_FOUND_EXCEPTION, INVALID_ACTION, JSON_EXCEPTION, ERROR
	}

	final Status mStatus;
	/** The message as JSON text, or "null". */
	final String mMessage;
	boolean mKeepCallback;

	public PluginResult(Status status) {
		mStatus = status;
		mMessage = "null";
	}

	public PluginResult(Status status, JSONObject message) {
		mStatus = status;
		mMessage = message.toString();
	}

	public PluginResult(Status status, String message) {
		mStatus = status;
		mMessage = JSONObject.quote(message);
	}

	/** True keeps the callback open for further results. */
	public void setKeepCallback(boolean keepCallback) {
		mKeepCallback = keepCallback;
	}
}
