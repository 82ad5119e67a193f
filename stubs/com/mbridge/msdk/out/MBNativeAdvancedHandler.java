// Stand-in for the Mintegral SDK: com.mbridge.msdk.out.MBNativeAdvancedHandler.
package com.mbridge.msdk.out;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class MBNativeAdvancedHandler {
    private final Activity activity;
    private final MBridgeIds ids;
    private NativeAdvancedAdListener listener;
    private FrameLayout adView;
    private int width;
    private int height;
    private MBMultiStateEnum closeButtonState;
    private int playMuteState;
    private int autoLoopPlay;

    public MBNativeAdvancedHandler(Activity activity, String placementId, String unitId) {
        this.activity = activity;
        ids = new MBridgeIds(placementId, unitId);
    }

    public void setAdListener(NativeAdvancedAdListener listener) {
        this.listener = listener;
    }

    public void setNativeViewSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Stored only: this stub has no close button, mute or looping to apply it to.
     */
    public void setCloseButtonState(MBMultiStateEnum state) {
        closeButtonState = state;
    }

    public void setPlayMuteState(int state) {
        playMuteState = state;
    }

    public void autoLoopPlay(int mode) {
        autoLoopPlay = mode;
    }

    /**
     * Builds an empty FrameLayout of the set size on the first successful load and reuses it,
     * whereas the real handler renders the ad's creative.
     */
    public void load() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) return;
            if (!ids.isValid()) {
                listener.onLoadFailed(ids, "placement id or unit id is empty");
                return;
            }
            if (adView == null) {
                adView = new FrameLayout(activity);
                adView.setLayoutParams(new ViewGroup.LayoutParams(width, height));
                adView.setOnClickListener(v -> {
                    if (listener != null) listener.onClick(ids);
                });
                adView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                    @Override
                    public void onViewAttachedToWindow(View v) {
                        if (listener != null) listener.onLogImpression(ids);
                    }

                    @Override
                    public void onViewDetachedFromWindow(View v) {
                    }
                });
            }
            listener.onLoadSuccessed(ids);
        });
    }

    public ViewGroup getAdViewGroup() {
        return adView;
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void release() {
        listener = null;
        adView = null;
    }
}
