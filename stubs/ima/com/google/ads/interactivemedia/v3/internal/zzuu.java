/* Stand-in for the IMA SDK 3.36.0 (not served here, and an ad service is not rebuilt): only what this app calls. */
package com.google.ads.interactivemedia.v3.internal;

import com.google.ads.interactivemedia.v3.impl.data.TestingConfiguration;

import java.util.ArrayList;
import java.util.List;

/** Builds the serializer of a testing configuration. */
public class zzuu {
    public zzwq zza = new zzwq();
    public final List<Object> zzc = new ArrayList<>();

    public zzuu zza() {
        return this;
    }

    /** The configuration as the loader URL's "tcnfp" value. */
    public String zzf(TestingConfiguration config) {
        return "{\"strategies\":" + (zza.zzb.size() + zzc.size()) + "}";
    }
}
