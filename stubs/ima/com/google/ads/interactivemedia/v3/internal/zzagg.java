/* Stand-in for the IMA SDK 3.36.0 (not served here, and an ad service is not rebuilt): only what this app calls. */
package com.google.ads.interactivemedia.v3.internal;

/** A start and end time in milliseconds. */
public class zzagg {
    public final long start;
    public final long end;

    zzagg(long start, long end) {
        this.start = start;
        this.end = end;
    }

    public static zzage zzc() {
        return new zzage();
    }
}
