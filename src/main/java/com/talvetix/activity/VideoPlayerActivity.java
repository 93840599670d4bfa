/*
 * Plays the video named by the launching intent's data, either through a VideoPlayerController
 * that also requests ads or directly in a SimpleVideoPlayer. Intent extras choose the path, decide
 * whether an error closes the screen, and decide whether a button is shown that finishes with a
 * custom result. Audio focus is requested in onStart and released in onStop, and a refused request
 * ends the activity. On the ad path, onPause and onResume save and restore the playback position,
 * and the first resume or focus gain triggers the ad request. A progress overlay stays visible
 * until the plain player is prepared and reappears while it buffers.
 */
package com.talvetix.activity;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.quavaren.video.SimpleVideoPlayer;
import com.quavaren.video.VideoPlayerController;
import com.quavaren.video.VideoPlayerWithAdPlayback;
import com.talvetix.R;

public class VideoPlayerActivity extends Activity implements AudioManager.OnAudioFocusChangeListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, VideoPlayerController.ProgressController, MediaPlayer.OnInfoListener {

    public static final String EXTRA_IS_DFP_AD = "com.talvetix.IS_DFP_AD";
    public static final String EXTRA_CLOSE_ON_ERROR = "com.talvetix.CLOSE_ON_ERROR";
    public static final String EXTRA_BUTTON_TEXT = "com.talvetix.BUTTON_TEXT";
    /**
     * Based on RESULT_FIRST_USER, the first code reserved for app use, so callers can tell a
     * button press from RESULT_OK or RESULT_CANCELED.
     */
    public static final int RESULT_BUTTON_PRESSED = RESULT_FIRST_USER;

    public View _progressContainer;

