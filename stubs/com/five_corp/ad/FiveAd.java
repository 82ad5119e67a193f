// Stand-in for Five: com.five_corp.ad.FiveAd (initialize succeeds at once).
package com.five_corp.ad;

import android.content.Context;

public final class FiveAd {
    private static FiveAd singleton;

    private FiveAd() {}

    public static synchronized boolean isInitialized() { return singleton != null; }

    public static synchronized void initialize(Context context, FiveAdConfig config) {
        if (singleton == null) singleton = new FiveAd();
    }

    public static synchronized FiveAd getSingleton() { return singleton; }

    /**
     * Fixed at 0 here, where Five reports its SDK version.
     */
    public int getVersion() { return 0; }
}
