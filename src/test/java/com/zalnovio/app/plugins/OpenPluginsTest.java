/*
 * Checks four plugins by the intents they start and the data they answer: InternalBrowserPlugin
 * opening and closing a link, UiManager's map screen, Video's players, and DeviceInfoEx's language
 * and layout values under two device configurations. SubActivityFinisher stands in for
 * Activity.finishActivity, so that closeLink can be checked by the request code it passes.
 */
package com.zalnovio.app.plugins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.zalnovio.app.WebPage;
import com.zalnovio.app.internalbrowser.InternalBrowserActivity;
import com.zalnovio.app.pages.map.MapsActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;

/** InternalBrowserPlugin, UiManager, Video and DeviceInfoEx: the screens and answers they give the page. */
@RunWith(RobolectricTestRunner.class)
public class OpenPluginsTest {

	/**
	 * Records the request codes given to Activity.finishActivity, which Robolectric leaves to the
	 * system. Set for every test in robolectric.properties, so that each activity has this shadow.
	 */
	@Implements(Activity.class)
	public static class SubActivityFinisher extends ShadowActivity {
		/**
		 * Holds the codes in call order, one list per activity shadow.
		 */
		final List<Integer> finished = new ArrayList<Integer>();

		@Implementation
		protected void finishActivity(int requestCode) {
			// Only records the code, without calling through, so no activity is actually finished.
			finished.add(requestCode);
		}
	}

	@Test
	public void openLinkUsesTheInternalBrowserUnlessAskedOtherwiseAndCloseLinkClosesIt() throws Exception {
		WebPage page = PluginApp.start();
		// Without useExternalBrowser the link opens InternalBrowserActivity, with the URL in its
		// url extra.
		assertTrue(page.awaitResult(page.call("InternalBrowserPlugin", "openLink", new JSONObject("{'url': 'http://example.org/menu'}")), 1000).ok);
		Intent internal = shadowOf(page.activity).getNextStartedActivity();
		assertEquals(InternalBrowserActivity.class.getName(), internal.getComponent().getClassName());
		assertEquals("http://example.org/menu", internal.getStringExtra("url"));
		// closeLink must pass this started-for-result request code to finishActivity.
		int requestCode = shadowOf(page.activity).getNextStartedActivityForResult().requestCode;
		assertTrue(page.awaitResult(page.call("InternalBrowserPlugin", "closeLink", null), 1000).ok);
		// Exactly one finish is expected, with that request code.
		assertEquals(Arrays.asList(requestCode), ((SubActivityFinisher) Shadow.extract(page.activity)).finished);

		// useExternalBrowser true gives an ACTION_VIEW intent with the URL as its data.
		page.call("InternalBrowserPlugin", "openLink", new JSONObject("{'url': 'http://example.org/menu', 'useExternalBrowser': true}"));
		Intent external = shadowOf(page.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, external.getAction());
		assertEquals("http://example.org/menu", external.getDataString());

		// A url of only whitespace must start no activity.
		page.call("InternalBrowserPlugin", "openLink", new JSONObject("{'url': '  '}"));
		assertNull(shadowOf(page.activity).getNextStartedActivity());
	}

	@Test
	public void mapVideoAndDeviceInfo() throws Exception {
		WebPage page = PluginApp.start();
		// The center's lat and lng must arrive as a two-element array under POINT_KEY, with header
		// and text as title and address.
		page.call("UiManager", "showMap", new JSONObject("{'center': {'lat': 51.5, 'lng': -0.12}, 'header': 'Harbour Cafe', 'text': '1 Quay Street'}"));
		Intent map = shadowOf(page.activity).getNextStartedActivity();
		assertEquals(MapsActivity.class.getName(), map.getComponent().getClassName());
		// A delta of 0 requires the coordinates to match exactly.
		assertArrayEquals(new double[] {51.5, -0.12}, map.getDoubleArrayExtra(MapsActivity.POINT_KEY), 0);
		assertEquals("Harbour Cafe", map.getStringExtra(MapsActivity.POINT_TITLE_KEY));
		assertEquals("1 Quay Street", map.getStringExtra(MapsActivity.POINT_ADDRESS_KEY));

		// With type youtube, the link becomes a vnd.youtube URI built from the path segment after
		// /v/, with the query string dropped.
		PluginApp.exec(page, "Video", "play", "http://www.youtube.com/v/dQw4w9WgXcQ?version=3", "youtube");
		assertEquals("vnd.youtube:dQw4w9WgXcQ", shadowOf(page.activity).getNextStartedActivity().getDataString());
		PluginApp.exec(page, "Video", "play", "http://example.org/tour.mp4", "mp4");
		Intent video = shadowOf(page.activity).getNextStartedActivity();
		assertEquals("http://example.org/tour.mp4", video.getDataString());
		assertEquals("video/*", video.getType());

		// With the default English locale and a normal screen, the answer gives the three-letter
		// code "eng" and layout 0.
		JSONObject info = page.awaitResult(page.call("DeviceInfoEx", "getExtendedDeviceInfo", null), 1000).json();
		assertEquals("eng", info.getString("language"));
		assertEquals(0, info.getInt("layout"));
	}

	@Test
	@Config(qualifiers = "fr-xlarge")
	public void deviceInfoOnAFrenchTablet() throws Exception {
		WebPage page = PluginApp.start();
		JSONObject info = page.awaitResult(page.call("DeviceInfoEx", "getExtendedDeviceInfo", null), 1000).json();
		assertEquals("fra", info.getString("language"));
		assertEquals(1, info.getInt("layout"));
	}
}
