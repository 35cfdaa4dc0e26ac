/*
 * Opens each page type that is not a list, from pages/app.json, under different navigation kinds
 * and checks what the app starts or shows: a dial or mail intent, the internal browser,
 * MapsActivity, a web module fragment, or the main web view. start creates the app through
 * AppManager with navigationType overwritten. choose taps an entry in the tabs, grid or list and
 * drains the looper, and the tests then read started intents and fragments through Robolectric
 * shadows. Two custom shadows record WebView.stopLoading and give every Geocoder a fixed answer
 * held in static fields.
 */
package com.zalnovio.app.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalnovio.app.R;
import com.zalnovio.app.WebPage;
import com.zalnovio.app.fragments.CordovaWebViewFragment;
import com.zalnovio.app.fragments.nav.GridFragment;
import com.zalnovio.app.fragments.nav.ListNavigationFragment;
import com.zalnovio.app.internalbrowser.InternalBrowserActivity;
import com.zalnovio.app.pages.map.MapsActivity;

import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

/**
 * The pages that open something instead of a list: call us, mail us, link (internal browser), map,
 * web module, and any other page type (the main web view). Pages in pages/app.json: 0 about (other
 * type), 1 call, 2 mail, 3 link, 4 map, 5 web module.
 */
@RunWith(RobolectricTestRunner.class)
public class OpeningPagesTest {

	/**
	 * Values written into the app JSON as navigationType; each test picks the navigation its page
	 * is reached through.
	 */
	private static final int TABS = 0, LIST = 2, GRID = 3;

