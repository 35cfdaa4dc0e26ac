/*
 * Drives the audio control bar from AudioService. onCreateView starts and binds the service, and
 * on connection the fragment registers as an event listener and refreshes its views. Each audio
 * event is handled on the UI thread. While the state is running, a handler tick refreshes the
 * elapsed time and seek bar every second. When the info row is visible and the state is paused,
 * stopped or in error, a delayed runnable stops playback and hides the panel after ten seconds.
 * onDestroy unbinds and cancels both pending runnables.
 */
package com.zalnovio.app.pages.audio;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalnovio.app.R;
import com.zalnovio.app.layout.LayoutApplier;

public class AudioPanelFragment extends Fragment
        implements AudioService.AudioEventListener {

    /**
     * Delay between position refreshes while playing, in milliseconds.
     */
    private static final long POS_UPDATE_INTERVAL = 1000;
    /**
     * How long the panel waits in a non-playing state before stopping playback and hiding itself.
     */
    private static final long CLOSE_PLAYER_TIMEOUT = 10000; // 10 sec

    /**
     * Created with the fragment, so posted runnables run on the Looper of the thread that
     * constructed it.
     */
    private Handler mHandler = new Handler();

    /**
     * Whether the controls row is expanded; the toggle flips it and updateUI keeps honoring it.
     */
    private boolean mShowControls = true;

    private SeekBar mSeekBar;
    private ImageView mPlayButton;
    private TextView mTrackName;
    private TextView mTrackPosition;
    private View mErrorImage;
    private View mMusicInfo;
    private View mLoadingProgress;
    private View mPlayingImage;
    private View mMusicControl;
    private AnimationDrawable mEqualizerAnim;
    /**
     * Null until the service connects, and null again after unbinding or disconnection.
     */
    private AudioService.LocalBinder mBinder;

    public AudioPanelFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.audio_page_control_bar, container, false);

        final ImageView openCloseImage =
                (ImageView) rootView.findViewById(R.id.open_close_player_image);

        mMusicControl = rootView.findViewById(R.id.music_control);

        openCloseImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mShowControls = !mShowControls;
                mMusicControl.setVisibility(mShowControls ? View.VISIBLE : View.GONE);
                openCloseImage.setImageResource(mShowControls ?
                        R.drawable.arrow_up : R.drawable.arrow_down);
            }
        });

        mPlayButton = (ImageView) rootView.findViewById(R.id.action_play);

        mPlayButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clicks that come before the service connects are ignored.
                if (mBinder == null) {
                    return;
                }
                // Running pauses; paused, stopped or error resume; any other state, such as
                // starting, does nothing.
                int state = mBinder.getState();
                if (state == AudioPlayer.MEDIA_RUNNING) {
                    mBinder.pause();
                } else if (state == AudioPlayer.MEDIA_PAUSED ||
                        state == AudioPlayer.MEDIA_STOPPED ||
                        state == AudioPlayer.MEDIA_ERROR) {
                    mBinder.resume();
                }
            }
        });

        ImageView backButton = (ImageView) rootView.findViewById(R.id.action_back);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mBinder != null) {
                    mBinder.prevTrack();
                }

            }
        });

        ImageView forwardButton = (ImageView) rootView.findViewById(R.id.action_forward);
        forwardButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mBinder != null) {
                    mBinder.nextTrack();
                }

            }
        });

        mSeekBar = (SeekBar) rootView.findViewById(R.id.action_seek);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user touches seek; the setProgress calls in updatePosition report fromUser
                // as false, so they never feed back into the service.
                if (fromUser && mBinder != null) {
                    mBinder.setCurrentTrackPosition(progress);
                }
            }
        });

        mTrackName = ((TextView)rootView.findViewById(R.id.track_name));
        mTrackPosition = ((TextView)rootView.findViewById(R.id.track_position));
        mErrorImage = rootView.findViewById(R.id.error_image);
        mMusicInfo = rootView.findViewById(R.id.music_info);
        mLoadingProgress = rootView.findViewById(R.id.loading_progress);
        mPlayingImage = rootView.findViewById(R.id.playing_image);
        // The playing image's background must be an animation drawable in the layout, or this cast
        // fails.
        mEqualizerAnim = (AnimationDrawable) mPlayingImage.getBackground();

        LayoutApplier.getInstance().applyColors(rootView);

        // Called last, so every view field is set by the time the connection calls updateUI.
        bindService();

        return rootView;
    }

    @Override
    public void onAudioEvent() {
        // May be called off the UI thread, so the work is posted to it; if the fragment is
        // detached, getActivity is null and the event is dropped.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Checked again inside the runnable, since unbinding may happen between posting
                // and running.
                if (mBinder == null) {
                    return;
                }
                int state = mBinder.getState();
                if (state == AudioPlayer.MEDIA_RUNNING) {
                    // Removing before posting keeps a single tick chain; otherwise a second event
                    // while running would start a parallel one.
                    mHandler.removeCallbacks(mUpdatePosition);
                    mHandler.post(mUpdatePosition);
                } else {
                    // Any state other than running ends the tick chain.
                    mHandler.removeCallbacks(mUpdatePosition);
                }

                updateUI();
            }
        };

        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(runnable);
        }
    }

    /**
     * Maps the player state onto the panel. For example, MEDIA_STARTING shows the info row and
     * spinner, hides the equalizer image, shows the play icon and cancels the close timer.
     * MEDIA_PAUSED shows the still equalizer image and arms the close timer.
     */
    private void updateUI() {
        if (mBinder == null) {
            return;
        }

        final int state = mBinder.getState();
        final boolean isPlaying = state == AudioPlayer.MEDIA_RUNNING;
        final boolean isLoading = state == AudioPlayer.MEDIA_STARTING;
        final boolean isPaused = state == AudioPlayer.MEDIA_PAUSED ;
        // MEDIA_NONE is treated as stopped.
        final boolean isStopped = state == AudioPlayer.MEDIA_STOPPED
                || state == AudioPlayer.MEDIA_NONE;
        final boolean isError = state == AudioPlayer.MEDIA_ERROR;

        if (isPlaying || isLoading || isPaused) {
            mMusicInfo.setVisibility(View.VISIBLE);
            mMusicControl.setVisibility(mShowControls ? View.VISIBLE : View.GONE);

            mErrorImage.setVisibility(View.INVISIBLE);

            if (isLoading) {
                mPlayingImage.setVisibility(View.GONE);
                mLoadingProgress.setVisibility(View.VISIBLE);
                if (mEqualizerAnim.isRunning()) {
                    mEqualizerAnim.stop();
                }
            } else {
                mPlayingImage.setVisibility(View.VISIBLE);
                mLoadingProgress.setVisibility(View.GONE);
                if (isPlaying && !mEqualizerAnim.isRunning()) {
                    mEqualizerAnim.start();
                } else if (!isPlaying && mEqualizerAnim.isRunning()) {
                    mEqualizerAnim.stop();
                }
            }

            mPlayingImage.setVisibility(isLoading ? View.GONE : View.VISIBLE);
            mLoadingProgress.setVisibility(isLoading ? View.VISIBLE : View.GONE);
            
            mPlayButton.setImageResource(isPlaying ? R.drawable.audio_player_pause_selector
                    : R.drawable.audio_player_play_selector);

            mTrackName.setText(mBinder.getCurrentTrackName());
            // The seek range is read again from the service on every refresh.
            mSeekBar.setMax(mBinder.getCurrentTrackDuration());
            


        } else if (isStopped || isError) {
            mPlayButton.setImageResource(R.drawable.audio_player_play_selector);
            mEqualizerAnim.stop();
            mLoadingProgress.setVisibility(View.GONE);

            mErrorImage.setVisibility(isError ? View.VISIBLE : View.INVISIBLE);
            if (isError) {
                mTrackName.setText("error loading audio track");
            }


        }

        // The position is refreshed for every state, not only while the tick runs.
        updatePosition();

        // Playing or loading cancels a pending close; any other state with the info row visible
        // schedules one after CLOSE_PLAYER_TIMEOUT.
        if (mMusicInfo.getVisibility() == View.VISIBLE) {
            if (isPlaying || isLoading) {
                mHandler.removeCallbacks(mClosePlayer);
            } else {
                mHandler.postDelayed(mClosePlayer, CLOSE_PLAYER_TIMEOUT);
            }
        }
    }

    private void updatePosition() {

        if (mBinder == null) {
            return;
        }

        // Treated as milliseconds: 3,725,000 becomes 3725 seconds, which gives hour 1, min 2 and
        // sec 5 and the label "01:02:05". The hour part appears only when it is non-zero.
        long position = mBinder.getCurrentTrackPosition();

        if (position <= 0) {
            mTrackPosition.setText("00:00");
            mSeekBar.setProgress(0);
        } else {
            position = position / 1000;
            long sec = position % 60;
            long min = position / 60 % 60;
            long hour = position / 3600 % 60;
            String pos = "";

            if (hour > 0) {
                pos = String.format("%02d:", hour);
            }

            pos += String.format("%02d:%02d", min, sec);

            mTrackPosition.setText(pos);
            // The seek bar progress is set in whole seconds.
            mSeekBar.setProgress((int)position);
        }
    }

    /**
     * Starting the service before binding keeps it running after this fragment unbinds; the null
     * check avoids a second bind while connected.
     */
    public void bindService() {
        if (mBinder == null) {
            Intent intent = new Intent(getActivity(), AudioService.class);
            getActivity().startService(intent);
            getActivity().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Clearing mBinder turns later clicks and events into no-ops.
     */
    public void unbindService() {
        if (mBinder != null) {
            getActivity().unbindService(mConnection);
            mBinder = null;
        }
    }

    @Override
    public void onDestroy() {
        // Unbinds first, then drops any pending tick and close, so neither runs after the fragment
        // is gone.
        unbindService();
        mHandler.removeCallbacks(mUpdatePosition);
        mHandler.removeCallbacks(mClosePlayer);
        super.onDestroy();
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The cast requires the service's binder to be its LocalBinder, which holds only when
            // the service runs in this process.
            mBinder = (AudioService.LocalBinder) binder;
            mBinder.registerEventListener(AudioPanelFragment.this);
            // Refreshes at once, so the panel shows whatever state the service already has.
            updateUI();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Android calls this when the service connection is lost unexpectedly; clearing the
            // field stops further binder calls.
            mBinder = null;
        }
    };

    private Runnable mUpdatePosition = new Runnable() {

        @Override
        public void run() {
            // Refreshes and then reposts itself, so it ticks every POS_UPDATE_INTERVAL until
            // removed.
            updatePosition();
            mHandler.postDelayed(mUpdatePosition, POS_UPDATE_INTERVAL);
        }
    };

    private Runnable mClosePlayer = new Runnable() {
        @Override
        public void run() {
            // Stops playback through the service and hides both the info row and the controls row.
            mBinder.stop();

            mMusicInfo.setVisibility(View.GONE);
            mMusicControl.setVisibility(View.GONE);
        }
    };
}
