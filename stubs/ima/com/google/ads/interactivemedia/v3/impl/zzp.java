/* Stand-in for the IMA SDK 3.36.0 (not served here, and an ad service is not rebuilt): only what this app calls. */
package com.google.ads.interactivemedia.v3.impl;

/** The session's handle on one ads loader. */
public class zzp {
    public final zzy loader;

    public zzp(zzy loader) {
        this.loader = loader;
    }
}
