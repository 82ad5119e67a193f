// Stand-in for Google Mobile Ads: com.google.android.gms.ads.nativead.NativeAdView (a FrameLayout; shown -> impression, click -> clicked/opened).
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import standin.StandInAds;

public class NativeAdView extends FrameLayout {
    private MediaView mediaView;
    private View headlineView, bodyView, callToActionView, iconView, advertiserView, starRatingView, priceView, storeView;
    private NativeAd nativeAd;

    public NativeAdView(Context context) { super(context); }

    public void setNativeAd(NativeAd ad) {
        nativeAd = ad;
        // Only the view itself and the asset views already set get a click listener here, and the
        // star rating, price and store views never do, whereas the real view treats every
        // registered asset view as clickable.
        for (View view : new View[] {this, mediaView, headlineView, bodyView, callToActionView, iconView, advertiserView}) {
            if (view != null) view.setOnClickListener(v -> { if (nativeAd != null) nativeAd.reportClick(); });
        }
        StandInAds.onShown(this, () -> { if (nativeAd != null) nativeAd.reportImpression(); });
    }

    public void destroy() { nativeAd = null; }

    public MediaView getMediaView() { return mediaView; }
    public void setMediaView(MediaView view) { mediaView = view; }
    public View getHeadlineView() { return headlineView; }
    public void setHeadlineView(View view) { headlineView = view; }
    public View getBodyView() { return bodyView; }
    public void setBodyView(View view) { bodyView = view; }
    public View getCallToActionView() { return callToActionView; }
    public void setCallToActionView(View view) { callToActionView = view; }
    public View getIconView() { return iconView; }
    public void setIconView(View view) { iconView = view; }
    public View getAdvertiserView() { return advertiserView; }
    public void setAdvertiserView(View view) { advertiserView = view; }
    public View getStarRatingView() { return starRatingView; }
    public void setStarRatingView(View view) { starRatingView = view; }
    public View getPriceView() { return priceView; }
    public void setPriceView(View view) { priceView = view; }
    public View getStoreView() { return storeView; }
    public void setStoreView(View view) { storeView = view; }
}
