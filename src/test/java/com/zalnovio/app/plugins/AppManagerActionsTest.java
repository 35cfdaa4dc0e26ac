/*
 * Exercises AppManager actions on a started page and checks what they change in the activity. New
 * localization strings must reach the reload screen. The refresh button must answer one call on
 * every tap, and share must open a chooser. getPageResult must answer a web page's request. Page
 * requests are taken with page.request and answered either with page.answer or through the
 * getPageResult action.
 */
package com.zalnovio.app.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalnovio.app.R;
import com.zalnovio.app.WebPage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** AppManager's actions other than createApp. */
@RunWith(RobolectricTestRunner.class)
public class AppManagerActionsTest {

	@Test
	public void newLocalizationDataChangesTheTextsShown() throws Exception {
		final WebPage page = PluginApp.start();
		// The pending request is taken first and answered only after the new strings are set, so
		// the screen built from that answer must use them.
		WebPage.Result request = page.request();
		// The decimal and grouping symbols are set too, but only ErrorHandleTitle is checked.
		assertTrue(page.awaitResult(page.call("AppManager", "setLocalizationData", new JSONObject("{'isRtl': false,"
				+ " 'stringsDictionary': {'_decimalSymbol': ',', '_digitGroupingSymbol': '.', 'ErrorHandleTitle': 'Nicht geladen'}}")), 1000).ok);
		// After the request is answered with null data, the test waits for the reload title to
		// show the supplied ErrorHandleTitle.
		page.answer(request, null, 0);
		page.waitFor(new WebPage.Condition() {
			public boolean holds() {
				// The reload title view may not exist yet when the condition is first checked,
				// hence the null check.
				TextView title = (TextView) page.activity.findViewById(R.id.reload_title);
				return title != null && "Nicht geladen".equals(title.getText().toString());
			}
		});
	}

	@Test
	public void refreshButtonReachesThePageOnEveryTapAndShare() throws Exception {
		WebPage page = PluginApp.start();
		ViewGroup right = (ViewGroup) page.activity.findViewById(R.id.header_right_layout);
		// The id is kept because every click on the button answers this same call.
		String refresh = page.call("AppManager", "addRefreshButton", null);
		assertEquals(1, right.getChildCount());
		right.getChildAt(0).performClick();
		assertTrue(page.awaitResult(refresh, 1000).ok);
		// A second click proves the callback is not used up by the first.
		right.getChildAt(0).performClick();
		assertTrue(page.awaitResult(refresh, 1000).ok);
		// Removing the button must leave the header's right layout empty.
		assertTrue(page.awaitResult(page.call("AppManager", "removeRefreshButton", null), 1000).ok);
		assertEquals(0, right.getChildCount());

		// The chooser's title must be dialogTitle, wrapping a send intent whose subject is title
		// and whose text is url.
		String share = page.call("AppManager", "share", new JSONObject("{'title': 'New menu', 'url': 'http://example.org/menu', 'dialogTitle': 'Tell a friend'}"));
		assertTrue(page.awaitResult(share, 1000).ok);
		Intent chooser = shadowOf(page.activity).getNextStartedActivity();
		assertEquals("Tell a friend", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("New menu", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("http://example.org/menu", send.getStringExtra(Intent.EXTRA_TEXT));
		// Without title and url, the share is refused with an error.
		WebPage.Result nothing = page.awaitResult(page.call("AppManager", "share", new JSONObject("{'dialogTitle': 'Tell a friend'}")), 1000);
		assertFalse(nothing.ok);
		assertEquals("Invalid share data", nothing.message);
	}

	@Test
	public void getPageResultAnswersAWebPagesRequest() throws Exception {
		WebPage page = PluginApp.start();
		// The first request is set aside; the one checked is the one that follows the page click.
		page.request();
		// Clicking page 1 must make the activity send a request whose pageId is "web".
		page.activity.onPageClicked(1);
		WebPage.Result request = page.request();
		assertEquals("web", request.json().getString("pageId"));
		// The answer echoes the request's requestId and carries an empty data object.
		JSONObject answer = new JSONObject().put("requestId", request.json().getInt("requestId")).put("data", new JSONObject());
		// getPageResult is expected to give no callback answer within 300 ms; its effect is to
		// show the web view container and hide the app content.
		assertNull(page.awaitResult(page.call("AppManager", "getPageResult", answer), 300));
		assertEquals(View.VISIBLE, page.activity.findViewById(R.id.webview_container).getVisibility());
		assertEquals(View.GONE, page.activity.findViewById(R.id.app_content).getVisibility());
	}
}
