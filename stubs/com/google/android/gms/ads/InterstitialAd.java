// Stand-in for Google Mobile Ads: the legacy com.google.android.gms.ads.InterstitialAd (answers on the main looper).
package com.google.android.gms.ads;

import android.content.Context;
import standin.StandInAds;

public final class InterstitialAd {
    private String adUnitId;
    private AdListener adListener;
    private boolean loading;
    private boolean loaded;

    public InterstitialAd(Context context) {}

    public String getAdUnitId() { return adUnitId; }

    public void setAdUnitId(String adUnitId) { this.adUnitId = adUnitId; }

    public AdListener getAdListener() { return adListener; }

    public void setAdListener(AdListener adListener) { this.adListener = adListener; }

    public boolean isLoading() { return loading; }

    public boolean isLoaded() { return loaded; }

    public void loadAd(AdRequest request) {
        loading = true;
        StandInAds.post(() -> {
            loading = false;
            loaded = !StandInAds.isBlank(adUnitId);
            if (adListener == null) return;
            if (loaded) adListener.onAdLoaded();
            else {
                adListener.onAdFailedToLoad(LoadAdError.blankAdUnitId());
                adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
            }
        });
    }

    /**
     * Displays nothing: it posts opened, impression and closed in turn, where Google Mobile Ads
     * shows the ad full screen until the user closes it.
     */
    public void show() {
        if (!loaded) return;
        loaded = false;
        StandInAds.post(() -> { if (adListener != null) adListener.onAdOpened(); },
                () -> { if (adListener != null) adListener.onAdImpression(); },
                () -> { if (adListener != null) adListener.onAdClosed(); });
    }
}
