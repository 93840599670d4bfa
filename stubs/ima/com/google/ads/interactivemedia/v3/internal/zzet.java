/* Stand-in for the IMA SDK 3.36.0 (not served here, and an ad service is not rebuilt): only what this app calls. */
package com.google.ads.interactivemedia.v3.internal;

import android.content.Context;
import android.net.Uri;

import com.google.ads.interactivemedia.v3.impl.data.TestingConfiguration;

import java.util.concurrent.ExecutorService;

/** An SDK session, made for one loader URL and testing configuration. */
public class zzet {
    /** The loaders registered with this session. */
    public final zzeu zze = new zzeu();
    private final Context context;
    private final Uri url;
    private final TestingConfiguration testingConfig;
    private final ExecutorService executor;

    zzet(Context context, Uri url, TestingConfiguration testingConfig, ExecutorService executor) {
        this.context = context;
        this.url = url;
        this.testingConfig = testingConfig;
        this.executor = executor;
    }

    public Uri zza() {
        return url;
    }

    public zzet zzb() {
        return this;
    }

    public TestingConfiguration zzc() {
        return testingConfig;
    }

    public ExecutorService zzd() {
        return executor;
    }

    /** New tracker data for a loader of this session. */
    public zzacx zze() {
        return new zzacx();
    }

    public Context zzf() {
        return context;
    }
}
