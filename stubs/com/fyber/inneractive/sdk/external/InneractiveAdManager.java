// Stand-in for Fyber (DT Exchange): com.fyber.inneractive.sdk.external.InneractiveAdManager (initialize succeeds on the main looper).
package com.fyber.inneractive.sdk.external;

import android.content.Context;
import standin.StandInAds;

public final class InneractiveAdManager {
    private InneractiveAdManager() {}

    /**
     * Always reports success here, whatever the app id, where Fyber can report failure.
     */
    public static void initialize(Context context, String appId, OnFyberMarketplaceInitializedListener listener) {
        StandInAds.post(() -> listener.onFyberMarketplaceInitialized(OnFyberMarketplaceInitializedListener.FyberInitStatus.SUCCESSFULLY));
    }

    public static void currentAudienceAppliesToCoppa() {}

    public static void currentAudienceIsAChild() {}

    public static void setGdprConsent(boolean consent) {}

    public static void clearGdprConsentData() {}
}
