// Stand-in for the AdColony SDK: com.adcolony.sdk.AdColony.
package com.adcolony.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AdColony {
    private static Context context;

    public static boolean configure(Activity activity, AdColonyAppOptions options, String appId) {
        if (appId == null || appId.trim().isEmpty()) return false;
        context = activity.getApplicationContext();
        return true;
    }

    public static String getSDKVersion() {
        // This stub returns a fixed version string; the AdColony SDK returns its own version.
        return "1.0.0";
    }

    /**
     * Fills any non-blank zone after configure, without a network request.
     */
    public static boolean requestInterstitial(final String zoneId, final AdColonyInterstitialListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (context == null || zoneId.trim().isEmpty()) listener.onRequestNotFilled(new AdColonyZone(zoneId));
            else listener.onRequestFilled(new AdColonyInterstitial(zoneId, listener));
        });
        return true;
    }

    public static boolean requestAdView(final String zoneId, final AdColonyAdViewListener listener, AdColonyAdSize size) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (context == null || zoneId.trim().isEmpty()) listener.onRequestNotFilled(new AdColonyZone(zoneId));
            else listener.onRequestFilled(new AdColonyAdView(context, zoneId, listener));
        });
        return true;
    }
}
