// Stand-in for Pangle: com.bytedance.sdk.openadsdk.api.banner.PAGBannerAd (its view is a FrameLayout; shown -> onAdShowed, click -> onAdClicked).
package com.bytedance.sdk.openadsdk.api.banner;

import android.content.Context;
import com.bytedance.sdk.openadsdk.api.init.PAGSdk;
import android.view.View;
import android.widget.FrameLayout;
import standin.StandInAds;

public final class PAGBannerAd {
    private static final int ERROR_BLANK_SLOT = 40006;
    private static final int ERROR_NOT_INITIALIZED = 40000;

    private final FrameLayout bannerView;
    private PAGBannerAdInteractionListener listener;

    private PAGBannerAd(Context context) {
        bannerView = new FrameLayout(context);
        bannerView.setOnClickListener(v -> { if (listener != null) listener.onAdClicked(); });
        StandInAds.onShown(bannerView, () -> { if (listener != null) listener.onAdShowed(); });
    }

    /**
     * Sends no request: any non-blank slot loads once PAGSdk has a context, unlike Pangle, which
     * fetches ads from its servers.
     */
    public static void loadAd(String slotId, PAGBannerRequest request, PAGBannerAdLoadListener listener) {
        StandInAds.post(() -> {
            if (StandInAds.isBlank(slotId)) listener.onError(ERROR_BLANK_SLOT, "slot id is blank");
            else if (PAGSdk.getAppContext() == null) listener.onError(ERROR_NOT_INITIALIZED, "PAGSdk is not initialized");
            else listener.onAdLoaded(new PAGBannerAd(PAGSdk.getAppContext()));
        });
    }

    public View getBannerView() { return bannerView; }

    public void setAdInteractionListener(PAGBannerAdInteractionListener listener) { this.listener = listener; }

    public void destroy() { listener = null; }
}
