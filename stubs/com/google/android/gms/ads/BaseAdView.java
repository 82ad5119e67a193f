// Stand-in for Google Mobile Ads: com.google.android.gms.ads.BaseAdView, the banner view (a FrameLayout; shown -> impression, click -> clicked/opened).
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;
import standin.StandInAds;

public abstract class BaseAdView extends FrameLayout {
    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener;

    protected BaseAdView(Context context) {
        super(context);
        setOnClickListener(v -> {
            if (adListener == null) return;
            adListener.onAdClicked();
            adListener.onAdOpened();
        });
    }

    public String getAdUnitId() { return adUnitId; }

    public void setAdUnitId(String adUnitId) { this.adUnitId = adUnitId; }

    public AdSize getAdSize() { return adSize; }

    public void setAdSize(AdSize adSize) { this.adSize = adSize; }

    public AdListener getAdListener() { return adListener; }

    public void setAdListener(AdListener adListener) { this.adListener = adListener; }

    /**
     * Makes no request and puts no ad in this view: any non-blank ad unit id loads, where Google
     * Mobile Ads fetches a banner.
     */
    public void loadAd(AdRequest request) {
        StandInAds.post(() -> {
            if (adListener == null) return;
            if (StandInAds.isBlank(adUnitId)) {
                adListener.onAdFailedToLoad(LoadAdError.blankAdUnitId());
                adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
                return;
            }
            adListener.onAdLoaded();
            StandInAds.onShown(this, () -> { if (adListener != null) adListener.onAdImpression(); });
        });
    }

    public void pause() {}

    public void resume() {}

    public void destroy() { adListener = null; }
}
