/* Stand-in for the IMA SDK 3.36.0 (not served here, and an ad service is not rebuilt): only what this app calls. */
package com.google.ads.interactivemedia.v3.internal;

import java.util.ArrayList;
import java.util.List;

/** Recorded timings. */
public class zzagj {
    public final List<zzagg> timings = new ArrayList<>();

    public static void zzf(zzagj data, zzagg timing) {
        data.timings.add(timing);
    }
}
