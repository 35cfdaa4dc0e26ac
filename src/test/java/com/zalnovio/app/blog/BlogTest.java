/*
 * Robolectric tests for the blog page, driven as the web page would drive it. Each test starts the
 * app from /blog/app.json, answers its content requests with feeds from the same file, then checks
 * list rows, tabs, paging, pull-to-refresh, the reload screen and the details page. request(page,
 * action) picks requests out by actionType and discards others, such as the loading row's, on the
 * way. Row layouts are compared through a structural signature of view trees, so rows built by the
 * adapter can be matched against freshly inflated layout resources. The default time zone is UTC
 * during each test and restored after it, so the formatted dates are stable.
 */
package com.zalnovio.app.blog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnovio.app.R;
import com.zalnovio.app.WebPage;
import com.zalnovio.app.pages.map.MapsActivity;
import com.zalnovio.app.ptr.PullToRefreshListView;

import java.util.Scanner;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The blog page: its list, paging, refresh, reload screen and details, driven as the page would. */
@RunWith(RobolectricTestRunner.class)
public class BlogTest {

	/**
	 * TimeZone.setDefault is JVM-wide, so the previous zone is saved here and put back in tearDown
	 * to keep later tests unaffected.
	 */
	private TimeZone mZone;
	private JSONObject mFile;

	@Before
	public void setUp() throws Exception {
		mZone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		// Reparsed for each test, because several tests change it before calling open.
		mFile = new JSONObject(new Scanner(getClass().getResourceAsStream("/blog/app.json"), "UTF-8")
				.useDelimiter("\\A").next());
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(mZone);
	}

	@Test
	public void listShowsEntriesInPageLayoutAndTabsChooseFeed() throws Exception {
		WebPage page = open(mFile);
		ListView list = list(page);
		// Layout 0 shows its first entry with layout 2.
		assertEquals(sigOf(page, 2, false), sig(row(list, 0)));
		assertEquals(sigOf(page, 0, false), sig(row(list, 1)));
		assertRow(row(list, 0), "New menu", "Soups and cider.", "6/12/2025 05:46:40");
		assertRow(row(list, 1), "Open late", "Until midnight.", "5/12/2025 02:00:00");

		ViewGroup tabs = (ViewGroup) page.activity.findViewById(R.id.page_tabs_container);
		assertEquals(2, tabs.getChildCount());
		assertTrue(tabs.getChildAt(0).isSelected());
		assertEquals("Events", text(tabs.getChildAt(1), R.id.page_tab_item_text));
		// Clicking the second tab asks for the news page again with tabIndex 1; the events answer
		// replaces the list's entries.
		tabs.getChildAt(1).performClick();
		WebPage.Result request = request(page, 0);
		assertEquals("news", request.json().getString("pageId"));
		assertEquals(1, request.json().getInt("tabIndex"));
		page.answer(request, mFile.getJSONObject("events"));
		// The list is looked up again after the answer instead of reusing the earlier reference.
		list = list(page);
		assertEquals(2, list.getCount());
		assertRow(row(list, 0), "Wine tasting", "Saturday at six.", "2/12/2025 18:26:40");
		tabs = (ViewGroup) page.activity.findViewById(R.id.page_tabs_container);
		assertTrue(tabs.getChildAt(1).isSelected() && !tabs.getChildAt(0).isSelected());
	}

	@Test
	public void aReusedRowShowsTheImageOfTheEntryItShows() throws Exception {
		// Adds a third entry with an image URL. In the adapter, which counts the header row, that
		// entry is position 3.
		mFile.getJSONObject("latest").getJSONArray("models").put(new JSONObject(
				"{'title': 'Cider', 'datetime': 1764800000, 'imageUrl': 'http://example.org/cider.png'}"));
		WebPage page = open(mFile);
		ListView list = list(page);
		View row = row(list, 1);
		View image = row.findViewById(R.id.blog_item_image);
		assertEquals(0, image.getLayoutParams().width);
		// Rebinds the row of entry 1, whose image has width 0, to the image entry. The reused view
		// must widen its image.
		list.getAdapter().getView(3, row, list);
		// 70dp at the test screen's density of 1.
		assertEquals(70, image.getLayoutParams().width);
	}

