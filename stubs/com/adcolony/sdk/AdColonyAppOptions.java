// Stand-in for the AdColony SDK: com.adcolony.sdk.AdColonyAppOptions.
package com.adcolony.sdk;

import java.util.HashMap;
import java.util.Map;

public class AdColonyAppOptions {
    public static final String COPPA = "COPPA";
    public static final String GDPR = "GDPR";
    /**
     * These settings are only stored here and nothing reads them, unlike AdColony, which applies
     * them.
     */
    private final Map<String, Object> privacy = new HashMap<>();
    private boolean childDirected;
    private boolean testMode;

    public AdColonyAppOptions setPrivacyFrameworkRequired(String framework, boolean required) {
        privacy.put(framework + "_required", required);
        return this;
    }

    public AdColonyAppOptions setPrivacyConsentString(String framework, String consent) {
        privacy.put(framework + "_consent_string", consent);
        return this;
    }

    public AdColonyAppOptions setIsChildDirectedApp(boolean childDirected) {
        this.childDirected = childDirected;
        return this;
    }

    public AdColonyAppOptions setTestModeEnabled(boolean testMode) {
        this.testMode = testMode;
        return this;
    }
}
