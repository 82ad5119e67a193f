// Stand-in for the Mintegral SDK: com.mbridge.msdk.out.MBBannerView, a plain view.
package com.mbridge.msdk.out;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class MBBannerView extends FrameLayout {
    private MBridgeIds ids = new MBridgeIds(null, null);
    private BannerAdListener listener;
    private boolean loaded;

    public MBBannerView(Context context) {
        super(context);
        setOnClickListener(v -> {
            if (loaded && listener != null) listener.onClick(ids);
        });
    }

    /**
     * The size is ignored, whereas the real view lays out a creative of that size.
     */
    public void init(BannerSize size, String placementId, String unitId) {
        ids = new MBridgeIds(placementId, unitId);
    }

    public void setBannerAdListener(BannerAdListener listener) {
        this.listener = listener;
    }

    public void load() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) return;
            if (!ids.isValid()) {
                listener.onLoadFailed(ids, "placement id or unit id is empty");
                return;
            }
            loaded = true;
            listener.onLoadSuccessed(ids);
            if (isAttachedToWindow()) listener.onLogImpression(ids);
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (loaded && listener != null) listener.onLogImpression(ids);
    }

    public void release() {
        listener = null;
        loaded = false;
    }
}