    public SimpleVideoPlayer _videoView;
    public VideoPlayerController _videoPlayerController;
    public boolean _isDfpAd;
    public boolean _closeOnError;
    /**
     * Becomes true at the first ad request, after which resume and focus gain seek to the saved
     * position instead of requesting ads again; it stays false on the plain path.
     */
    public boolean _isInitialized;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video_player);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        Intent intent = getIntent();
        _isDfpAd = intent.getBooleanExtra(EXTRA_IS_DFP_AD, false);
        _closeOnError = intent.getBooleanExtra(EXTRA_CLOSE_ON_ERROR, false);

        _progressContainer = findViewById(R.id.progressContainer);
        _progressContainer.setVisibility(View.VISIBLE);

        ViewGroup adContainer = findViewById(R.id.adContainer);
        _videoView = findViewById(R.id.video_vew);
        if (_isDfpAd) {
            // The intent's data string goes to the controller, while the plain path loads the data
            // URI itself and is the only path that registers the listeners below.
            _videoPlayerController = new VideoPlayerController(this, this, _videoView, adContainer, intent.getDataString());
        } else {
            _videoView.setVideoURI(getIntent().getData());
            _videoView.setOnCompletionListener(this);
            _videoView.setOnErrorListener(this);
            _videoView.setOnPreparedListener(this);
        }

        Button button = findViewById(R.id.button);

        // Without the extra the button is hidden; with it, a tap sets RESULT_BUTTON_PRESSED and
        // closes the activity.
        if (getIntent().hasExtra(EXTRA_BUTTON_TEXT)) {
            String buttonText = getIntent().getStringExtra(EXTRA_BUTTON_TEXT);
            button.setText(buttonText);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setResult(RESULT_BUTTON_PRESSED);
                    finish();
                }
            });
        } else {
            button.setVisibility(View.GONE);
        }

    }

    @Override
    public final void onStart() {
        super.onStart();

        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        // If focus is refused, the video is paused and the activity closes before playback goes
        // on.
        if (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
            if (_videoView != null) _videoView.pause();
            finish();
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        // Only the plain player is stopped here, but focus is abandoned on both paths.
        if (!_isDfpAd && _videoView != null) {
            _videoView.stopPlayback();
        }
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        audioManager.abandonAudioFocus(this);
    }

    @Override
    public final void onResume() {
        super.onResume();

        if (_videoPlayerController != null) {
            if (_isInitialized) {
                // Restore the saved playback position
                VideoPlayerWithAdPlayback adPlayback = _videoPlayerController.mVideoPlayerWithAdPlayback;
                adPlayback.mVideoPlayer.seekTo(adPlayback.mSavedVideoPosition);
            } else {
                _isInitialized = true;
                _videoPlayerController.requestAds(_videoPlayerController.mDefaultAdTagUrl);
            }
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        if (_isInitialized && _videoPlayerController != null) {
            // Save the current playback position
            VideoPlayerWithAdPlayback adPlayback = _videoPlayerController.mVideoPlayerWithAdPlayback;
            adPlayback.mSavedVideoPosition = adPlayback.mVideoPlayer.getCurrentPosition();
        }
    }

    @Override
    public final void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
            case AudioManager.AUDIOFOCUS_LOSS:
                // On any kind of loss, the ad path only records the position, while the plain path
                // pauses the view if it is playing.
                if (_isInitialized && _videoPlayerController != null) {
                    VideoPlayerWithAdPlayback adPlayback = _videoPlayerController.mVideoPlayerWithAdPlayback;
                    adPlayback.mSavedVideoPosition = adPlayback.mVideoPlayer.getCurrentPosition();
                } else {
                    if (_videoView != null && _videoView.isPlaying()) {
                        _videoView.pause();
                    }
                }
                break;
            // Gain repeats the onResume logic on the ad path and resumes the plain view otherwise.
            case AudioManager.AUDIOFOCUS_GAIN:
                if (_videoPlayerController != null) {
                    if (_isInitialized) {
                        VideoPlayerWithAdPlayback adPlayback = _videoPlayerController.mVideoPlayerWithAdPlayback;
                        adPlayback.mVideoPlayer.seekTo(adPlayback.mSavedVideoPosition);
                    } else {
                        _isInitialized = true;
                        _videoPlayerController.requestAds(_videoPlayerController.mDefaultAdTagUrl);
                    }
                } else {
                    if (_videoView != null) _videoView.resume();
                }
        }
    }

    @Override
    public final void onCompletion(MediaPlayer mediaPlayer) {
        finish();
    }

    @Override
    public final boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        _progressContainer.setVisibility(View.GONE);
        Log.e(VideoPlayerActivity.class.getSimpleName(), "onError: " + what + ", " + extra);
        Toast.makeText(this,R.string.error_playing_video, Toast.LENGTH_SHORT).show();
        if (_closeOnError) finish();
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion, which would finish the activity; the screen stays open unless the
        // close-on-error extra was set.
        return true;
    }

    @Override
    public final void onPrepared(MediaPlayer mediaPlayer) {
        _progressContainer.setVisibility(View.GONE);
        // The info listener is attached only once the player is prepared, so buffering events
        // toggle the overlay from this point on.
        mediaPlayer.setOnInfoListener(this);

        // start throws IllegalStateException when the player is in an invalid state; the exception
        // is caught and reported with a toast.
        try {
            mediaPlayer.start();
        } catch (IllegalStateException ex) {
            Log.e(VideoPlayerActivity.class.getSimpleName(), "IllegalStateException when starting media player: " + ex.getMessage(), ex);
            Toast.makeText(VideoPlayerActivity.this, R.string.error_playing_video, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public final boolean onInfo(MediaPlayer mp, int what, int extra) {
        // Returning true for the two buffering events marks them handled, while any other code is
        // only logged.
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            _progressContainer.setVisibility(View.VISIBLE);
            return true;
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            _progressContainer.setVisibility(View.GONE);
            return true;
        } else {
            Log.d(VideoPlayerActivity.class.getSimpleName(), "onInfo: " + what + ", " + extra);
            return false;
        }
    }

    /**
     * Back is ignored whenever the ad controller exists; on the plain path it behaves as usual.
     */
    @Override
    public final void onBackPressed() {
        // Don't let user press back
        if (_videoPlayerController != null) return;
        super.onBackPressed();
    }

}
