/* Stand-in for the IMA SDK 3.36.0 (not served here, and an ad service is not rebuilt): only what this app calls. */
package com.google.ads.interactivemedia.v3.impl;

import com.google.ads.interactivemedia.v3.impl.data.TestingConfiguration;

public class ImaSdkSettingsImpl {
    /**
     * Fixed values with no setters, unlike the IMA SDK's settings.
     */
    private final boolean debugMode = false;
    private final String language = "en";

    public boolean isDebugMode() {
        return debugMode;
    }

    public String getLanguage() {
        return language;
    }

    public TestingConfiguration getTestingConfig() {
        return null;
    }
}
