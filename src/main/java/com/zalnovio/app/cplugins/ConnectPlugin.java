package com.zalnovio.app.cplugins;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.facebook.android.Facebook;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Cordova plugin holding the app's Facebook session: action "init" with the Facebook app id makes
 * it, and FacebookRequest uses it through getInstance().
 */
public class ConnectPlugin extends CordovaPlugin {

	private static final String ACTION_INIT = "init";

	/**
	 * The plugin that last ran init; null before any init.
	 */
	private static ConnectPlugin sInstance;

	private Facebook mFacebook;

	public static ConnectPlugin getInstance() {
		return sInstance;
	}

	public Facebook getFacebookObject() {
		return mFacebook;
	}

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		// Any other action returns false, which Cordova reports back to JavaScript as an invalid
		// action.
		if (!action.equals(ACTION_INIT)) {
			return false;
		}
		mFacebook = new Facebook(args.getString(0));
		// Restores the session FacebookRequest saved after the last sign-in.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(cordova.getActivity());
		// With nothing saved, the token is null and the expiry 0.
		mFacebook.setAccessToken(prefs.getString("access_token", null));
		mFacebook.setAccessExpires(prefs.getLong("access_expires", 0));
		// Set only after the session is made, so getInstance stays null until the first init
		// succeeds.
		sInstance = this;
		callbackContext.success();
		return true;
	}
}
