// Stand-in for Pangle: com.bytedance.sdk.openadsdk.api.init.PAGSdk (init succeeds, answering on the main looper).
package com.bytedance.sdk.openadsdk.api.init;

import android.content.Context;
import standin.StandInAds;

public final class PAGSdk {
    private static Context appContext;

    private PAGSdk() {}

    public static void init(Context context, PAGConfig config, PAGInitCallback callback) {
        appContext = context.getApplicationContext();
        StandInAds.post(callback::success);
    }

    /** Stand-in only: the context given to init, for ad views (Pangle's loads take none). */
    public static Context getAppContext() { return appContext; }

    public static String getSDKVersion() { return "stand-in"; }

    public interface PAGInitCallback {
        void success();

        void fail(int code, String message);
    }
}
