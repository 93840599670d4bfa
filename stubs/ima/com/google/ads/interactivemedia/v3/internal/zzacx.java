/* Stand-in for the IMA SDK 3.36.0 (not served here, and an ad service is not rebuilt): only what this app calls. */
package com.google.ads.interactivemedia.v3.internal;

/** A loader's tracker data; zza holds its timings. */
public class zzacx {
    public Object zza = new zzagj();
    public int changes;

    /** Marks the data as changed. */
    public void zzam() {
        changes++;
    }
}
