package com.zalnovio.app.pages.audio;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays a list of tracks, one at a time, for the clients bound to it; registered listeners are
 * told of each player state change. While a track plays, an ongoing notification opens the app
 * with its music panel.
 */
public class AudioService extends Service {

	private static final int NOTIF_ID = 1;

	public static class Track {
		public String name;
		public String url;
	}

	public interface AudioEventListener {
		void onAudioEvent();
	}

	private final LocalBinder mBinder = new LocalBinder();
	private final List<AudioEventListener> mListeners = new ArrayList<AudioEventListener>();
	private final AudioPlayer mPlayer = new AudioPlayer(new AudioEventListener() {
		@Override
		public void onAudioEvent() {
			// Refreshes the notification before clients hear of the change.
			updateNotification();
			for (AudioEventListener listener : mListeners) {
				listener.onAudioEvent();
			}
		}
	});
	private Track[] mTracks = new Track[0];
	/**
	 * The tracks of the track last played; they take mTracks' place when one of mTracks plays.
	 */
	private Track[] mPlayingTracks = mTracks;
	/**
	 * Index in mPlayingTracks of the track last played, -1 before any.
	 */
	private int mCurrentIndex = -1;
	/**
	 * Kept apart from mTracks, whose tracks may be replaced while this one plays.
	 */
	private Track mCurrentTrack;

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onDestroy() {
		// Stopping sets MEDIA_STOPPED, which cancels the notification and tells listeners.
		mPlayer.stop();
		super.onDestroy();
	}

	private void updateNotification() {
		NotificationManager notifMan = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		int state = mPlayer.getState();
		// The notification stays only while starting, running or paused. Stop, error and none
		// cancel it.
		if (state != AudioPlayer.MEDIA_STARTING && state != AudioPlayer.MEDIA_RUNNING
				&& state != AudioPlayer.MEDIA_PAUSED) {
			notifMan.cancel(NOTIF_ID);
			return;
		}
		Notification notif = new Notification();
		notif.when = System.currentTimeMillis();
		notif.icon = R.drawable.icon;
		// Ongoing, so the user can't dismiss it while a track is loaded.
		notif.flags |= Notification.FLAG_ONGOING_EVENT;

		Intent notifIntent = new Intent(this, ConduitFragAct.class);
		// Asks ConduitFragAct to show its music panel.
		notifIntent.putExtra("some", true);
		// Its own request code, so it isn't the push notification's PendingIntent without the extra.
		PendingIntent contentIntent = PendingIntent.getActivity(this, NOTIF_ID, notifIntent, 0);
		String appName = (String) getPackageManager().getApplicationLabel(getApplicationInfo());
		// mCurrentTrack is set here. The player only leaves the none, stopped and error states
		// through playAt or resume, and both have a current track.
		notif.setLatestEventInfo(this, appName, mCurrentTrack.name, contentIntent);
		notifMan.notify(NOTIF_ID, notif);
	}

	public class LocalBinder extends Binder {

		/**
		 * The tracks that play picks from. nextTrack and prevTrack move in them only once one of them
		 * is played.
		 */
		public boolean setTracks(Track[] tracks) {
			mTracks = tracks;
			return true;
		}

		/**
		 * Starts the track at index; false if there is none.
		 */
		public boolean play(int index) {
			return playAt(mTracks, index);
		}

		private boolean playAt(Track[] tracks, int index) {
			// An out-of-range index leaves the current track and the player as they were.
			if (index < 0 || index >= tracks.length) {
				return false;
			}
			// nextTrack and prevTrack now move in this list, even if setTracks changes mTracks
			// later.
			mPlayingTracks = tracks;
			mCurrentIndex = index;
			mCurrentTrack = tracks[index];
			mPlayer.start(mCurrentTrack.url);
			return true;
		}

		public void pause() {
			mPlayer.pause();
		}

		/**
		 * Continues a paused track; after a stop or an error, plays the current track again.
		 */
		public void resume() {
			if (mPlayer.getState() == AudioPlayer.MEDIA_PAUSED) {
				mPlayer.resume();
			} else if (mCurrentTrack != null) {
				mPlayer.start(mCurrentTrack.url);
			}
		}

		public void stop() {
			mPlayer.stop();
		}

		/**
		 * Does nothing at the last track.
		 */
		public void nextTrack() {
			// Before any play, mPlayingTracks is empty, so this does nothing.
			playAt(mPlayingTracks, mCurrentIndex + 1);
		}

		/**
		 * Does nothing at the first track.
		 */
		public void prevTrack() {
			playAt(mPlayingTracks, mCurrentIndex - 1);
		}

		/**
		 * One of AudioPlayer's MEDIA_ states.
		 */
		public int getState() {
			return mPlayer.getState();
		}

		/**
		 * Null before any track was played.
		 */
		public String getCurrentTrackName() {
			return mCurrentTrack == null ? null : mCurrentTrack.name;
		}

		/**
		 * In seconds; 0 unless running or paused.
		 */
		public int getCurrentTrackDuration() {
			// Whole seconds, truncated: 125900 ms gives 125.
			return mPlayer.getDuration() / 1000;
		}

		/**
		 * In ms; 0 unless running or paused.
		 */
		public int getCurrentTrackPosition() {
			return mPlayer.getPosition();
		}

		public void setCurrentTrackPosition(int seconds) {
			// Takes seconds, while getCurrentTrackPosition returns ms.
			mPlayer.seekTo(seconds * 1000);
		}

		public void registerEventListener(AudioEventListener listener) {
			mListeners.add(listener);
		}
	}
}
