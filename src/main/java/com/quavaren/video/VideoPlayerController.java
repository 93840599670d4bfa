package com.quavaren.video;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;

/**
 * Requests the ads of an ad tag through the IMA SDK and plays them on a SimpleVideoPlayer.
 */
public class VideoPlayerController {
    /**
     * What the controller tells the activity that plays the ads, through the activity's own
     * MediaPlayer listener methods.
     */
    public interface ProgressController {
        /** An ad is prepared: hide the progress view and start playback. */
        void onPrepared(MediaPlayer mediaPlayer);

        /** The ads could not be loaded or played. */
        boolean onError(MediaPlayer mediaPlayer, int what, int extra);

        /** The ads are done. */
        void onCompletion(MediaPlayer mediaPlayer);
    }

    private static final String TAG = "VideoPlayerController";

    public final VideoPlayerWithAdPlayback mVideoPlayerWithAdPlayback;
    public final String mDefaultAdTagUrl;
    private final ProgressController mProgressController;
    private final AdsLoader mAdsLoader;
    private final ImaSdkFactory mSdkFactory;

    /**
     * Sets up the loader and its listeners. No ads are asked for until requestAds.
     */
    public VideoPlayerController(Context context, ProgressController progressController, SimpleVideoPlayer videoPlayer,
                                 ViewGroup adContainer, String adTagUrl) {
        mProgressController = progressController;
        mDefaultAdTagUrl = adTagUrl;
        // The ad player must exist before the display container, which is built on it.
        mVideoPlayerWithAdPlayback = new VideoPlayerWithAdPlayback(videoPlayer, progressController);
        mSdkFactory = ImaSdkFactory.getInstance();
        mAdsLoader = mSdkFactory.createAdsLoader(context, mSdkFactory.createImaSdkSettings(),
                mSdkFactory.createAdDisplayContainer(adContainer, mVideoPlayerWithAdPlayback));
        // On a load error, the activity gets both onError and onCompletion with a null
        // MediaPlayer. Its methods must accept null.
        mAdsLoader.addAdErrorListener(adErrorEvent -> {
            Log.w(TAG, "ad load error: " + adErrorEvent.getError().getMessage());
            mProgressController.onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            mProgressController.onCompletion(null);
        });
        mAdsLoader.addAdsLoadedListener(adsManagerLoadedEvent -> {
            final AdsManager adsManager = adsManagerLoadedEvent.getAdsManager();
            adsManager.addAdEventListener(adEvent -> {
                Log.d(TAG, "ad event: " + adEvent.getType());
                // Ads start only after the LOADED event, not at init.
                if (adEvent.getType() == AdEvent.AdEventType.LOADED) {
                    adsManager.start();
                } else if (adEvent.getType() == AdEvent.AdEventType.CONTENT_RESUME_REQUESTED) {
                    // The ad tag is the whole video, so there is no content to resume.
                    mVideoPlayerWithAdPlayback.notifyContentComplete();
                } else if (adEvent.getType() == AdEvent.AdEventType.ALL_ADS_COMPLETED) {
                    // The manager is destroyed before the activity is told the ads are done, so it
                    // is never used after that.
                    adsManager.destroy();
                    mProgressController.onCompletion(null);
                }
            });
            // Init loads the ads. The LOADED event above then starts them.
            adsManager.init(mSdkFactory.createAdsRenderingSettings());
        });
    }

    /**
     * Each call sends a new request. Its result reaches the listeners set up in the constructor.
     */
    public void requestAds(String adTagUrl) {
        AdsRequest request = mSdkFactory.createAdsRequest();
        request.setAdTagUrl(adTagUrl);
        mAdsLoader.requestAds(request);
    }
}
