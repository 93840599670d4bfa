/* Stand-in for the IMA SDK 3.36.0 (not served here, and an ad service is not rebuilt): only what this app calls. */
package com.google.ads.interactivemedia.v3.impl;

import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider;

public class AdsRequestImpl implements AdsRequest {
    private String adTagUrl;
    /** The content's progress. */
    private ContentProgressProvider contentProgressProvider;

    @Override
    public String getAdTagUrl() {
        return adTagUrl;
    }

    @Override
    public void setAdTagUrl(String adTagUrl) {
        this.adTagUrl = adTagUrl;
    }

    @Override
    public void setContentProgressProvider(ContentProgressProvider provider) {
        // Never read here; the IMA SDK polls it to time ad breaks.
        contentProgressProvider = provider;
    }
}
