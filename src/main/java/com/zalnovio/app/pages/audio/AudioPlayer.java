package com.zalnovio.app.pages.audio;

import android.media.MediaPlayer;

/**
 * Plays one URL at a time through a MediaPlayer prepared asynchronously, and tells its listener
 * of each state change. A MediaPlayer exists only while starting, running or paused.
 */
public class AudioPlayer implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public static final int MEDIA_NONE = 0;
	public static final int MEDIA_STARTING = 1;
	public static final int MEDIA_RUNNING = 2;
	public static final int MEDIA_PAUSED = 3;
	public static final int MEDIA_STOPPED = 4;
	public static final int MEDIA_ERROR = 5;

	private final AudioService.AudioEventListener mListener;
	private MediaPlayer mPlayer;
	private int mState = MEDIA_NONE;

	public AudioPlayer(AudioService.AudioEventListener listener) {
		mListener = listener;
	}

	/**
	 * Drops any current playback and starts preparing url; it plays once prepared.
	 */
	public void start(String url) {
		// Releasing first keeps at most one MediaPlayer alive.
		release();
		mPlayer = new MediaPlayer();
		mPlayer.setOnPreparedListener(this);
		mPlayer.setOnCompletionListener(this);
		mPlayer.setOnErrorListener(this);
		try {
			mPlayer.setDataSource(url);
			mPlayer.prepareAsync();
			// STARTING is set only once prepareAsync has been accepted.
			setState(MEDIA_STARTING);
		} catch (Exception e) {
			// IOException, or a URL the player refuses
			release();
			setState(MEDIA_ERROR);
		}
	}

	public void pause() {
		// Only a running player pauses. In any other state the call is ignored and listeners
		// aren't told.
		if (mState == MEDIA_RUNNING) {
			mPlayer.pause();
			setState(MEDIA_PAUSED);
		}
	}

	public void resume() {
		if (mState == MEDIA_PAUSED) {
			mPlayer.start();
			setState(MEDIA_RUNNING);
		}
	}

	public void stop() {
		release();
		setState(MEDIA_STOPPED);
	}

	public int getState() {
		return mState;
	}

	/**
	 * In ms; 0 unless running or paused.
	 */
	public int getDuration() {
		return isPrepared() ? mPlayer.getDuration() : 0;
	}

	/**
	 * In ms; 0 unless running or paused.
	 */
	public int getPosition() {
		return isPrepared() ? mPlayer.getCurrentPosition() : 0;
	}

	/**
	 * Ignored unless running or paused.
	 */
	public void seekTo(int ms) {
		if (isPrepared()) {
			mPlayer.seekTo(ms);
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
		setState(MEDIA_RUNNING);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// A natural end is reported as MEDIA_STOPPED, which also releases the player.
		stop();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		release();
		setState(MEDIA_ERROR);
		// Handled: no onCompletion follows.
		return true;
	}

	private boolean isPrepared() {
		// getDuration, getCurrentPosition and seekTo are only valid on a prepared MediaPlayer, so
		// STARTING is excluded.
		return mState == MEDIA_RUNNING || mState == MEDIA_PAUSED;
	}

	private void release() {
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
	}

	private void setState(int state) {
		mState = state;
		// Listeners are told on every call, even when the state doesn't change.
		mListener.onAudioEvent();
	}
}
