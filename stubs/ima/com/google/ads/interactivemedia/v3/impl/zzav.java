/* Stand-in for the IMA SDK 3.36.0 (not served here, and an ad service is not rebuilt): only what this app calls. */
package com.google.ads.interactivemedia.v3.impl;

import android.net.Uri;

/** The ads loader's base URLs, normal and debug. */
public class zzav {
    public static final Uri zza = Uri.parse("https://imasdk.invalid/native/sdkloader/native_sdk.html");
    public static final Uri zzb = Uri.parse("https://imasdk.invalid/native/sdkloader/native_sdk_debug.html");
}
