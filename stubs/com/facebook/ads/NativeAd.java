// Stand-in for Facebook Audience Network: com.facebook.ads.NativeAd (loads on the main looper with no ad copy; registered views report impression and clicks).
package com.facebook.ads;

import android.content.Context;
import android.view.View;
import java.util.Collections;
import java.util.List;
import standin.StandInAds;

public class NativeAd implements Ad {
    /** The code a load with a blank placement id gets. */
    public static final int ERROR_CODE_BLANK_PLACEMENT = 1011;

    private final String placementId;
    private NativeAdListener listener;
    private boolean loaded;
    private boolean impressionLogged;

    public NativeAd(Context context, String placementId) { this.placementId = placementId; }

    @Override public String getPlacementId() { return placementId; }

    public NativeAdLoadConfigBuilder buildLoadAdConfig() {
        return new NativeAdLoadConfigBuilder() {
            @Override public NativeAdLoadConfigBuilder withAdListener(NativeAdListener adListener) {
                listener = adListener;
                return this;
            }

            @Override public NativeLoadAdConfig build() { return new NativeLoadAdConfig() {}; }
        };
    }

    public void loadAd(NativeLoadAdConfig config) {
        StandInAds.post(() -> {
            loaded = !StandInAds.isBlank(placementId);
            if (listener == null) return;
            if (loaded) listener.onAdLoaded(this);
            else listener.onError(this, new AdError(ERROR_CODE_BLANK_PLACEMENT, "placement id is blank"));
        });
    }

    public boolean isAdLoaded() { return loaded; }

    /**
     * Gives no ad copy here, where Audience Network returns the loaded ad's headline.
     */
    public String getAdHeadline() { return ""; }

    public String getAdBodyText() { return ""; }

    public void registerViewForInteraction(View view, MediaView mediaView, List<View> clickableViews) {
        for (View clickable : clickableViews != null ? clickableViews : Collections.singletonList(view)) {
            clickable.setOnClickListener(v -> { if (listener != null) listener.onAdClicked(this); });
        }
        StandInAds.onShown(view, () -> {
            if (impressionLogged || listener == null) return;
            impressionLogged = true;
            listener.onLoggingImpression(this);
        });
    }

    /**
     * Does nothing here, so the click listeners set in registerViewForInteraction stay on the
     * views, where Audience Network unregisters them.
     */
    public void unregisterView() {}

    @Override public void destroy() { listener = null; }

    public interface NativeAdLoadConfigBuilder {
        NativeAdLoadConfigBuilder withAdListener(NativeAdListener listener);

        NativeLoadAdConfig build();
    }

    public interface NativeLoadAdConfig {
    }
}