	@Test
	public void callUsDialsTheDefaultTabsPhoneAndLeavesItsTabUnselected() throws Exception {
		WebPage page = start(app(TABS));
		choose(page, 1);
		Intent dial = shadowOf(page.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:5550199", dial.getDataString());
		ViewGroup tabs = (ViewGroup) page.activity.findViewById(R.id.tabs_container);
		// Call us leaves the tab that was selected before, tab 0, still selected.
		assertFalse(tabs.getChildAt(1).isSelected());
		assertTrue(tabs.getChildAt(0).isSelected());
	}

	@Test
	public void mailUsOpensANewMailToTheTabsAddress() throws Exception {
		WebPage page = start(app(LIST));
		choose(page, 2);
		Intent mail = shadowOf(page.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:desk@example.org", mail.getDataString());
	}

	/**
	 * The config installs StopRecordingWebView for every WebView, which is what makes the shadow
	 * cast below valid.
	 */
	@Test
	@Config(shadows = StopRecordingWebView.class)
	public void linkOpensTheInternalBrowserWhichLoadsNavigatesAndOpensNatively() throws Exception {
		WebPage page = start(app(TABS));
		choose(page, 3);
		Intent open = shadowOf(page.activity).getNextStartedActivity();
		assertEquals(InternalBrowserActivity.class.getName(), open.getComponent().getClassName());
		Activity browser = Robolectric.buildActivity(InternalBrowserActivity.class, open).setup().get();
		WebView web = (WebView) browser.findViewById(R.id.internal_browser_webView);
		StopRecordingWebView shadow = (StopRecordingWebView) shadowOf(web);
		assertEquals("http://example.org/menu", shadow.getLastLoadedUrl());
		assertEquals(View.VISIBLE, browser.findViewById(R.id.internal_browser_navigation_bar).getVisibility());
		View back = browser.findViewById(R.id.internal_browser_back_button);
		View forward = browser.findViewById(R.id.internal_browser_forward_button);
		// With no history yet, neither back nor forward is enabled.
		assertFalse(back.isEnabled() || forward.isEnabled());

		// The engine reports progress, then the user follows a link to a second page.
		ProgressBar progress = (ProgressBar) browser.findViewById(R.id.internal_browser_progress_bar);
		shadow.getWebChromeClient().onProgressChanged(web, 40);
		assertEquals(View.VISIBLE, progress.getVisibility());
		assertEquals(40, progress.getProgress());
		shadow.getWebChromeClient().onProgressChanged(web, 100);
		assertEquals(View.GONE, progress.getVisibility());
		// Two history entries followed by onPageFinished leave the view on the second entry, so
		// back is enabled and forward is not.
		shadow.pushEntryToHistory("http://example.org/menu");
		shadow.pushEntryToHistory("http://example.org/menu/soups");
		shadow.getWebViewClient().onPageFinished(web, web.getUrl());
		assertTrue(back.isEnabled());
		assertFalse(forward.isEnabled());

		back.performClick();
		// The buttons are refreshed only in onPageFinished, so it is called again after back;
		// after forward only the URL is checked.
		shadow.getWebViewClient().onPageFinished(web, web.getUrl());
		assertEquals("http://example.org/menu", web.getUrl());
		assertFalse(back.isEnabled());
		assertTrue(forward.isEnabled());
		forward.performClick();
		assertEquals("http://example.org/menu/soups", web.getUrl());

		browser.findViewById(R.id.internal_browser_stop_button).performClick();
		browser.findViewById(R.id.internal_browser_refresh_button).performClick();
		assertTrue(shadow.stopped);
		assertEquals(1, shadow.getReloadInvocations());
		browser.findViewById(R.id.internal_browser_open_in_native_browser).performClick();
		Intent nativeBrowser = shadowOf(browser).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, nativeBrowser.getAction());
		assertEquals("http://example.org/menu/soups", nativeBrowser.getDataString());

		// The same intent with is_hide_nav_bar set builds a second browser whose navigation bar is
		// gone.
		open.putExtra("is_hide_nav_bar", true);
		Activity bare = Robolectric.buildActivity(InternalBrowserActivity.class, open).setup().get();
		assertEquals(View.GONE, bare.findViewById(R.id.internal_browser_navigation_bar).getVisibility());
	}

	@Test
	@Config(shadows = FoundAddressGeocoder.class)
	public void mapPageShowsThePointWithItsLookedUpAddressAndNavigatesThere() throws Exception {
		// Two address lines, which the snippet joins with a comma and no space, as checked below.
		FoundAddressGeocoder.sLines = new String[] {"1 Harbour St", "Tel Aviv"};
		WebPage page = start(app(LIST));
		choose(page, 4);
		ShadowActivity conduit = shadowOf(page.activity);
		ShadowActivity.IntentForResult open = conduit.getNextStartedActivityForResult();
		assertEquals(MapsActivity.class.getName(), open.intent.getComponent().getClassName());
		// The map opens with slide_in_right, and the intent carries slide_out_right for
		// MapsActivity to use when it closes.
		assertEquals(R.anim.slide_in_right, conduit.getPendingTransitionEnterAnimationResourceId());
		assertEquals(R.anim.slide_out_right, open.intent.getIntExtra("extranAnimate", 0));

		MapsActivity map = Robolectric.buildActivity(MapsActivity.class, open.intent).setup().get();
		com.google.android.maps.MapView mapView = (com.google.android.maps.MapView) map.findViewById(R.id.mapview);
		// Map centres are in microdegrees: 32.08 x 1e6 = 32080000 and 34.78 x 1e6 = 34780000.
		assertEquals(32080000, mapView.getMapCenter().getLatitudeE6());
		assertEquals(34780000, mapView.getMapCenter().getLongitudeE6());
		tap(mapView);
		final TextView snippet = (TextView) map.findViewById(R.id.balloon_item_snippet);
		// The address arrives after the lookup, so the test polls until the snippet has text.
		page.waitFor(new WebPage.Condition() {
			public boolean holds() {
				return snippet.getText().length() > 0;
			}
		});
		assertEquals("Harbour Cafe", ((TextView) map.findViewById(R.id.balloon_item_title)).getText().toString());
		assertEquals("1 Harbour St,Tel Aviv", snippet.getText().toString());
		// The geocoder was asked about the point's own latitude.
		assertEquals(32.08, FoundAddressGeocoder.sLatitude, 1e-9);

		map.findViewById(R.id.close_img_button).performClick();
		Intent navigate = shadowOf(map).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, navigate.getAction());
		// The joined address is URL-encoded after "geo: 0,0?q=": spaces become %20 and the comma
		// becomes %2C.
		assertEquals("geo: 0,0?q=1%20Harbour%20St%2CTel%20Aviv", navigate.getDataString());

		map.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(map.isFinishing());
		assertEquals(MapsActivity.BACK_BUTTON_PRESSED, shadowOf(map).getResultCode());
		assertEquals(R.anim.slide_out_right, shadowOf(map).getPendingTransitionExitAnimationResourceId());
		// The two activities were built separately, so the map's result is handed back to the
		// conduit activity by hand.
		conduit.receiveResult(open.intent, MapsActivity.BACK_BUTTON_PRESSED, null);
		page.idle();
		// Back from the map leaves the app on its navigation list.
		assertFalse(page.activity.isFinishing());
		assertTrue(content(page) instanceof ListNavigationFragment);
	}

