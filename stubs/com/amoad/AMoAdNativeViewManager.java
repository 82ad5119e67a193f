// Stand-in for the AMoAd SDK: com.amoad.AMoAdNativeViewManager.
package com.amoad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AMoAdNativeViewManager {
    private static AMoAdNativeViewManager instance;
    private final Set<String> preparedSids = new HashSet<>();
    private final Map<String, Runnable> rendered = new HashMap<>();

    public static synchronized AMoAdNativeViewManager getInstance(Context context) {
        if (instance == null) instance = new AMoAdNativeViewManager();
        return instance;
    }

    public void prepareAd(String sid, boolean iconEnabled, boolean imageEnabled) {
        if (sid != null && !sid.trim().isEmpty()) preparedSids.add(sid);
    }

    /**
     * Renders nothing and fetches no ad. A prepared sid with a view gets success callbacks, unlike
     * AMoAd, which loads the ad over the network.
     */
    public void renderAd(String sid, String tag, View templateView, AMoAdNativeFailureListener failureListener,
                         AMoAdNativeListener listener, Object extra1, Object extra2) {
        Runnable deliver = () -> {
            templateView.setOnClickListener(v -> listener.onClicked(sid, tag, templateView));
            listener.onReceived(sid, tag, templateView, AMoAdNativeListener.Result.Success);
            listener.onImageReceived(sid, tag, templateView, AMoAdNativeListener.Result.Success);
            if (templateView instanceof AMoAdNativeMainVideoView) ((AMoAdNativeMainVideoView) templateView).render();
        };
        if (templateView == null || !preparedSids.contains(sid)) {
            new Handler(Looper.getMainLooper()).post(() -> failureListener.onFailure(sid, tag, templateView));
            return;
        }
        rendered.put(sid + "/" + tag, deliver);
        new Handler(Looper.getMainLooper()).post(deliver);
    }

    public void updateAd(String sid, String tag) {
        Runnable deliver = rendered.get(sid + "/" + tag);
        if (deliver != null) new Handler(Looper.getMainLooper()).post(deliver);
    }
}
