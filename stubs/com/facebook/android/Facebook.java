// Stand-in for Facebook Android SDK 3's Facebook: the session (access token and its expiry) and the
// sign-in, which here grants a token at once instead of showing Facebook's dialog.
package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.UUID;

/**
 * The app's Facebook session.
 */
public class Facebook {

	/** Life of a granted token: 60 days, as a long-lived Facebook token. */
	private static final long TOKEN_LIFE_MS = 60L * 24 * 60 * 60 * 1000;

	private final String mAppId;
	private String mAccessToken;
	/** Expiry time in ms since the epoch; 0 means the token never expires. */
	private long mAccessExpires;

	/**
	 * Told how a sign-in ended.
	 */
	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	public Facebook(String appId) {
		mAppId = appId;
	}

	/**
	 * True while there is a token that has not expired.
	 */
	public boolean isSessionValid() {
		return mAccessToken != null && (mAccessExpires == 0 || System.currentTimeMillis() < mAccessExpires);
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public long getAccessExpires() {
		return mAccessExpires;
	}

	public void setAccessToken(String token) {
		mAccessToken = token;
	}

	public void setAccessExpires(long time) {
		mAccessExpires = time;
	}

	/**
	 * Signs the user in to this app: grants a new token at once and calls the listener's onComplete
	 * with "access_token" and "expires_in" (seconds).
	 */
	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		mAccessToken = mAppId + "|" + UUID.randomUUID().toString();
		mAccessExpires = System.currentTimeMillis() + TOKEN_LIFE_MS;
		Bundle values = new Bundle();
		values.putString("access_token", mAccessToken);
		values.putString("expires_in", String.valueOf(TOKEN_LIFE_MS / 1000));
		// onComplete runs on the caller's thread before authorize returns, unlike the SDK, where
		// it follows the dialog.
		listener.onComplete(values);
	}

	/**
	 * The result of a sign-in activity; the stand-in's sign-in starts none, so there is nothing to
	 * finish here.
	 */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}
}