	@Test
	public void webModuleShowsItsLinkInANewWebViewAndHomeGoesBack() throws Exception {
		WebPage page = start(app(GRID));
		choose(page, 5);
		Fragment module = content(page);
		assertTrue(module instanceof CordovaWebViewFragment);
		// The module's WebView is the first child of its fragment's view and is a different
		// instance from the main web view.
		WebView moduleView = (WebView) ((ViewGroup) module.getView()).getChildAt(0);
		assertTrue(moduleView != page.webView());
		assertEquals("http://example.org/order", shadowOf(moduleView).getLastLoadedUrl());
		ViewGroup left = (ViewGroup) page.activity.findViewById(R.id.header_left_layout);
		// While the module shows, the header's left layout holds one control; tapping it returns
		// to the grid and removes it.
		assertEquals(1, left.getChildCount());

		left.getChildAt(0).performClick();
		page.idle();
		assertTrue(content(page) instanceof GridFragment);
		assertEquals(0, left.getChildCount());
	}

	@Test
	public void otherPageAsksThePageAndShowsTheMainWebViewOverThePageFragment() throws Exception {
		WebPage page = start(app(TABS));
		// The tabs select the first page, "about", at start.
		assertSelectPage(page.request(), "about");
		choose(page, 5);
		Fragment module = content(page);
		// Showing the web module hides the main web view fragment.
		assertTrue(page.activity.getWebViewFrag().isHidden());

		choose(page, 0);
		WebPage.Result request = page.request();
		assertSelectPage(request, "about");
		assertFalse(page.activity.getWebViewFrag().isHidden());
		assertEquals(View.VISIBLE, page.activity.findViewById(R.id.webview_container).getVisibility());
		assertTrue(module.isHidden());
		// Under tabs, app_content is gone while the main web view shows; the list test below keeps
		// it visible.
		assertEquals(View.GONE, page.activity.findViewById(R.id.app_content).getVisibility());
		// The answer has no list to feed.
		page.answer(request, new JSONObject().put("html", "<p>Since 1998</p>"));
		// The answer to a page that is not a list produces nothing in results.
		assertTrue(page.results.isEmpty());
	}

	@Test
	@Config(shadows = FoundAddressGeocoder.class)
	public void mapWithoutAnyAddressNavigatesToThePointInDegrees() throws Exception {
		// No lines means the geocoder returns an empty list, and the balloon hides its snippet.
		FoundAddressGeocoder.sLines = new String[0];
		final MapsActivity map = openMap(start(app(LIST)));
		final TextView snippet = (TextView) map.findViewById(R.id.balloon_item_snippet);
		waitFor(new WebPage.Condition() {
			public boolean holds() {
				return snippet.getVisibility() == View.GONE;
			}
		});
		// The lookup runs again, off the UI thread, when the button is tapped.
		map.findViewById(R.id.close_img_button).performClick();
		waitFor(new WebPage.Condition() {
			public boolean holds() {
				Intent next = shadowOf(map).peekNextStartedActivity();
				return next != null && Intent.ACTION_VIEW.equals(next.getAction());
			}
		});
		// With no address found, the geo URI uses the point in degrees with zoom 18.
		assertEquals("geo: 32.08,34.78?z=18", shadowOf(map).getNextStartedActivity().getDataString());
	}

