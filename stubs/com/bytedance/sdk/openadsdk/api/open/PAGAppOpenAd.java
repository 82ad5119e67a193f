// Stand-in for Pangle: com.bytedance.sdk.openadsdk.api.open.PAGAppOpenAd (answers on the main looper; shows, then is dismissed).
package com.bytedance.sdk.openadsdk.api.open;

import android.app.Activity;
import standin.StandInAds;

public final class PAGAppOpenAd {
    private static final int ERROR_BLANK_SLOT = 40006;

    private PAGAppOpenAdInteractionCallback callback;

    private PAGAppOpenAd() {}

    public static void loadAd(String slotId, PAGAppOpenRequest request, PAGAppOpenAdLoadListener listener) {
        StandInAds.post(() -> {
            if (StandInAds.isBlank(slotId)) listener.onError(ERROR_BLANK_SLOT, "slot id is blank");
            else listener.onAdLoaded(new PAGAppOpenAd());
        });
    }

    public void setAdInteractionListener(PAGAppOpenAdInteractionCallback callback) { this.callback = callback; }

    /**
     * Ignores the activity and shows nothing: it only posts onAdShowed then onAdDismissed, where
     * Pangle opens a full-screen ad.
     */
    public void show(Activity activity) {
        StandInAds.post(() -> { if (callback != null) callback.onAdShowed(); },
                () -> { if (callback != null) callback.onAdDismissed(); });
    }
}
