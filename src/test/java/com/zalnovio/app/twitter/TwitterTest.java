/*
 * Drives the Twitter page under Robolectric as the web page would. setUp creates the app and
 * answers the page's first request with the "user" feed; each test then taps views and answers
 * later requests with other feeds from twitter/app.json. Requests from the native side are read
 * with mPage.request and answered with mPage.answer, whose returned callback id names the list
 * that asked. mPage.show has to follow before views are read. The tests cover headers and rows,
 * switching tabs, tweet details, and links that either drill down to another list or ask the page
 * to open a new one, with back unwinding each level.
 */
package com.zalnovio.app.twitter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnovio.app.R;
import com.zalnovio.app.WebPage;

import java.util.Scanner;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The Twitter page: user and query feeds, tweet details and links, driven as the page would. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TwitterTest {

	/**
	 * The whole resource: "app" plus the feeds "user", "query" and "barista" that answer requests.
	 */
	private JSONObject mFile;
	private WebPage mPage;
	/** The callback of the answer that fed the first tab. */
	private String mTab;

	@Before
	public void setUp() throws Exception {
		// The "\A" delimiter matches only at the start of input, so next returns the whole file as
		// one token.
		mFile = new JSONObject(new Scanner(getClass().getResourceAsStream("/twitter/app.json"), "UTF-8")
				.useDelimiter("\\A").next());
		mPage = new WebPage();
		mPage.call("AppManager", "createApp", mFile.getJSONObject("app"));
		WebPage.Result request = mPage.request();
		// The first request, made while the app is created, is for the page "tw".
		assertEquals("tw", request.json().getString("pageId"));
		mTab = mPage.answer(request, mFile.getJSONObject("user"));
		mPage.show();
	}

	@Test
	public void userFeedShowsHeaderAndTweetsAndQueryFeedShowsQuery() throws Exception {
		assertEquals("Harbour Cafe", text(R.id.twitter_list_header_screen_name));
		assertEquals("@harbourcafe", text(R.id.twitter_list_header_user_name));
		// Counts are shown with grouping separators, e.g. 12,345 tweets.
		assertEquals("12,345", text(R.id.twitter_list_header_tweets_number));
		assertEquals("Tweets", text(R.id.twitter_list_header_tweets_string));
		assertEquals("678", text(R.id.twitter_list_header_followers_number));
		assertEquals("Followers", text(R.id.twitter_list_header_followers_string));

		View row = row(0);
		assertEquals("Harbour Cafe", text(row, R.id.twitter_list_item_screen_name));
		assertEquals("Thanks @barista for the latte http://example.org/latte",
				text(row, R.id.twitter_list_item_description));
		assertEquals("2h", text(row, R.id.twitter_list_item_time));
		assertEquals("Retweeted by Sam", text(row, R.id.retweeter_name));
		// The retweeter line shows only on a retweeted tweet; the second row's is GONE.
		assertEquals(View.VISIBLE, row.findViewById(R.id.retweeter_name_container).getVisibility());
		assertEquals("Open till late", text(row(1), R.id.twitter_list_item_description));
		assertEquals(View.GONE, row(1).findViewById(R.id.retweeter_name_container).getVisibility());

		TextView follow = (TextView) mPage.activity.findViewById(R.id.twitter_list_header_user_follow_btn);
		assertEquals("Follow", follow.getText().toString());
		follow.performClick();
		Intent intent = shadowOf(mPage.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// The Follow button opens the user's profile link rather than sending a request.
		assertEquals("http://twitter.com/harbourcafe", intent.getDataString());

		ViewGroup tabs = (ViewGroup) mPage.activity.findViewById(R.id.page_tabs_container);
		tabs.getChildAt(1).performClick();
		WebPage.Result request = mPage.request();
		// Choosing tab 1 makes a request with actionType 0 and tabIndex 1, answered here with the
		// "query" feed.
		assertEquals(0, request.json().getInt("actionType"));
		assertEquals(1, request.json().getInt("tabIndex"));
		mPage.answer(request, mFile.getJSONObject("query"));
		mPage.show();
		assertEquals("#latte", text(R.id.twitter_list_header_query));
		assertEquals("Ann", text(row(0), R.id.twitter_list_item_screen_name));
		assertEquals("Best #latte in town", text(row(0), R.id.twitter_list_item_description));
	}

	@Test
	public void aFeedWithoutMetaDataStillShowsItsTweets() throws Exception {
		((ViewGroup) mPage.activity.findViewById(R.id.page_tabs_container)).getChildAt(1).performClick();
		JSONObject query = mFile.getJSONObject("query");
		// Without metaData the header has nothing to show, yet the rows must still be filled.
		query.remove("metaData");
		mPage.answer(mPage.request(), query);
		mPage.show();
		assertEquals("Best #latte in town", text(row(0), R.id.twitter_list_item_description));
	}

	@Test
	public void tweetShowsDetailsAndLinksOpenDrillDownOrNewPage() throws Exception {
		row(0).performClick();
		mPage.show();
		assertEquals("Thanks @barista for the latte http://example.org/latte",
				text(R.id.twitter_details_page_description));
		assertEquals("2h", text(R.id.twitter_details_page_time));
		assertEquals("@harbourcafe", text(R.id.twitter_list_header_user_name));
		// The details page shows the retweeter as "sam", where the row said "Retweeted by Sam".
		assertEquals("sam", text(R.id.twitter_details_retweeter_name));
		assertEquals("Share", text(R.id.share_button_text));
		mPage.activity.onBackPressed();
		mPage.show();

		tapLink(0, "@barista");
		WebPage.Result request = request("@barista");
		// A mention in the first tab's list asks on that tab's callback, so the answer feeds a
		// drill-down list.
		assertEquals(mTab, request.callbackId);
		mPage.answer(request, mFile.getJSONObject("barista"));
		mPage.show();
		assertEquals("@barista", text(R.id.twitter_list_header_user_name));
		assertEquals("Fresh #beans today", text(row(0), R.id.twitter_list_item_description));

		mPage.activity.onBackPressed();
		mPage.show();
		// Back leaves the drill-down and shows the tab's own list and rows again.
		assertEquals("@harbourcafe", text(R.id.twitter_list_header_user_name));
		assertEquals("Open till late", text(row(1), R.id.twitter_list_item_description));

		// Any other link: the page is asked to open it as a new page, on the tab's data.
		tapLink(0, "http://example.org/latte");
		// The link asks the page for a new page; the native view stays on the tab's list.
		assertEquals(mTab, request("http://example.org/latte").callbackId);
		assertEquals("@harbourcafe", text(R.id.twitter_list_header_user_name));
	}

	@Test
	public void drillDownListShowsItsOwnTweetsAndLinksAndBackUnwindsIt() throws Exception {
		tapLink(0, "@barista");
		// The drill-down list's callback id, kept to check links tapped inside it.
		String barista = mPage.answer(request("@barista"), mFile.getJSONObject("barista"));
		mPage.show();
		row(0).performClick();
		mPage.show();
		assertEquals("Fresh #beans today", text(R.id.twitter_details_page_description));
		// On a drill-down tweet's details the tweet count of the header is hidden.
		assertEquals(View.GONE, mPage.activity.findViewById(R.id.twitter_list_header_tweets_number).getVisibility());
		mPage.activity.onBackPressed();
		mPage.show();

		tapLink(0, "#beans");
		WebPage.Result request = request("#beans");
		// A link inside the drill-down list asks on that list's callback, not the tab's.
		assertEquals(barista, request.callbackId);
		mPage.answer(request, mFile.getJSONObject("query"));
		mPage.show();
		assertEquals("#latte", text(R.id.twitter_list_header_query));
		// Each back unwinds one level: first the query list, then the barista list.
		mPage.activity.onBackPressed();
		mPage.show();
		assertEquals("Fresh #beans today", text(row(0), R.id.twitter_list_item_description));
		mPage.activity.onBackPressed();
		mPage.show();
		assertEquals("@harbourcafe", text(R.id.twitter_list_header_user_name));
		assertEquals("Open till late", text(row(1), R.id.twitter_list_item_description));
	}

	/** The next request to open the link; others (a drill-down list shown again reloads) are left. */
	private WebPage.Result request(String link) throws Exception {
		WebPage.Result request;
		do {
			request = mPage.request();
			// Every request read here must be actionType 15; those for other links are consumed
			// and dropped.
			assertEquals(15, request.json().getInt("actionType"));
		} while (!link.equals(request.json().getJSONObject("newPageData").getString("link")));
		return request;
	}

	/** Taps the link in a tweet's text, as a finger would, through the window. */
	private void tapLink(int row, String link) {
		TextView view = (TextView) row(row).findViewById(R.id.twitter_list_item_description);
		// One past the link's start lands inside its first character, e.g. "@barista" in "Thanks
		// @barista …" starts at 7, so offset 8.
		int offset = view.getText().toString().indexOf(link) + 1;
		Layout layout = view.getLayout();
		int line = layout.getLineForOffset(offset);
		int[] at = new int[2];
		view.getLocationInWindow(at);
		// Window coordinates: the view's place in the window, plus padding, plus the character's
		// place in the text.
		float x = at[0] + view.getTotalPaddingLeft() + layout.getPrimaryHorizontal(offset);
		// Vertically, the middle of the line that holds the offset.
		float y = at[1] + view.getTotalPaddingTop() + (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f;
		long t = SystemClock.uptimeMillis();
		// DOWN then UP at the same point with the same down time make a single tap.
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			MotionEvent event = MotionEvent.obtain(t, t + 50, action, x, y, 0);
			// Sent through the decor view, so the window routes it to the TextView and its link,
			// as a real touch would.
			mPage.activity.getWindow().getDecorView().dispatchTouchEvent(event);
			event.recycle();
		}
		// Lets the request or drill-down the tap started settle before the caller reads views.
		mPage.show();
	}

	/** The row of tweet i: the list's first rows are the pull-to-refresh header and the feed's header. */
	private View row(int i) {
		// The list is looked up under app_content, the content of the page shown.
		ListView list = (ListView) mPage.activity.findViewById(R.id.app_content).findViewById(android.R.id.list);
		// Children are only the rows on screen, so the first visible position is subtracted: tweet
		// 1 with nothing scrolled is child 3.
		return list.getChildAt(2 + i - list.getFirstVisiblePosition());
	}

	private String text(int id) {
		// Looks the id up under app_content, the content of the page shown.
		return text(mPage.activity.findViewById(R.id.app_content), id);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}
}
