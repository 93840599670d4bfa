/* Stand-in for the IMA SDK 3.36.0 (not served here, and an ad service is not rebuilt): only what this app calls. */
package com.google.ads.interactivemedia.v3.api;

import android.content.Context;
import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.impl.AdsRequestImpl;
import com.google.ads.interactivemedia.v3.impl.ImaSdkSettingsImpl;
import com.google.ads.interactivemedia.v3.impl.zzy;
import com.google.ads.interactivemedia.v3.internal.zzeu;
import com.google.ads.interactivemedia.v3.internal.zzey;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

public class ImaSdkFactory {
    /** Prepared sessions, taken by the next loader whose URL and testing configuration match. */
    public static class SessionCache {
        public final List<Object> zza = new ArrayList<>();
    }

    public static final SessionCache zzb = new SessionCache();
    private static final ImaSdkFactory instance = new ImaSdkFactory();

    /** The next loader's id. */
    public int zzc;
    /** The SDK's thread pool, made by the first loader. */
    public ExecutorService zzd;

    public static ImaSdkFactory getInstance() {
        return instance;
    }

    /**
     * Returns the settings class itself, where the IMA SDK's factory returns the ImaSdkSettings
     * interface.
     */
    public ImaSdkSettingsImpl createImaSdkSettings() {
        return new ImaSdkSettingsImpl();
    }

    public AdDisplayContainer createAdDisplayContainer(ViewGroup container, VideoAdPlayer player) {
        return new AdDisplayContainer(container, player);
    }

    public AdsRequest createAdsRequest() {
        return new AdsRequestImpl();
    }

    public AdsRenderingSettings createAdsRenderingSettings() {
        return new AdsRenderingSettings();
    }

    public AdsLoader createAdsLoader(Context context, ImaSdkSettingsImpl settings, AdDisplayContainer container) {
        return new zzy(zzeu.zzc(context, null, settings.getTestingConfig(), zzd), context, settings, container,
                new zzey(zzc++), context, zzd);
    }
}
