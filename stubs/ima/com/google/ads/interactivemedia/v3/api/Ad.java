/* Stand-in for the IMA SDK 3.36.0 (not served here, and an ad service is not rebuilt): only what this app calls. */
package com.google.ads.interactivemedia.v3.api;

/** The one linear ad of the stand-in: its media is the ad tag URL. */
public class Ad {
    private final String adTagUrl;

    public Ad(String adTagUrl) {
        this.adTagUrl = adTagUrl;
    }

    public String[] getUniversalAdIds() {
        return new String[] {adTagUrl};
    }
}
