/*
 * Lets the IMA SDK drive a SimpleVideoPlayer. loadAd records the ad and resets the saved position.
 * playAd installs prepared, completion and error listeners and then sets the URI. pauseAd saves
 * the position that the prepared listener seeks back to. Completion and errors go to every
 * registered SDK callback; prepared and error events also go to the ProgressController.
 */
package com.quavaren.video;

import android.media.MediaPlayer;
import android.net.Uri;

import com.google.ads.interactivemedia.v3.api.AdPodInfo;
import com.google.ads.interactivemedia.v3.api.player.AdMediaInfo;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays ads on a SimpleVideoPlayer for the IMA SDK. The ad's position is kept in
 * mSavedVideoPosition while the player is paused, and restored when the ad is prepared again.
 */
public class VideoPlayerWithAdPlayback implements VideoAdPlayer {
    public final SimpleVideoPlayer mVideoPlayer;
    /**
     * In milliseconds. Zero means start from the beginning, so loadAd and completion both reset
     * it.
     */
    public int mSavedVideoPosition;
    private final VideoPlayerController.ProgressController mProgressController;
    /**
     * SDK callbacks. Each dispatch loop iterates a copy, so a callback may add or remove itself
     * during dispatch without a ConcurrentModificationException.
     */
    private final List<VideoAdPlayerCallback> mAdCallbacks = new ArrayList<>(1);
    private AdMediaInfo mLoadedAd;

    public VideoPlayerWithAdPlayback(SimpleVideoPlayer videoPlayer, VideoPlayerController.ProgressController progressController) {
        mVideoPlayer = videoPlayer;
        mProgressController = progressController;
    }

    @Override
    public void addCallback(VideoAdPlayerCallback callback) {
        mAdCallbacks.add(callback);
    }

    @Override
    public void removeCallback(VideoAdPlayerCallback callback) {
        mAdCallbacks.remove(callback);
    }

    @Override
    public void loadAd(AdMediaInfo adMediaInfo, AdPodInfo adPodInfo) {
        mLoadedAd = adMediaInfo;
        mSavedVideoPosition = 0;
    }

    @Override
    public void playAd(final AdMediaInfo adMediaInfo) {
        // The listeners are set before setVideoURI starts preparing, so none of that prepare's
        // events are missed.
        mVideoPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // If a pause saved, say, 4500, the next prepare seeks to 4500 ms; at 0 there is no
                // seek.
                if (mSavedVideoPosition > 0) {
                    mp.seekTo(mSavedVideoPosition);
                }
                // The activity hides its progress view and starts playback.
                mProgressController.onPrepared(mp);
            }
        });
        mVideoPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mSavedVideoPosition = 0;
                for (VideoAdPlayerCallback callback : new ArrayList<>(mAdCallbacks)) {
                    callback.onEnded(adMediaInfo);
                }
            }
        });
        mVideoPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                for (VideoAdPlayerCallback callback : new ArrayList<>(mAdCallbacks)) {
                    callback.onError(adMediaInfo);
                }
                // The ProgressController's answer is returned as whether the error was handled.
                return mProgressController.onError(mp, what, extra);
            }
        });
        mVideoPlayer.setVideoURI(Uri.parse(adMediaInfo.getUrl()));
    }

    @Override
    public void pauseAd(AdMediaInfo adMediaInfo) {
        mSavedVideoPosition = mVideoPlayer.getCurrentPosition();
        mVideoPlayer.pause();
    }

    @Override
    public void stopAd(AdMediaInfo adMediaInfo) {
        // Stopping leaves mSavedVideoPosition as it is; only loadAd or completion reset it.
        mVideoPlayer.stopPlayback();
    }

    /** Tells the SDK that the content is complete, after which it ends the ads. */
    public void notifyContentComplete() {
        for (VideoAdPlayerCallback callback : new ArrayList<>(mAdCallbacks)) {
            callback.onContentComplete();
        }
    }
}
