// Stand-in for the Mintegral SDK: com.mbridge.msdk.out.MBSplashHandler.
package com.mbridge.msdk.out;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Unlike the Mintegral SDK, no ad is fetched here: preLoad succeeds whenever both ids are
 * non-blank.
 */
public class MBSplashHandler {
    private final MBridgeIds ids;
    private MBSplashLoadListener loadCallback;
    private MBSplashShowListener showCallback;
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
        loadCallback = listener;
    }

    public void setSplashShowListener(MBSplashShowListener listener) {
        showCallback = listener;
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
            if (loadCallback == null) return;
            if (!ids.isValid()) {
                loadCallback.onLoadFailed(ids, "placement id or unit id is empty", 1);
                return;
            }
            ready = true;
            loadCallback.onLoadSuccessed(ids, 1);
        });
    }

    /**
     * Instead of a splash ad that counts down, this adds an empty view holding only the logo,
     * sends one tick of 0 and then dismisses at once.
     */
    public void show(ViewGroup container) {
        Handler main = new Handler(Looper.getMainLooper());
        if (!ready || container == null) {
            main.post(() -> {
                if (showCallback != null) showCallback.onShowFailed(ids, "no ad is ready");
            });
            return;
        }
        ready = false;
        FrameLayout adView = new FrameLayout(container.getContext());
        adView.setOnClickListener(v -> {
            if (showCallback != null) showCallback.onAdClicked(ids);
        });
        if (logoView != null && logoView.getParent() == null) adView.addView(logoView);
        container.addView(adView);
        main.post(() -> {
            if (showCallback != null) showCallback.onShowSuccessed(ids);
        });
        main.post(() -> {
            if (showCallback != null) showCallback.onAdTick(ids, 0);
        });
        main.post(() -> {
            container.removeView(adView);
            if (showCallback != null) showCallback.onDismiss(ids, 1);
        });
    }

    public void onDestroy() {
        ready = false;
        loadCallback = null;
        showCallback = null;
    }
}
