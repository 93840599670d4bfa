/* Stand-in for the IMA SDK 3.36.0 (not served here, and an ad service is not rebuilt): only what this app calls. */
package com.google.ads.interactivemedia.v3.api;

import com.google.ads.interactivemedia.v3.api.player.AdMediaInfo;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays one linear ad whose media is the ad tag URL on the display container's player: init fires
 * LOADED; start pauses the content and plays the ad; the ad's end or error resumes the content;
 * the content's completion after that completes all ads.
 */
public class AdsManager implements VideoAdPlayer.VideoAdPlayerCallback {
    private final VideoAdPlayer player;
    private final Ad ad;
    private final AdMediaInfo mediaInfo;
    private final List<AdEvent.AdEventListener> eventListeners = new ArrayList<>();
    private final List<AdErrorEvent.AdErrorListener> errorListeners = new ArrayList<>();
    private boolean adDone;
    private boolean completed;

    public AdsManager(VideoAdPlayer player, String adTagUrl) {
        this.player = player;
        this.ad = new Ad(adTagUrl);
        this.mediaInfo = new AdMediaInfo(adTagUrl);
    }

    public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
        errorListeners.add(listener);
    }

    public void addAdEventListener(AdEvent.AdEventListener listener) {
        eventListeners.add(listener);
    }

    public Ad getCurrentAd() {
        return ad;
    }

    /**
     * The rendering settings are ignored here, unlike the IMA SDK, which applies them; LOADED
     * fires before init returns.
     */
    public void init(AdsRenderingSettings renderingSettings) {
        fire(AdEvent.AdEventType.LOADED);
    }

    public void start() {
        fire(AdEvent.AdEventType.CONTENT_PAUSE_REQUESTED);
        player.addCallback(this);
        player.loadAd(mediaInfo, new AdPodInfo());
        player.playAd(mediaInfo);
    }

    public void discardAdBreak() {
        player.stopAd(mediaInfo);
        onEnded(mediaInfo);
    }

    public void destroy() {
        eventListeners.clear();
        errorListeners.clear();
    }

    private void fire(AdEvent.AdEventType type) {
        AdEvent event = new AdEvent(type);
        for (AdEvent.AdEventListener listener : new ArrayList<>(eventListeners)) {
            listener.onAdEvent(event);
        }
    }

    @Override
    public void onAdProgress(AdMediaInfo adMediaInfo, VideoProgressUpdate progress) {
        fire(AdEvent.AdEventType.AD_PROGRESS);
    }

    @Override
    public void onEnded(AdMediaInfo adMediaInfo) {
        if (!adDone) {
            adDone = true;
            fire(AdEvent.AdEventType.CONTENT_RESUME_REQUESTED);
        }
    }

    @Override
    public void onError(AdMediaInfo adMediaInfo) {
        AdErrorEvent event = new AdErrorEvent(new AdError("ad playback error: " + adMediaInfo.getUrl()));
        for (AdErrorEvent.AdErrorListener listener : new ArrayList<>(errorListeners)) {
            listener.onAdError(event);
        }
        onEnded(adMediaInfo);
    }

    @Override
    public void onContentComplete() {
        if (adDone && !completed) {
            completed = true;
            fire(AdEvent.AdEventType.ALL_ADS_COMPLETED);
        }
    }
}
