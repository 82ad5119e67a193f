// Stand-in for the Mintegral SDK: com.mbridge.msdk.out.MBSplashHandler.
package com.mbridge.msdk.out;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class MBSplashHandler {
    private final MBridgeIds ids;
    private MBSplashLoadListener loadListener;
    private MBSplashShowListener showListener;
    private View logoView;
    private int orientation;
    private boolean ready;

    public MBSplashHandler(String placementId, String unitId) {
        ids = new MBridgeIds(placementId, unitId);
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public void setSplashLoadListener(MBSplashLoadListener listener) {
        loadListener = listener;
    }

    public void setSplashShowListener(MBSplashShowListener listener) {
        showListener = listener;
    }

    public void setLogoView(View view, int width, int height) {
        view.setLayoutParams(new FrameLayout.LayoutParams(width, height));
        logoView = view;
    }

    public boolean isReady() {
        return ready;
    }

    public void preLoad() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (loadListener == null) return;
            if (!ids.isValid()) {
                loadListener.onLoadFailed(ids, "placement id or unit id is empty", 1);
                return;
            }
            ready = true;
            loadListener.onLoadSuccessed(ids, 1);
        });
    }

    public void show(ViewGroup container) {
        Handler main = new Handler(Looper.getMainLooper());
        if (!ready || container == null) {
            main.post(() -> {
                if (showListener != null) showListener.onShowFailed(ids, "no ad is ready");
            });
            return;
        }
        ready = false;
        FrameLayout adView = new FrameLayout(container.getContext());
        adView.setOnClickListener(v -> {
            if (showListener != null) showListener.onAdClicked(ids);
        });
        if (logoView != null && logoView.getParent() == null) adView.addView(logoView);
        container.addView(adView);
        main.post(() -> {
            if (showListener != null) showListener.onShowSuccessed(ids);
        });
        main.post(() -> {
            if (showListener != null) showListener.onAdTick(ids, 0);
        });
        main.post(() -> {
            container.removeView(adView);
            if (showListener != null) showListener.onDismiss(ids, 1);
        });
    }

    public void onDestroy() {
        ready = false;
        loadListener = null;
        showListener = null;
    }
}
