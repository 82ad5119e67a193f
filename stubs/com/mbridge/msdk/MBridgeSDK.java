// Stand-in for the Mintegral SDK: com.mbridge.msdk.MBridgeSDK.
package com.mbridge.msdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.mbridge.msdk.out.SDKInitStatusListener;
import java.util.HashMap;
import java.util.Map;

public class MBridgeSDK {
    private boolean coppa;
    private int consentStatus;

    public Map<String, String> getMBConfigurationMap(String appId, String appKey) {
        if (appId == null || appId.trim().isEmpty() || appKey == null || appKey.trim().isEmpty()) return null;
        Map<String, String> config = new HashMap<>();
        config.put("appId", appId);
        config.put("appKey", appKey);
        return config;
    }

    public void setCoppaStatus(Context context, boolean isChildDirected) {
        coppa = isChildDirected;
    }

    public void setConsentStatus(Context context, int status) {
        consentStatus = status;
    }

    /**
     * Succeeds for any map that holds an appId, without contacting servers, unlike the real init.
     */
    public void init(Map<String, String> config, Context context, SDKInitStatusListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (config != null && config.containsKey("appId")) listener.onInitSuccess();
            else listener.onInitFail("app id or app key is empty");
        });
    }
}
