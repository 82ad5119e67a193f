/*
 * Holds an advertising id and its limit-ad-tracking flag. The constructor turns a null id into an
 * empty string, so getAdvertisingId never returns null. isEmpty treats a null holder and an empty
 * id alike, and toString formats with Locale.ROOT.
 */
package net.belvevo.internal.model;

import java.util.Locale;

public class AdvertisingId {
    private final String advertisingId;
    private final boolean limitAdTrackingEnabled;

    public AdvertisingId(String advertisingId, boolean limitAdTrackingEnabled) {
        this.advertisingId = advertisingId == null ? "" : advertisingId;
        this.limitAdTrackingEnabled = limitAdTrackingEnabled;
    }

    public static boolean isEmpty(AdvertisingId id) {
        return id == null || id.advertisingId.isEmpty();
    }

    public String getAdvertisingId() {
        return advertisingId;
    }

    public boolean isLimitAdTrackingEnabled() {
        return limitAdTrackingEnabled;
    }

    @Override
    public String toString() {
        return String.format(Locale.ROOT, "%s (lat: %b)", advertisingId, limitAdTrackingEnabled);
    }
}