	@Test
	public void eachPageLayoutPicksItsRowLayout() throws Exception {
		JSONObject app = mFile.getJSONObject("app");
		for (boolean rtl : new boolean[] { false, true }) {
			// Seven page layouts in each direction. Each run opens a fresh activity and destroys
			// it at the end.
			for (int layout = 0; layout <= 6; layout++) {
				app.getJSONObject("appLayout").getJSONObject("meta").put("isRtl", rtl);
				app.getJSONArray("pages").getJSONObject(0).getJSONObject("meta").put("pageLayout", layout);
				WebPage page = open(mFile);
				ListView list = list(page);
				// Layout 1 is unknown and falls back to layout 0, whose first row has layout 2.
				int rows = layout == 1 ? 0 : layout;
				String msg = "layout " + layout + " rtl " + rtl;
				// The first row uses layout 2 when the row layout is 0; otherwise it uses the same
				// layout as the other rows.
				assertEquals(msg, sigOf(page, rows == 0 ? 2 : rows, rtl), sig(row(list, 0)));
				assertEquals(msg, sigOf(page, rows, rtl), sig(row(list, 1)));
				// The activity is destroyed so it does not stay alive beside the next iteration's.
				page.controller.pause().stop().destroy();
			}
		}
	}

	@Test
	public void scrollingLoadsNextItemsAndPullingRefreshes() throws Exception {
		WebPage page = open(mFile);
		// Each loading row shown asks for the next items; an answer that is not the end lets the
		// next loading row ask again at once, well within the five seconds scrollToEnd waits.
		for (boolean eof : new boolean[] { false, true }) {
			// Each pass scrolls until the loading row asks for more. The answer copies "more" so
			// that putting isEOF does not change mFile.
			WebPage.Result request = scrollToEnd(page);
			assertEquals(13, request.json().getInt("actionType"));
			page.answer(request, new JSONObject(mFile.getJSONObject("more").toString()).put("isEOF", eof));
		}
		// After the isEOF answer no loading row remains, so scrolling to the end asks for nothing.
		assertNoRequest(page);
		// Header row and four entries, no loading row.
		assertEquals(5, list(page).getCount());
		assertRow(row(list(page), 3), "Jazz night", "Live on Sunday.", "3/12/2025 22:13:20");

		PullToRefreshListView ptr = pullDown(page);
		// The pull sends a request with actionType 11. Its events answer replaces all entries and
		// ends the refresh.
		WebPage.Result request = request(page, 11);
		page.answer(request, mFile.getJSONObject("events"));
		ListView list = list(page);
		assertFalse(ptr.isRefreshing());
		assertEquals(2, list.getCount());
		assertRow(row(list, 0), "Wine tasting", "Saturday at six.", "2/12/2025 18:26:40");
	}

	@Test
	public void failedNextItemsAndRefreshKeepTheEntries() throws Exception {
		WebPage page = open(mFile);
		WebPage.Result request = scrollToEnd(page);
		assertEquals(13, request.json().getInt("actionType"));
		// resultType 0 with null data answers the request as a failure. The entries stay and no
		// new request follows.
		page.answer(request, null, 0);
		page.show();
		assertNoRequest(page);
		assertEquals(3, list(page).getCount());

		PullToRefreshListView ptr = pullDown(page);
		request = request(page, 11);
		page.answer(request, null, 0);
		page.show();
		assertFalse(ptr.isRefreshing());
		assertEquals(3, list(page).getCount());
		assertRow(row(list(page), 1), "Open late", "Until midnight.", "5/12/2025 02:00:00");
		// A failure after entries are shown does not bring up the reload screen.
		assertNull(page.activity.findViewById(R.id.reload_title));
	}

	@Test
	public void failedLoadShowsReloadScreenAndReloadShowsEntries() throws Exception {
		WebPage page = new WebPage();
		page.call("AppManager", "createApp", mFile.getJSONObject("app"));
		// The very first load fails, which brings up the reload screen with its title, subtitle
		// and button.
		page.answer(page.request(), null, 0);
		page.show();
		assertEquals("Could not load", text(page, R.id.reload_title));
		assertEquals("Check the connection", text(page, R.id.reload_subTitle));
		TextView reload = (TextView) page.activity.findViewById(R.id.reload_btn);
		assertEquals("Reload", reload.getText().toString());
		// isShown is true only after show() has laid the window out.
		assertTrue(reload.isShown());

		// The reload button sends the same actionType 11 request that a pull refresh sends.
		reload.performClick();
		WebPage.Result request = request(page, 11);
		page.answer(request, mFile.getJSONObject("latest"));
		ListView list = list(page);
		assertRow(row(list, 0), "New menu", "Soups and cider.", "6/12/2025 05:46:40");
		assertFalse(page.activity.findViewById(android.R.id.empty).isShown());
	}

