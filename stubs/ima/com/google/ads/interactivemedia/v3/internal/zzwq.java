/* Stand-in for the IMA SDK 3.36.0 (not served here, and an ad service is not rebuilt): only what this app calls. */
package com.google.ads.interactivemedia.v3.internal;

import java.util.ArrayList;
import java.util.List;

/** A list of strategies. */
public class zzwq implements Cloneable {
    public List<Object> zzb = new ArrayList<>();

    @Override
    public zzwq clone() {
        zzwq copy = new zzwq();
        copy.zzb = zzb;
        return copy;
    }
}
