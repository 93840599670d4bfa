/* Stand-in for the IMA SDK 3.36.0 (not served here, and an ad service is not rebuilt): only what this app calls. */
package com.google.ads.interactivemedia.v3.api;

public class AdEvent {
    /**
     * The IMA SDK's AdEventType has many more values.
     */
    public enum AdEventType { LOADED, CONTENT_PAUSE_REQUESTED, AD_PROGRESS, CONTENT_RESUME_REQUESTED, ALL_ADS_COMPLETED }

    public interface AdEventListener {
        void onAdEvent(AdEvent adEvent);
    }

    private final AdEventType type;

    public AdEvent(AdEventType type) {
        this.type = type;
    }

    public AdEventType getType() {
        return type;
    }
}
