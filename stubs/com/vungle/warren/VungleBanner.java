// Stand-in for the Vungle SDK: com.vungle.warren.VungleBanner, a plain view.
package com.vungle.warren;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * This is an empty view that draws no banner creative: renderAd only posts the start and viewed
 * callbacks.
 */
public class VungleBanner extends FrameLayout {
    private final String placementId;
    private PlayAdCallback callback;
    private boolean rendered;

    VungleBanner(Context context, String placementId, PlayAdCallback callback) {
        super(context);
        this.placementId = placementId;
        this.callback = callback;
        setOnClickListener(v -> {
            if (rendered && this.callback != null) this.callback.onAdClick(placementId);
        });
    }

    public void renderAd() {
        if (rendered || callback == null) return;
        rendered = true;
        Vungle.post(() -> callback.onAdStart(placementId));
        Vungle.post(() -> callback.onAdViewed(placementId));
    }

    public void destroyAd() {
        if (getParent() instanceof ViewGroup) ((ViewGroup) getParent()).removeView(this);
        if (rendered && callback != null) {
            PlayAdCallback ended = callback;
            Vungle.post(() -> ended.onAdEnd(placementId));
        }
        callback = null;
    }
}
