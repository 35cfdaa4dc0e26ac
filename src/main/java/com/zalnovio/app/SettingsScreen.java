/*
 * Builds the settings screen from XML and points its EULA entry at the address passed in the
 * launching intent, opening it in a viewer; with no address, the entry is removed.
 */
package com.zalnovio.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.webkit.URLUtil;

public class SettingsScreen extends PreferenceActivity {
	public static final String KEY_EULA_URL = "eulaUrl";
	public static final String KEY_ROOT_PREFRENCE = "settings_screen_root";
	public static final String SET_PUSH_NOTIFICATION = "set_push_notification";

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		String eulaUrl = getIntent().getStringExtra(KEY_EULA_URL);
		addPreferencesFromResource(R.xml.settings_screen);
		// The entry is looked up under the same key as the intent extra.
		PreferenceScreen eulaPrefrence = (PreferenceScreen) findPreference(KEY_EULA_URL);
		if (Utils.isBlankString(eulaUrl)) {
			// No EULA address given: hide the entry
			PreferenceScreen root = (PreferenceScreen) findPreference(KEY_ROOT_PREFRENCE);
			root.removePreference(eulaPrefrence);
			return;
		}
		if (!URLUtil.isNetworkUrl(eulaUrl)) {
			eulaUrl = "http://" + eulaUrl;
		}
		Intent eulaIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(eulaUrl));
		eulaPrefrence.setIntent(eulaIntent);
	}
}
