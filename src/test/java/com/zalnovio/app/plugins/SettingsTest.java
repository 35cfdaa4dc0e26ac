/*
 * Checks the settings screen reached from the app's options menu. Its EULA entry opens the app's
 * eulaUrl in a viewer and follows a changed eulaUrl. When eulaUrl is empty the entry is gone while
 * the push setting stays. openSettings starts the page from a given app JSON, so each test changes
 * only that one field.
 */
package com.zalnovio.app.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;

import com.zalnovio.app.R;
import com.zalnovio.app.SettingsScreen;
import com.zalnovio.app.WebPage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/** Chooses Settings in the options menu and opens the screen it asks for. */
	private static SettingsScreen openSettings(JSONObject app) {
		WebPage page = PluginApp.start(app);
		Menu menu = new RoboMenu(page.activity);
		// The activity fills the menu first, so the Settings item exists to be selected.
		page.activity.onCreateOptionsMenu(menu);
		page.activity.onOptionsItemSelected(menu.findItem(R.id.menu_settings));
		Intent intent = shadowOf(page.activity).getNextStartedActivity();
		assertEquals(SettingsScreen.class.getName(), intent.getComponent().getClassName());
		// The screen is built from the very Intent the menu started, so whatever the page put in
		// it reaches the screen.
		return Robolectric.buildActivity(SettingsScreen.class, intent).setup().get();
	}

	@Test
	public void settingsOpensTheEula() throws Exception {
		SettingsScreen settings = openSettings(PluginApp.app());
		assertNotNull(settings.findPreference(SettingsScreen.SET_PUSH_NOTIFICATION));
		// Position 0 is the EULA entry; clicking it starts its view Intent.
		settings.getListView().performItemClick(null, 0, 0);
		Intent eula = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, eula.getAction());
		assertEquals("http://example.org/eula", eula.getDataString());

		// put returns the same JSONObject, so the changed app can be passed straight in.
		settings = openSettings(PluginApp.app().put("eulaUrl", "https://example.org/terms"));
		assertEquals("https://example.org/terms", settings.findPreference(SettingsScreen.KEY_EULA_URL).getIntent().getDataString());
	}

	@Test
	public void noEulaNoEntry() throws Exception {
		// An empty eulaUrl counts as none: there is no EULA entry at all.
		SettingsScreen settings = openSettings(PluginApp.app().put("eulaUrl", ""));
		assertNull(settings.findPreference(SettingsScreen.KEY_EULA_URL));
		assertNotNull(settings.findPreference(SettingsScreen.SET_PUSH_NOTIFICATION));
	}
}
