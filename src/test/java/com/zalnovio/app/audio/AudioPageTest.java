/*
 * Robolectric tests for the audio page: album grid, track list, track details and the playback
 * panel, all backed by one real AudioService instance. setUp registers fake media for three URLs
 * with ShadowMediaPlayer, two playable and one that fails with an IOException. It also makes
 * bindService hand out the service's LocalBinder, so the activity and the test share one service
 * and the test reads playback state straight from mBinder. Each test starts the app with WebPage
 * and answers its content requests from /audio/audio.json. It then drives the UI with clicks and
 * touches. idleFor advances the looper's virtual clock, so preparation delays, the position ticker
 * and the panel's idle timeout run without real waiting.
 */
package com.zalnovio.app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.R;
import com.zalnovio.app.WebPage;
import com.zalnovio.app.pages.audio.AudioPlayer;
import com.zalnovio.app.pages.audio.AudioService;

import java.io.IOException;
import java.time.Duration;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/** The audio page: albums, track list, track details and the audio panel over AudioService. */
@RunWith(RobolectricTestRunner.class)
public class AudioPageTest {

	/**
	 * Parsed afresh in setUp, so edits such as single() removing an album stay within one test.
	 */
	private JSONObject mFile;
	private Application mApp;
	/**
	 * The binder the activity gets when it binds AudioService; assertions read state, track name
	 * and position through it.
	 */
	private AudioService.LocalBinder mBinder;

