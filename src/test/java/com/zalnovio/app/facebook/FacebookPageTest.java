/*
 * Drives the Facebook page end to end through WebPage. Each test clears FacebookRequest's static
 * instance, loads facebook/app.json and starts the app. It answers the first page request twice,
 * first with the page header and then with the feed. It lays the list out tall enough that rows
 * can be fetched by list position. The tests then tap likes, comments, photos and posts, answer
 * the details request with comments, and wait for the toast that ends each Graph call. Every test
 * runs in UTC, and the previous default zone is put back afterwards.
 */
package com.zalnovio.app.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.util.AQUtility;
import com.zalnovio.app.R;
import com.zalnovio.app.WebPage;
import com.zalnovio.app.pages.facebook.FacebookRequest;
import com.zalnovio.app.pages.facebook.FacebookRequest.RequestEntry;
import com.facebook.android.AsyncFacebookRunner.RequestListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Scanner;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The Facebook page driven as the web page and a user would: feed, like, comment, details, media.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookPageTest {

	/**
	 * The default zone from before setUp, restored in tearDown so UTC does not leak into later
	 * tests.
	 */
	private TimeZone mZone;
	private JSONObject mFile;
	private WebPage mPage;

	@Before
	public void setUp() throws Exception {
		mZone = TimeZone.getDefault();
		// Pinning UTC makes post times render as fixed strings, such as the one checked in the
		// feed test.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		// Cleared before anything starts, so a session kept by an earlier test cannot reach this
		// one.
		newRun();
		InputStream in = getClass().getResourceAsStream("/facebook/app.json");
		mFile = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(mZone);
	}

	/**
	 * FacebookRequest keeps the session of the first ConnectPlugin it met, for the life of the
	 * process; each test (and a restart within one) is a new run of the app.
	 */
	private static void newRun() throws Exception {
		// The field is static, so set takes null as its target and writes null as its value.
		Field instance = FacebookRequest.class.getDeclaredField("sInstance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/** Starts the app on the Facebook page and answers its feed with the header, then the posts. */
	private void openFeed(JSONObject feed) throws Exception {
		// An existing page is reused, so a test that made its own WebPage first, for example to
		// fill a cache, keeps that activity.
		if (mPage == null) {
			mPage = new WebPage();
		}
		// The init result must come back ok within a wait of 1000, or the test fails before the
		// app is created.
		String id = mPage.call("ConnectPlugin", "init", "app-123");
		assertTrue(mPage.awaitResult(id, 1000).ok);
		mPage.call("AppManager", "createApp", mFile.getJSONObject("app"));
		// The first request must select page "fb" with actionType 0, and the same request object
		// receives both answers.
		WebPage.Result request = mPage.request();
		assertEquals(0, request.json().getInt("actionType"));
		assertEquals("fb", request.json().getString("pageId"));
		mPage.answer(request, mFile.getJSONObject("header"));
		mPage.answer(request, feed);
		mPage.idle();
	}

	private ListView list() {
		View root = mPage.activity.findViewById(R.id.application).getRootView();
		// A height of 4000 is far taller than a screen, so every fixture row is laid out as a
		// child and row() can reach it.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 4000);
		return (ListView) mPage.activity.findViewById(R.id.app_content).findViewById(android.R.id.list);
	}

	/** The row shown at a list position (0 is the pull-to-refresh row). */
	private View row(int position) {
		ListView list = list();
		// Children are numbered from the first visible position, so the list position is shifted;
		// a position that is not laid out gives null.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** Post n of the feed: two rows (pull-to-refresh, page header) come before the posts. */
	private View post(int n) {
		// For example, post(0) is list position 2 and post(1) is position 3.
		return row(n + 2);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private void waitForToast(final String text) {
		mPage.waitFor(new WebPage.Condition() {
			@Override
			public boolean holds() {
				// Only the latest toast is compared; a matching toast followed by another one does
				// not count.
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
		// Cleared so that the next wait cannot match the toast just seen.
		ShadowToast.reset();
	}

	private String savedToken() {
		return PreferenceManager.getDefaultSharedPreferences(mPage.activity).getString("access_token", null);
	}

	/** Taps post n and answers the page's request for its comments. */
	private void openDetails(int n, JSONObject comments) throws Exception {
		ListView list = list();
		// The click passes the post's view, its list position n + 2 and that position's item id,
		// as a tap on the row would.
		list.performItemClick(post(n), n + 2, list.getItemIdAtPosition(n + 2));
		mPage.idle();
		WebPage.Result request = mPage.request();
		// Opening details sends actionType 14, whose subListData.postId must equal the tapped
		// post's id in the fixture feed.
		assertEquals(14, request.json().getInt("actionType"));
		assertEquals(mFile.getJSONObject("feed").getJSONArray("models").getJSONObject(n).getString("id"),
				request.json().getJSONObject("subListData").getString("postId"));
		// An answer the app takes gets no error back.
		assertNull(mPage.awaitResult(mPage.answer(request, comments), 100));
		mPage.idle();
	}

	@Test
	public void feedShowsThePageHeaderAndItsPosts() throws Exception {
		openFeed(mFile.getJSONObject("feed"));

		View header = row(1);
		assertEquals("Harbour Cafe", text(header, R.id.facebook_list_header_title));
		assertEquals("Restaurant", text(header, R.id.facebook_list_header_catagory));
		assertEquals("12,345", text(header, R.id.facebook_list_header_likes_count));
		assertEquals("people like this", text(header, R.id.facebook_list_header_likes_count_text));

		View post = post(0);
		assertEquals("Harbour Cafe", text(post, R.id.facebook_list_item_from_name));
		assertEquals("Winter menu is here", text(post, R.id.facebook_list_item_message));
		assertEquals("Winter menu", text(post, R.id.facebook_list_item_name));
		assertEquals("3", text(post, R.id.facebook_list_item_likes_count));
		assertEquals("2", text(post, R.id.facebook_list_item_comment_count));
		// The hour shown depends on the default zone, which setUp fixes to UTC.
		assertEquals("6/12/2025 05:46:40", text(post, R.id.facebook_list_item_time));
		assertEquals("Like", text(post, R.id.facebook_list_item_like_text));
		assertEquals("Comment", text(post, R.id.facebook_list_item_comment_text));
		// The second post has no name: its row is gone.
		assertEquals(View.GONE, post(1).findViewById(R.id.facebook_list_item_name).getVisibility());
	}

	@Test
	public void likeSignsInThenLikesAndUnlikesAPost() throws Exception {
		openFeed(mFile.getJSONObject("feed"));
		// No token is saved yet, so the first like has to sign in and store one.
		assertNull(savedToken());

		post(0).findViewById(R.id.facebook_list_item_like_text).performClick();
		waitForToast("like posted");
		// A like moves the count from 3 to 4 and flips the button to Unlike; the unlike below
		// restores both.
		assertEquals("4", text(post(0), R.id.facebook_list_item_likes_count));
		assertEquals("Unlike", text(post(0), R.id.facebook_list_item_like_text));
		String token = savedToken();
		assertNotNull(token);

		post(0).findViewById(R.id.facebook_list_item_like_text).performClick();
		waitForToast("unlike posted");
		assertEquals("3", text(post(0), R.id.facebook_list_item_likes_count));
		assertEquals("Like", text(post(0), R.id.facebook_list_item_like_text));

		// Next run: init restores the saved session, so liking needs no new sign-in.
		newRun();
		mPage.call("ConnectPlugin", "init", "app-123");
		post(0).findViewById(R.id.facebook_list_item_like_text).performClick();
		waitForToast("like posted");
		assertEquals(token, savedToken());
	}

	@Test
	public void commentIsPostedOnOkAndNotOnCancelOrWhenBlank() throws Exception {
		openFeed(mFile.getJSONObject("feed"));

		comment(post(0).findViewById(R.id.facebook_list_item_comment_text), "See you there");
		waitForToast("comment posted");
		// The count goes from 2 to 3 after the posted comment and stays 3 for the blank and
		// cancelled attempts that follow.
		assertEquals("3", text(post(0), R.id.facebook_list_item_comment_count));

		// A message of only spaces ends in an error toast instead of a post.
		comment(post(0).findViewById(R.id.facebook_list_item_comment_text), "  ");
		waitForToast("error during post");
		assertEquals("3", text(post(0), R.id.facebook_list_item_comment_count));

		post(0).findViewById(R.id.facebook_list_item_comment_text).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		find(dialog.getWindow().getDecorView(), EditText.class).setText("Never mind");
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// A cancel gives nothing to wait for, so the test sleeps and then drains the looper before
		// checking that no toast appeared.
		Thread.sleep(300);
		mPage.idle();
		assertNull(ShadowToast.getTextOfLatestToast());
		assertEquals("3", text(post(0), R.id.facebook_list_item_comment_count));
	}

	@Test
	public void detailsShowThePostAndItsCommentsAndLikeAComment() throws Exception {
		openFeed(mFile.getJSONObject("feed"));
		openDetails(0, mFile.getJSONObject("comments"));

		View header = row(1);
		assertEquals("Winter menu is here", text(header, R.id.facebook_list_comments_header_message));
		assertEquals("Harbour Cafe", text(header, R.id.facebook_list_comments_header_from_name));
		assertEquals("2 comments", text(header, R.id.facebook_list_comments_header_comments_count));
		// The header count reads "3 people like this", then "You and others: 4" after the user's
		// like, and returns to the first text after the unlike.
		assertEquals("3 people like this", text(header, R.id.facebook_page_comments_list_header_like_count));
		assertEquals("Share", text(header, R.id.share_button_text));
		// Rows in details: 0 is pull-to-refresh, 1 is the post header, 2 and later are comments in
		// fixture order.
		assertEquals("Dana", text(row(2), R.id.facebook_page_comments_list_from_name));
		assertEquals("Open on Sunday?", text(row(3), R.id.facebook_page_comments_list_message));

		row(3).findViewById(R.id.facebook_page_comments_list_like_text).performClick();
		waitForToast("like posted");
		assertEquals("Unlike", text(row(3), R.id.facebook_page_comments_list_like_text));

		// The header post shows its new state after each like, comment and unlike.
		row(1).findViewById(R.id.facebook_list_comments_header_like_button_container).performClick();
		waitForToast("like posted");
		assertEquals("Unlike", text(row(1), R.id.facebook_list_comments_header_like_button_text));
		assertEquals("You and others: 4", text(row(1), R.id.facebook_page_comments_list_header_like_count));
		comment(row(1).findViewById(R.id.facebook_list_comments_header_comment_button_text), "Great");
		waitForToast("comment posted");
		assertEquals("3 comments", text(row(1), R.id.facebook_list_comments_header_comments_count));
		row(1).findViewById(R.id.facebook_list_comments_header_like_button_container).performClick();
		waitForToast("unlike posted");
		assertEquals("Like", text(row(1), R.id.facebook_list_comments_header_like_button_text));
		assertEquals("3 people like this", text(row(1), R.id.facebook_page_comments_list_header_like_count));
	}

	@Test
	public void aRecycledRowActsOnlyOnTheEntryItShows() throws Exception {
		JSONObject feed = mFile.getJSONObject("feed");
		// Post 1 is made neither likeable nor commentable, so binding it into a row should make
		// both buttons do nothing.
		feed.getJSONArray("models").getJSONObject(1).put("likeable", false).put("commentable", false);
		openFeed(feed);
		ListView list = list();
		View row = post(0);
		// Binding list position 3 (post 1) into post 0's view copies what recycling does; the taps
		// that follow must act on post 1 and so produce no toast and no dialog.
		list.getAdapter().getView(3, row, list);
		row.findViewById(R.id.facebook_list_item_like_text).performClick();
		row.findViewById(R.id.facebook_list_item_comment_text).performClick();
		Thread.sleep(300);
		mPage.idle();
		assertNull(ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		JSONObject comments = mFile.getJSONObject("comments");
		// The first comment loses its id, which puts an id-less comment at row 2, ahead of the
		// comment liked at row 3.
		comments.getJSONArray("models").getJSONObject(0).remove("id");
		openDetails(0, comments);
		// A comment without an id comes before the one liked.
		row(3).findViewById(R.id.facebook_page_comments_list_like_text).performClick();
		waitForToast("like posted");
		row = row(3);
		// Row 3's view is rebound to position 2, the comment with no id, and tapping like there
		// must post nothing.
		list().getAdapter().getView(2, row, list());
		row.findViewById(R.id.facebook_page_comments_list_like_text).performClick();
		Thread.sleep(300);
		mPage.idle();
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anErrorBodyIsNotTakenAsPostedAndALeftPageShowsNothing() throws Exception {
		// A body shaped like a Graph error, which must be treated as a failure even though
		// onComplete is the callback that receives it.
		String error = "{\"error\": {\"message\": \"(#200) Permissions error\"}}";
		openFeed(mFile.getJSONObject("feed"));
		// The content fragment is itself the RequestListener, so the test calls it directly, as
		// the request runner would.
		RequestListener feedList = listener();
		feedList.onComplete(error, new RequestEntry("10_1", 0));
		// The error leaves the post unliked at 3 and only shows "unable to post".
		waitForToast("unable to post");
		assertEquals("3", text(post(0), R.id.facebook_list_item_likes_count));
		assertEquals("Like", text(post(0), R.id.facebook_list_item_like_text));

		openDetails(0, mFile.getJSONObject("comments"));
		RequestListener details = listener();
		details.onComplete(error, new RequestEntry("10_1_2", 0));
		waitForToast("unable to post");
		assertEquals("Like", text(row(3), R.id.facebook_page_comments_list_like_text));

		// The user leaves before the answer comes.
		mPage.controller.pause().stop().destroy();
		feedList.onComplete("true", new RequestEntry("10_1", 0));
		details.onComplete("true", new RequestEntry("10_1_2", 0));
		details.onComplete(error, new RequestEntry("10_1_2", 0));
	}

	private RequestListener listener() {
		return (RequestListener) mPage.activity.getSupportFragmentManager().findFragmentById(R.id.app_content);
	}

	@Test
	public void detailsOfAPostWithoutCommentsStillShowThePost() throws Exception {
		openFeed(mFile.getJSONObject("feed"));
		// A post without comments is answered with no models array.
		openDetails(1, new JSONObject("{\"isEOF\": true}"));

		assertEquals(View.VISIBLE, list().getVisibility());
		assertEquals("Our kitchen at work", text(row(1), R.id.facebook_list_comments_header_message));
	}

	@Test
	public void aLikeTheGraphRefusesShowsAnError() throws Exception {
		// An empty post id makes the Graph path "//likes", which the Graph refuses.
		JSONObject feed = mFile.getJSONObject("feed");
		// The post id is blanked before the feed is answered, so the like request goes out with
		// it.
		feed.getJSONArray("models").getJSONObject(0).put("id", "");
		openFeed(feed);

		post(0).findViewById(R.id.facebook_list_item_like_text).performClick();
		waitForToast("error during post");
		assertEquals("3", text(post(0), R.id.facebook_list_item_likes_count));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void pictureOpensTheGalleryAndAVideoOpensTheViewerWithAPlayMark() throws Exception {
		mPage = new WebPage();
		// The video's picture is served from AQuery's file cache: a plain white square.
		File cache = AQUtility.getCacheFile(AQUtility.getCacheDir(mPage.activity), "http://example.org/video.png");
		cache.getParentFile().mkdirs();
		Bitmap white = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
		white.eraseColor(Color.WHITE);
		FileOutputStream out = new FileOutputStream(cache);
		white.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		openFeed(mFile.getJSONObject("feed"));

		post(0).findViewById(R.id.facebook_list_item_photo).performClick();
		Intent gallery = shadowOf(mPage.activity).getNextStartedActivity();
		assertEquals("com.zalnovio.app.gallery.PhotoGalleryActivity", gallery.getComponent().getClassName());
		assertEquals("http://example.org/menu.png", gallery.getStringArrayExtra("ImageUrls")[0]);
		assertEquals("Winter menu is here", gallery.getStringArrayExtra("Titles")[0]);
		assertEquals("Winter menu", gallery.getStringArrayExtra("ShareInfoTitles")[0]);
		assertEquals("Our menu", gallery.getStringArrayExtra("ShareInfoSubjects")[0]);
		assertEquals("Soups and stews", gallery.getStringArrayExtra("ShareInfoTexts")[0]);

		final ImageView picture = (ImageView) post(1).findViewById(R.id.facebook_list_item_photo);
		picture.performClick();
		Intent video = shadowOf(mPage.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, video.getAction());
		assertEquals("http://example.org/kitchen.mp4", video.getDataString());
		mPage.waitFor(new WebPage.Condition() {
			@Override
			public boolean holds() {
				return picture.getDrawable() instanceof BitmapDrawable;
			}
		});
		Bitmap shown = ((BitmapDrawable) picture.getDrawable()).getBitmap();
		// A centre pixel that is not white shows a play mark drawn over the middle; the white
		// corner shows the picture underneath is the cached square.
		assertTrue(shown.getPixel(60, 60) != Color.WHITE);
		assertEquals(Color.WHITE, shown.getPixel(2, 2));
	}

	/** Taps a comment button, writes message in the dialog and posts it. */
	private static void comment(View button, String message) {
		button.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// find takes the first EditText in the dialog's view tree, depth first.
		find(dialog.getWindow().getDecorView(), EditText.class).setText(message);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/**
	 * Depth-first search in pre-order that returns the view itself if it matches, otherwise the
	 * first match among its children in order, or null when the subtree has none.
	 */
	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
