// Stand-in for the Tapjoy SDK: com.tapjoy.Tapjoy.
package com.tapjoy;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Unlike Tapjoy, this stub contacts no server, so any non-blank key connects. getVersion gives a
 * fixed string rather than the SDK's own version.
 */
public class Tapjoy {
    private static boolean debugEnabled;
    private static Activity activity;
    private static boolean limitedConnected;

    public static void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    public static void setActivity(Activity activity) {
        Tapjoy.activity = activity;
    }

    public static boolean isLimitedConnected() {
        return limitedConnected;
    }

    public static boolean limitedConnect(Context context, String sdkKey, TJConnectListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (sdkKey == null || sdkKey.trim().isEmpty()) {
                listener.onConnectFailure();
                return;
            }
            limitedConnected = true;
            listener.onConnectSuccess();
        });
        return true;
    }

    public static String getVersion() {
        return "1.0.0";
    }

    public static TJPlacement getLimitedPlacement(String placementName, TJPlacementListener listener) {
        return new TJPlacement(placementName, listener);
    }
}