	@Test
	public void tappingEntryShowsDetailsWithLinkMapAndShare() throws Exception {
		WebPage page = open(mFile);
		ListView list = list(page);
		// Adapter position 1 is entry 0, because position 0 is the pull-to-refresh header.
		list.performItemClick(row(list, 0), 1, 0);
		page.show();
		assertEquals("New menu", text(page, R.id.blog_detail_page_title));
		assertEquals("6/12/2025 05:46:40", text(page, R.id.blog_detail_page_date));
		WebView description = (WebView) page.activity.findViewById(R.id.blog_detail_page_description);
		// The description HTML reaches the WebView unchanged through loadDataWithBaseURL.
		assertEquals("<p>Soups and <b>hot cider</b>.</p>",
				shadowOf(description).getLastLoadDataWithBaseURL().data);

		assertEquals("View original post", text(page, R.id.blog_detail_page_url_link));
		page.activity.findViewById(R.id.blog_detail_page_url_link).performClick();
		Intent browser = shadowOf(page.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://example.org/menu", browser.getDataString());

		assertEquals("Map", text(page, R.id.show_on_map_button_text));
		assertEquals("Share", text(page, R.id.share_button_text));
		page.activity.findViewById(R.id.show_on_map_button_container).performClick();
		Intent map = shadowOf(page.activity).getNextStartedActivity();
		assertEquals(MapsActivity.class.getName(), map.getComponent().getClassName());
		// The map activity gets latitude and longitude as a two-element double array under
		// location, and the title under title_key.
		assertArrayEquals(new double[] { 32.5, 34.25 }, map.getDoubleArrayExtra("location"), 0);
		assertEquals("New menu", map.getStringExtra("title_key"));

		page.activity.findViewById(R.id.share_button_container).performClick();
		Intent chooser = shadowOf(page.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Share", chooser.getStringExtra(Intent.EXTRA_TITLE));
		// The share intent travels inside a chooser titled Share, as its EXTRA_INTENT.
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("New menu", share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Soups at Harbour Cafe", share.getStringExtra(Intent.EXTRA_TEXT));

		// An entry with a link that is not a network URL, no geo and no social info.
		page.activity.onBackPressed();
		// Back returns to the list, which is fetched again because the details page had replaced
		// it.
		list = list(page);
		list.performItemClick(row(list, 1), 2, 0);
		page.show();
		assertEquals("Open late", text(page, R.id.blog_detail_page_title));
		for (int id : new int[] { R.id.blog_detail_page_url_link, R.id.show_on_map_button_container,
				R.id.share_button_container }) {
			assertEquals(View.GONE, page.activity.findViewById(id).getVisibility());
		}
	}

	/** Starts the app and answers its select-page request with the "latest" feed. */
	private static WebPage open(JSONObject file) throws Exception {
		WebPage page = new WebPage();
		page.call("AppManager", "createApp", file.getJSONObject("app"));
		WebPage.Result request = request(page, 0);
		page.answer(request, file.getJSONObject("latest"));
		// show lays the window out, so the list has child rows for row() to read.
		page.show();
		return page;
	}

	private static ListView list(WebPage page) {
		page.show();
		// Looked up under app_content, so a list elsewhere in the window is not picked up.
		return (ListView) page.activity.findViewById(R.id.app_content).findViewById(android.R.id.list);
	}

	/** The row of entry i (the list's first row is the pull-to-refresh header). */
	private static View row(ListView list, int i) {
		// Only visible rows are children, so adapter position 1 + i is shifted by the first
		// visible position. A row scrolled out of view gives null.
		return list.getChildAt(1 + i - list.getFirstVisiblePosition());
	}

	/**
	 * Drags the list down and lets go until it refreshes: a drag that starts below the list's top
	 * first scrolls the list to its top, the next pulls the header out past its height.
	 */
	private static PullToRefreshListView pullDown(WebPage page) {
		page.show();
		PullToRefreshListView ptr = (PullToRefreshListView) page.activity.findViewById(R.id.page_list);
		// Y positions for a down, three moves and an up at x 100, with event times 20 ms apart.
		int[] ys = { 50, 80, 200, 600, 600 };
		// Up to three drags; the loop stops as soon as refreshing starts, and the assertion after
		// it fails if none started.
		for (int drag = 0; drag < 3 && !ptr.isRefreshing(); drag++) {
			long t = SystemClock.uptimeMillis();
			for (int i = 0; i < ys.length; i++) {
				int action = i == 0 ? MotionEvent.ACTION_DOWN
						: i == ys.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
				MotionEvent event = MotionEvent.obtain(t, t + i * 20, action, 100, ys[i], 0);
				ptr.dispatchTouchEvent(event);
				event.recycle();
			}
			page.show();
		}
		assertTrue(ptr.isRefreshing());
		return ptr;
	}

	/** Scrolls to the end of the list until the page is asked for something; that request. */
	private static WebPage.Result scrollToEnd(final WebPage page) {
		// waitFor retries the condition, idling between tries, for up to five seconds. Each try
		// selects the last row and lays out, so the loading row binds and can post its request.
		page.waitFor(new WebPage.Condition() {
			@Override
			public boolean holds() {
				ListView list = list(page);
				list.setSelection(list.getCount() - 1);
				page.show();
				return hasRequest(page);
			}
		});
		// hasRequest only looks at the results; page.request removes the request and returns it.
		return page.request();
	}

	/** The next request for the action; others (such as the loading row's) are left unanswered. */
	private static WebPage.Result request(WebPage page, int action) throws Exception {
		WebPage.Result request;
		// Each non-matching request is removed from results and dropped. page.request fails after
		// five seconds if no request arrives.
		do {
			request = page.request();
		} while (request.json().getInt("actionType") != action);
		return request;
	}

	private static boolean hasRequest(WebPage page) {
		// Reads results without idling; callers run show() first, which idles and collects the
		// queued messages.
		for (WebPage.Result r : page.results) {
			if (r.message instanceof JSONObject && r.json().has("actionType")) {
				return true;
			}
		}
		return false;
	}

	private static void assertNoRequest(WebPage page) throws InterruptedException {
		// Five scroll-and-layout passes with 50 ms pauses give a loading row time to ask. Any
		// request left in results then fails the test.
		for (int i = 0; i < 5; i++) {
			ListView list = list(page);
			list.setSelection(list.getCount() - 1);
			page.show();
			Thread.sleep(50);
		}
		assertFalse(hasRequest(page));
	}

	private static void assertRow(View row, String title, String description, String date) {
		assertEquals(title, text(row, R.id.blog_item_title));
		assertEquals(description, text(row, R.id.blog_item_description));
		assertEquals(date, text(row, R.id.blog_item_date));
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static String text(WebPage page, int id) {
		return text(page.activity.getWindow().getDecorView(), id);
	}

	/** A view tree's kinds, ids, text gravities and order: tells the row layouts apart. */
	private static String sig(View view) {
		// The class's simple name followed by its id. TextViews add their gravity, and groups
		// recurse through their children in order, so two trees match only with the same structure
		// and alignment.
		StringBuilder b = new StringBuilder(view.getClass().getSimpleName()).append(view.getId());
		if (view instanceof TextView) {
			b.append('/').append(((TextView) view).getGravity());
		}
		if (view instanceof ViewGroup) {
			b.append('[');
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				b.append(sig(((ViewGroup) view).getChildAt(i))).append(' ');
			}
			b.append(']');
		}
		return b.toString();
	}

	/** The signature of blog_page_list_item_<layout>, or of its _rtl twin. */
	private static String sigOf(WebPage page, int layout, boolean rtl) {
		// Finds the layout resource by name and inflates it without a parent, giving the bare row
		// tree to compare with adapter rows.
		int id = page.activity.getResources().getIdentifier("blog_page_list_item_" + layout
				+ (rtl ? "_rtl" : ""), "layout", page.activity.getPackageName());
		return sig(LayoutInflater.from(page.activity).inflate(id, null));
	}
}