	@Test
	@Config(shadows = FoundAddressGeocoder.class)
	public void mapBalloonWithAGivenAddressShowsAndNavigatesToIt() throws Exception {
		// Cleared so that a call to getFromLocation would leave the point's latitude here; staying
		// 0 shows that no lookup ran for the given address.
		FoundAddressGeocoder.sLatitude = 0;
		JSONObject app = app(TABS);
		JSONObject tab = app.getJSONArray("pages").getJSONObject(4).getJSONObject("meta").getJSONArray("items")
				.getJSONObject(0);
		// A header of one space shows no title, and the given text is used as the address.
		tab.put("header", " ").put("text", "1 Harbour St");
		MapsActivity map = openMap(start(app));
		TextView snippet = (TextView) map.findViewById(R.id.balloon_item_snippet);
		assertEquals(View.GONE, map.findViewById(R.id.balloon_item_title).getVisibility());
		assertEquals("1 Harbour St", snippet.getText().toString());
		// Without a title the address is shown larger.
		assertEquals(16, snippet.getTextSize() / map.getResources().getDisplayMetrics().scaledDensity, 0.01);
		map.findViewById(R.id.close_img_button).performClick();
		assertEquals("geo: 0,0?q=1%20Harbour%20St", shadowOf(map).getNextStartedActivity().getDataString());
		assertEquals(0, FoundAddressGeocoder.sLatitude, 0);
	}

	@Test
	public void mapTransitionFollowsTheNavigationKind() throws Exception {
		WebPage grid = start(app(GRID));
		choose(grid, 4);
		Intent open = shadowOf(grid.activity).getNextStartedActivityForResult().intent;
		// Grid navigation fades, while tabs set no extra and record no transition, which reads as
		// -1.
		assertEquals(R.anim.fade_out, open.getIntExtra("extranAnimate", 0));
		assertEquals(R.anim.fade_in, shadowOf(grid.activity).getPendingTransitionEnterAnimationResourceId());

		WebPage tabs = start(app(TABS));
		choose(tabs, 4);
		open = shadowOf(tabs.activity).getNextStartedActivityForResult().intent;
		assertFalse(open.hasExtra("extranAnimate"));
		assertEquals(-1, shadowOf(tabs.activity).getPendingTransitionEnterAnimationResourceId());
		MapsActivity map = Robolectric.buildActivity(MapsActivity.class, open).setup().get();
		map.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(map.isFinishing());
		// Without the extra, closing the map records no exit transition either.
		assertEquals(-1, shadowOf(map).getPendingTransitionExitAnimationResourceId());
	}

	@Test
	public void otherPageFromTheListGoesOnTheBackStack() throws Exception {
		WebPage page = start(app(LIST));
		Fragment list = content(page);
		choose(page, 0);
		assertSelectPage(page.request(), "about");
		// From the list, the about page hides the list fragment and keeps app_content visible
		// rather than replacing it.
		assertTrue(list.isHidden());
		assertFalse(page.activity.getWebViewFrag().isHidden());
		assertEquals(View.VISIBLE, page.activity.findViewById(R.id.app_content).getVisibility());

		// The page's back button returns to the list.
		page.call("AppManager", "backButtonClicked", new JSONObject());
		assertFalse(list.isHidden());
		assertTrue(page.activity.getWebViewFrag().isHidden());
		assertFalse(page.activity.isFinishing());
	}

