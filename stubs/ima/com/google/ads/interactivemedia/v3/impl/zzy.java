/* Stand-in for the IMA SDK 3.36.0 (not served here, and an ad service is not rebuilt): only what this app calls. */
package com.google.ads.interactivemedia.v3.impl;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.AdError;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.internal.zzet;
import com.google.ads.interactivemedia.v3.internal.zzey;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * The ads loader. A request with an ad tag is answered on the main thread with an AdsManager for
 * one ad; an empty tag is answered with a load error.
 */
public class zzy implements AdsLoader {
    private final List<AdErrorEvent.AdErrorListener> errorListeners = new ArrayList<>();
    private final List<AdsLoader.AdsLoadedListener> loadedListeners = new ArrayList<>();
    private final AdDisplayContainer displayContainer;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public zzy(zzet session, Context context, ImaSdkSettingsImpl settings, AdDisplayContainer displayContainer,
               zzey eventTracker, Object sessionContext, ExecutorService executor) {
        this.displayContainer = displayContainer;
    }

    @Override
    public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
        errorListeners.add(listener);
    }

    @Override
    public void addAdsLoadedListener(AdsLoadedListener listener) {
        loadedListeners.add(listener);
    }

    /** Drops the listeners and an answer still waiting to be posted. */
    @Override
    public void release() {
        mainHandler.removeCallbacksAndMessages(null);
        errorListeners.clear();
        loadedListeners.clear();
    }

    @Override
    public void requestAds(AdsRequest request) {
        final String adTagUrl = request.getAdTagUrl();
        mainHandler.post(() -> {
            if (adTagUrl == null || adTagUrl.isEmpty()) {
                AdErrorEvent event = new AdErrorEvent(new AdError("ad tag url is empty"));
                for (AdErrorEvent.AdErrorListener listener : new ArrayList<>(errorListeners)) {
                    listener.onAdError(event);
                }
            } else {
                // The tag is never fetched: the manager plays the tag URL itself, where the IMA
                // SDK fetches the tag and builds ads from the response.
                AdsManagerLoadedEvent event = new AdsManagerLoadedEvent(new AdsManager(displayContainer.player, adTagUrl));
                for (AdsLoadedListener listener : new ArrayList<>(loadedListeners)) {
                    listener.onAdsManagerLoaded(event);
                }
            }
        });
    }
}
