/* Stand-in for the IMA SDK 3.36.0 (not served here, and an ad service is not rebuilt): only what this app calls. */
package com.google.ads.interactivemedia.v3.api.player;

import com.google.ads.interactivemedia.v3.api.AdPodInfo;

public interface VideoAdPlayer {
    interface VideoAdPlayerCallback {
        void onAdProgress(AdMediaInfo adMediaInfo, VideoProgressUpdate videoProgressUpdate);

        void onContentComplete();

        void onEnded(AdMediaInfo adMediaInfo);

        void onError(AdMediaInfo adMediaInfo);
    }

    void addCallback(VideoAdPlayerCallback callback);

    void loadAd(AdMediaInfo adMediaInfo, AdPodInfo adPodInfo);

    void pauseAd(AdMediaInfo adMediaInfo);

    /**
     * The IMA SDK's player also gives getAdProgress and getVolume.
     */
    void playAd(AdMediaInfo adMediaInfo);

    void removeCallback(VideoAdPlayerCallback callback);

    void stopAd(AdMediaInfo adMediaInfo);
}