	private static void assertSelectPage(WebPage.Result request, String pageId) throws Exception {
		JSONObject message = request.json();
		assertEquals(0, message.getInt("actionType"));
		assertEquals(pageId, message.getString("pageId"));
		assertEquals(0, message.getInt("tabIndex"));
		// A plain page select carries neither newPageData nor subListData.
		assertFalse(message.has("newPageData") || message.has("subListData"));
	}

	// --- helpers ---

	private static JSONObject app(int navigationType) throws Exception {
		InputStream in = OpeningPagesTest.class.getResourceAsStream("/pages/app.json");
		JSONObject app = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
		// put replaces the file's own navigationType with the one the test asks for.
		return app.put("navigationType", navigationType);
	}

	private static WebPage start(JSONObject app) {
		WebPage page = new WebPage();
		page.call("AppManager", "createApp", app);
		return page;
	}

	/** Taps the page's entry in the tabs, list or grid. */
	private static void choose(WebPage page, int index) {
		ViewGroup tabs = (ViewGroup) page.activity.findViewById(R.id.tabs_container);
		// The tabs container is present only under tabs navigation; otherwise the grid view is
		// tried and then the list under android's id.
		if (tabs != null) {
			tabs.getChildAt(index).performClick();
		} else {
			AdapterView<?> nav = (AdapterView<?>) page.activity.findViewById(R.id.grid_view);
			if (nav == null) {
				nav = (AdapterView<?>) page.activity.findViewById(android.R.id.list);
			}
			// The item click passes a null view and uses the index as both position and id.
			nav.performItemClick(null, index, index);
		}
		page.idle();
	}

	/** Chooses the map page and taps the point in the MapsActivity it starts. */
	private static MapsActivity openMap(WebPage page) {
		choose(page, 4);
		Intent open = shadowOf(page.activity).getNextStartedActivityForResult().intent;
		MapsActivity map = Robolectric.buildActivity(MapsActivity.class, open).setup().get();
		tap(map.findViewById(R.id.mapview));
		return map;
	}

	private static void waitFor(WebPage.Condition condition) throws InterruptedException {
		// Polls for up to 5000 ms, draining the main looper and then sleeping 10 ms each round so
		// work on other threads can finish.
		long end = System.currentTimeMillis() + 5000;
		while (!condition.holds()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	private static Fragment content(WebPage page) {
		return page.activity.getSupportFragmentManager().findFragmentById(R.id.app_content);
	}

	/** A single tap, confirmed once the double-tap time has passed. */
	private static void tap(View view) {
		// Down and up come 50 ms apart at (10,10), then the looper's clock moves on 500 ms so the
		// pending single tap is delivered.
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	/** Records stopLoading, which Robolectric's WebView ignores. */
	@Implements(WebView.class)
	public static class StopRecordingWebView extends ShadowWebView {
		/**
		 * Set by the shadow's stopLoading; read by the internal browser test after the stop button
		 * is tapped.
		 */
		boolean stopped;

		@Implementation
		protected void stopLoading() {
			stopped = true;
		}
	}

	/**
	 * Answers every Geocoder made with sLines as one address (Robolectric's own geocoder answers
	 * only the instance it was given, and MapsActivity makes its own).
	 */
	@Implements(Geocoder.class)
	public static class FoundAddressGeocoder {
		/**
		 * Static, so one answer is shared by every Geocoder instance; the default empty array
		 * means no address.
		 */
		static String[] sLines = {};
		static double sLatitude;

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int max) {
			// Records the latitude of the last lookup so tests can tell whether a lookup ran and
			// for which point.
			sLatitude = latitude;
			List<Address> found = new ArrayList<Address>();
			// An empty sLines gives an empty list, not an address without lines.
			if (sLines.length > 0) {
				Address address = new Address(Locale.US);
				for (int i = 0; i < sLines.length; i++) {
					address.setAddressLine(i, sLines[i]);
				}
				found.add(address);
			}
			return found;
		}
	}
}