	@Before
	public void setUp() throws Exception {
		mFile = new JSONObject(new Scanner(getClass().getResourceAsStream("/audio/audio.json"), "UTF-8")
				.useDelimiter("\\A").next());
		// In MediaInfo(180000, 500), 180000 is the duration in ms and 500 the preparation delay in
		// ms. The 600 ms idles below let preparation finish. The seek bar's maximum of 180 is this
		// duration in seconds.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://example.org/low.mp3"),
				new MediaInfo(180000, 500));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://example.org/fog.mp3"),
				new MediaInfo(200000, 500));
		// Setting this URL as the data source throws, which drives the MEDIA_ERROR path.
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://example.org/lost.mp3"),
				new IOException("unreachable"));
		mApp = RuntimeEnvironment.getApplication();
		// create() runs onCreate. onBind is called directly to get the binder that bindService
		// will return.
		AudioService service = Robolectric.buildService(AudioService.class).create().get();
		mBinder = (AudioService.LocalBinder) service.onBind(new Intent(mApp, AudioService.class));
		// From here on, every bindService for AudioService connects to this one binder, including
		// from a second activity in the same test.
		shadowOf(mApp).setComponentNameAndServiceForBindService(
				new ComponentName(mApp, AudioService.class), mBinder);
	}

	@Test
	public void albumsShowInGridAndOpenTrackList() throws Exception {
		WebPage page = start(mFile.getJSONObject("app"), null);
		WebPage.Result albums = page.request();
		GridView grid = (GridView) page.activity.findViewById(R.id.audio_page_albums_container);
		// Two cells exist before the albums request is answered; the answer then fills in their
		// titles.
		assertEquals(2, grid.getAdapter().getCount());
		page.answer(albums, mFile.getJSONObject("albums"));
		// Without a layout pass the GridView has no child views, and getChildAt would return null.
		layout(page);
		assertEquals("Harbour Nights", text(grid.getChildAt(0), R.id.audio_page_album_title));
		assertEquals("Sea Shanties", text(grid.getChildAt(1), R.id.audio_page_album_title));

		// Tapping the first album asks for the music page's tracks with tabIndex 0.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		WebPage.Result tracks = page.request();
		assertEquals("music", tracks.json().getString("pageId"));
		assertEquals(0, tracks.json().getInt("tabIndex"));
		page.answer(tracks, mFile.getJSONObject("tracks"));
		assertEquals("Harbour Nights", text(page.activity, R.id.audio_page_list_header_title));
		assertEquals("The Dockers", text(page.activity, R.id.audio_page_list_header_author));
		LinearLayout rows = (LinearLayout) page.activity.findViewById(R.id.audio_page_list);
		assertEquals(3, rows.getChildCount());
		assertEquals("Foghorn", text(rows.getChildAt(1), R.id.audio_page_list_item_track_name));
		// The first track has no buy button. The second shows one labelled Buy, and clicking it
		// starts an ACTION_VIEW intent for its link.
		assertEquals(View.GONE, rows.getChildAt(0).findViewById(R.id.audio_page_list_item_buy_button)
				.getVisibility());
		TextView buy = (TextView) rows.getChildAt(1).findViewById(R.id.audio_page_list_item_buy_button);
		assertEquals("Buy", buy.getText().toString());
		buy.performClick();
		Intent opened = shadowOf(page.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("http://example.org/buy/fog", opened.getDataString());
	}

	@Test
	public void albumsAnsweredAfterTheGridIsBackShowThere() throws Exception {
		WebPage page = start(mFile.getJSONObject("app"), null);
		WebPage.Result albums = page.request();
		((GridView) page.activity.findViewById(R.id.audio_page_albums_container)).performItemClick(null, 0, 0);
		// The album is opened and left with back before the albums request is answered. The late
		// answer must still fill the grid that back brings up.
		page.idle();
		page.activity.onBackPressed();
		page.idle();
		page.answer(albums, mFile.getJSONObject("albums"));
		layout(page);
		GridView grid = (GridView) page.activity.findViewById(R.id.audio_page_albums_container);
		assertEquals("Harbour Nights", text(grid.getChildAt(0), R.id.audio_page_album_title));
	}

	@Test
	public void singleAlbumGoesStraightToTrackList() throws Exception {
		WebPage page = openSingleAlbum();
		// With one album the grid is never built. openSingleAlbum has already answered the tracks
		// request.
		assertNull(page.activity.findViewById(R.id.audio_page_albums_container));
		assertEquals(3, ((LinearLayout) page.activity.findViewById(R.id.audio_page_list)).getChildCount());
	}

	@Test
	public void tappedTrackPlaysWithDetailsAndPanel() throws Exception {
		WebPage page = openSingleAlbum();
		tapTrack(page, 0);
		assertEquals("Track 01", text(page.activity, R.id.audio_page_details_page_track_index));
		assertEquals("Low Tide", text(page.activity, R.id.audio_page_details_page_track_title));
		assertEquals("Details", text(page.activity, R.id.audio_page_details_page_track_details_title));
		assertEquals("Recorded on the pier.", text(page.activity, R.id.audio_page_details_page_track_details_text));
		assertEquals("Writers", text(page.activity, R.id.audio_page_details_page_track_writers_title));
		assertEquals("J. Smith", text(page.activity, R.id.audio_page_details_page_track_writers_text));
		assertEquals(View.VISIBLE, page.activity.findViewById(R.id.music_info).getVisibility());
		assertEquals("Low Tide", text(page.activity, R.id.track_name));
		// Right after the tap the player is still inside its 500 ms preparation, so the loading
		// indicator shows.
		assertEquals(View.VISIBLE, page.activity.findViewById(R.id.loading_progress).getVisibility());

		// 600 ms of virtual time passes the preparation delay, so playback starts and the playing
		// animation runs.
		idleFor(page, 600);
		assertEquals(AudioPlayer.MEDIA_RUNNING, mBinder.getState());
		View playing = page.activity.findViewById(R.id.playing_image);
		assertEquals(View.VISIBLE, playing.getVisibility());
		assertTrue(((AnimationDrawable) playing.getBackground()).isRunning());
		// Three more virtual seconds move the position display to 00:03.
		idleFor(page, 3000);
		assertEquals("00:03", text(page.activity, R.id.track_position));
	}

	@Test
	public void panelControlsActOnService() throws Exception {
		WebPage page = openSingleAlbum();
		tapTrack(page, 0);
		idleFor(page, 600);
		View play = page.activity.findViewById(R.id.action_play);
		// The play button toggles: the first click pauses and stops the animation, the second
		// resumes.
		play.performClick();
		assertEquals(AudioPlayer.MEDIA_PAUSED, mBinder.getState());
		assertFalse(((AnimationDrawable) page.activity.findViewById(R.id.playing_image).getBackground())
				.isRunning());
		play.performClick();
		assertEquals(AudioPlayer.MEDIA_RUNNING, mBinder.getState());

		// Forward moves to the album's next track. Back returns to Low Tide, which must prepare
		// again before it runs, hence the 600 ms idle.
		page.activity.findViewById(R.id.action_forward).performClick();
		page.idle();
		assertEquals("Foghorn", text(page.activity, R.id.track_name));
		page.activity.findViewById(R.id.action_back).performClick();
		idleFor(page, 600);
		assertEquals("Low Tide", mBinder.getCurrentTrackName());
		assertEquals(AudioPlayer.MEDIA_RUNNING, mBinder.getState());

		// The user drags the seek bar to its middle: the service seeks there.
		layout(page);
		// layout gave the bar a real width, so a touch at its centre maps to a value. The maximum
		// is the 180 s duration in seconds.
		SeekBar seek = (SeekBar) page.activity.findViewById(R.id.action_seek);
		assertEquals(180, seek.getMax());
		touch(seek, MotionEvent.ACTION_DOWN);
		touch(seek, MotionEvent.ACTION_UP);
		page.idle();
		// A touch at the centre of a 0 to 180 range lands near 90; the check accepts a loose
		// window around it.
		assertTrue(seek.getProgress() > 60 && seek.getProgress() < 120);
		// The service position in ms divided by 1000 equals the bar's progress in seconds, which
		// shows the drag reached the service as a seek.
		assertEquals(seek.getProgress(), mBinder.getCurrentTrackPosition() / 1000);
	}

	@Test
	public void forwardStaysInThePlayingAlbumWhileAnotherIsOpened() throws Exception {
		WebPage page = start(mFile.getJSONObject("app"), null);
		page.answer(page.request(), mFile.getJSONObject("albums"));
		GridView grid = (GridView) page.activity.findViewById(R.id.audio_page_albums_container);
		grid.performItemClick(null, 0, 0);
		page.answer(page.request(), mFile.getJSONObject("tracks"));
		tapTrack(page, 0);
		// Two backs leave the details page and the track list and return to the album grid, while
		// the first album keeps playing.
		page.activity.onBackPressed();
		page.activity.onBackPressed();
		page.idle();
		grid = (GridView) page.activity.findViewById(R.id.audio_page_albums_container);
		grid.performItemClick(null, 1, 1);
		// The click on the second album may be preceded by requests for another tab, so requests
		// are read until one has tabIndex 1.
		WebPage.Result shanties = page.request();
		while (shanties.json().getInt("tabIndex") != 1) {
			shanties = page.request();
		}
		page.answer(shanties, mFile.getJSONObject("shanties"));
		assertEquals("Haul Away", text(((LinearLayout) page.activity.findViewById(R.id.audio_page_list)).getChildAt(0),
				R.id.audio_page_list_item_track_name));

		// Forward follows the playing album, not the one on screen: Foghorn comes after Low Tide.
		page.activity.findViewById(R.id.action_forward).performClick();
		assertEquals("Foghorn", mBinder.getCurrentTrackName());
		// Tapping a track in the open album makes it the playing album, so forward now moves
		// within that album.
		tapTrack(page, 0);
		page.activity.findViewById(R.id.action_forward).performClick();
		assertEquals("Leave Her", mBinder.getCurrentTrackName());
	}

	@Test
	public void failedTrackShowsErrorAndIdlePanelCloses() throws Exception {
		WebPage page = openSingleAlbum();
		// The third track fails, leaving the service in MEDIA_ERROR while its details still show.
		tapTrack(page, 2);
		assertEquals("Track 03", text(page.activity, R.id.audio_page_details_page_track_index));
		assertEquals(AudioPlayer.MEDIA_ERROR, mBinder.getState());
		assertEquals(View.VISIBLE, page.activity.findViewById(R.id.music_info).getVisibility());
		assertEquals(View.VISIBLE, page.activity.findViewById(R.id.error_image).getVisibility());
		assertEquals("error loading audio track", text(page.activity, R.id.track_name));
		// After ten idle seconds with the error showing, the panel hides both its info and its
		// controls.
		idleFor(page, 10000);
		assertEquals(View.GONE, page.activity.findViewById(R.id.music_info).getVisibility());
		assertEquals(View.GONE, page.activity.findViewById(R.id.music_control).getVisibility());
	}

	@Test
	public void destroyUnbindsAndTheTracksNotificationRelaunchesWithPanel() throws Exception {
		WebPage first = openSingleAlbum();
		tapTrack(first, 0);
		idleFor(first, 600);
		// Destroying the activity unbinds it: no bound connection remains and two unbind records
		// exist. The service keeps playing all the same.
		first.controller.pause().stop().destroy();
		assertTrue(shadowOf(mApp).getBoundServiceConnections().isEmpty());
		assertEquals(2, shadowOf(mApp).getUnboundServiceConnections().size());
		assertEquals(AudioPlayer.MEDIA_RUNNING, mBinder.getState());

		// The playing track's notification brings the app back with its panel shown at launch.
		NotificationManager notifications = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
		// The ongoing notification's content intent is replayed as the second activity's launch
		// intent, as a tap on the notification would do.
		Notification playing = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("Low Tide", shadowOf(playing).getContentText());
		assertTrue(shadowOf(playing).isOngoing());
		WebPage second = start(single(), shadowOf(playing.contentIntent).getSavedIntent());
		assertEquals(View.VISIBLE, second.activity.findViewById(R.id.music_info).getVisibility());
		assertEquals("Low Tide", text(second.activity, R.id.track_name));
		second.activity.findViewById(R.id.action_play).performClick();
		assertEquals(AudioPlayer.MEDIA_PAUSED, mBinder.getState());

		// The notification goes when the track has played to its end.
		second.activity.findViewById(R.id.action_play).performClick();
		// Enough virtual time for the rest of the 180 s track, which ends playback and removes the
		// notification.
		idleFor(second, 180000);
		assertEquals(AudioPlayer.MEDIA_STOPPED, mBinder.getState());
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
		// Nor does the first, closed panel keep its position ticker going.
		idleFor(second, 20000);
		// Duration.ZERO here means the main looper has no task scheduled, so no position update is
		// still reposting itself.
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
	}

	@Test
	public void lateAnswerForAlbumAfterTrackTapIsTaken() throws Exception {
		WebPage page = start(mFile.getJSONObject("app"), null);
		page.answer(page.request(), mFile.getJSONObject("albums"));
		((GridView) page.activity.findViewById(R.id.audio_page_albums_container)).performItemClick(null, 1, 1);
		// The tap and the track list each ask for the album's tracks; the second answer comes late.
		page.answer(page.request(), mFile.getJSONObject("tracks"));
		// The second tracks request is held back while a track is tapped.
		WebPage.Result second = page.request();
		tapTrack(page, 0);
		// A zero timeout makes awaitResult check exactly once. The test expects no result queued
		// on the late getItemsResult call's callback.
		assertNull(page.awaitResult(page.answer(second, mFile.getJSONObject("tracks")), 0));
	}

	// --- the page's part and the user's hands ---

	private JSONObject single() throws Exception {
		// getJSONObject returns the object inside mFile, so removing item 1 of the first page's
		// items changes mFile itself and leaves a single album.
		JSONObject app = mFile.getJSONObject("app");
		app.getJSONArray("pages").getJSONObject(0).getJSONObject("meta").getJSONArray("items").remove(1);
		return app;
	}

	/**
	 * With an intent, the activity is launched with it, as from the notification; with null, the
	 * default launch is used.
	 */
	private WebPage start(JSONObject app, Intent intent) {
		WebPage page = intent == null ? new WebPage()
				: new WebPage(Robolectric.buildActivity(ConduitFragAct.class, intent));
		page.call("AppManager", "createApp", app);
		return page;
	}

	private WebPage openSingleAlbum() throws Exception {
		WebPage page = start(single(), null);
		// With a single album the first request is already for its tracks, so it is answered with
		// the tracks data.
		page.answer(page.request(), mFile.getJSONObject("tracks"));
		return page;
	}

	/**
	 * Clicks the track row at index and idles, so the details page and the panel update before the
	 * caller asserts.
	 */
	private void tapTrack(WebPage page, int index) {
		((LinearLayout) page.activity.findViewById(R.id.audio_page_list)).getChildAt(index).performClick();
		page.idle();
	}

	/**
	 * Advances the main looper's virtual clock by ms, running every task due in that span, then
	 * collects the messages queued for the page.
	 */
	private static void idleFor(WebPage page, long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		page.idle();
	}

	/**
	 * Measures and lays out the window at 480x800 without idling first, unlike WebPage.show.
	 */
	private static void layout(WebPage page) {
		View root = page.activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
	}

	/**
	 * A single event at the view's centre; it needs a prior layout, or width and height are zero
	 * and the touch lands at the corner.
	 */
	private static void touch(View view, int action) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, view.getWidth() / 2f, view.getHeight() / 2f, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/**
	 * Takes either a view or the activity and looks the id up in that subtree or in the activity's
	 * window.
	 */
	private static String text(Object parent, int id) {
		View view = parent instanceof View ? ((View) parent).findViewById(id)
				: ((ConduitFragAct) parent).findViewById(id);
		return ((TextView) view).getText().toString();
	}
}
