// Stand-in for the optional network-monitoring module that the SDK loads by reflection: records its initialize calls.
package jp.co.glossom.adfnetworkmonitoring;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AdfNetworkMonitoring {
    /** "appId trackingId sdkVersion" per initialize call. */
    public static final List<String> initializeCalls = new CopyOnWriteArrayList<>();

    private AdfNetworkMonitoring() {
    }

    public static void initialize(Context context, String appId, String trackingId, String sdkVersion) {
        initializeCalls.add(appId + " " + trackingId + " " + sdkVersion);
    }
}
