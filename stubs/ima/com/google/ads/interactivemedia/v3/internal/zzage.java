/* Stand-in for the IMA SDK 3.36.0 (not served here, and an ad service is not rebuilt): only what this app calls. */
package com.google.ads.interactivemedia.v3.internal;

/** Builds a zzagg. */
public class zzage {
    private long start;
    private long end;

    public void zzb(long start) {
        this.start = start;
    }

    public void zza(long end) {
        this.end = end;
    }

    public Object zzai() {
        return new zzagg(start, end);
    }
}
