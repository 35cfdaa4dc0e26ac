package com.zalnovio.app.pages.audio;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays a list of tracks, one at a time, for the clients bound to it; registered listeners are
 * told of each player state change.
 */
public class AudioService extends Service {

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
			for (AudioEventListener listener : mListeners) {
				listener.onAudioEvent();
			}
		}
	});
	private Track[] mTracks = new Track[0];
	/**
	 * Index in mTracks of the track last played, -1 before any.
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
		mPlayer.stop();
		super.onDestroy();
	}

	public class LocalBinder extends Binder {

		/**
		 * The tracks that play, nextTrack and prevTrack index.
		 */
		public boolean setTracks(Track[] tracks) {
			mTracks = tracks;
			return true;
		}

		/**
		 * Starts the track at index; false if there is none.
		 */
		public boolean play(int index) {
			if (index < 0 || index >= mTracks.length) {
				return false;
			}
			mCurrentIndex = index;
			mCurrentTrack = mTracks[index];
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
			play(mCurrentIndex + 1);
		}

		/**
		 * Does nothing at the first track.
		 */
		public void prevTrack() {
			play(mCurrentIndex - 1);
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
			return mPlayer.getDuration() / 1000;
		}

		/**
		 * In ms; 0 unless running or paused.
		 */
		public int getCurrentTrackPosition() {
			return mPlayer.getPosition();
		}

		public void setCurrentTrackPosition(int seconds) {
			mPlayer.seekTo(seconds * 1000);
		}

		public void registerEventListener(AudioEventListener listener) {
			mListeners.add(listener);
		}
	}
}
