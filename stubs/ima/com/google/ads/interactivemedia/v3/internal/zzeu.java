/* Stand-in for the IMA SDK 3.36.0 (not served here, and an ad service is not rebuilt): only what this app calls. */
package com.google.ads.interactivemedia.v3.internal;

import android.content.Context;
import android.net.Uri;

import com.google.ads.interactivemedia.v3.impl.data.TestingConfiguration;
import com.google.ads.interactivemedia.v3.impl.zzp;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

/** Makes sessions, and holds the loaders registered with one. */
public class zzeu {
    public final List<zzp> loaders = new ArrayList<>();

    public static zzet zzc(Context context, Uri url, TestingConfiguration testingConfig, ExecutorService executor) {
        return new zzet(context, url, testingConfig, executor);
    }

    public void zzo(zzp loader, Context context) {
        loaders.add(loader);
    }
}
