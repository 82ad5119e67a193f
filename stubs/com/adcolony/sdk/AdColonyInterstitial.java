// Stand-in for the AdColony SDK: com.adcolony.sdk.AdColonyInterstitial.
package com.adcolony.sdk;

import android.os.Handler;
import android.os.Looper;

public class AdColonyInterstitial {
    private final String zoneId;
    private final AdColonyInterstitialListener listener;
    private boolean expired;
    private boolean played;

    AdColonyInterstitial(String zoneId, AdColonyInterstitialListener listener) {
        this.zoneId = zoneId;
        this.listener = listener;
    }

    public String getZoneID() {
        return zoneId;
    }

    public boolean isExpired() {
        return expired;
    }

    /**
     * Shows nothing here: onOpened and onClosed are just posted, where AdColony plays a
     * full-screen ad.
     */
    public boolean show() {
        if (expired) return false;
        expired = true;
        Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> listener.onOpened(this));
        main.post(() -> {
            played = true;
            listener.onClosed(this);
        });
        return true;
    }

    /** True once the ad has played to its close. */
    public boolean cancel() {
        return played;
    }

    public boolean destroy() {
        expired = true;
        return true;
    }
}
