// Stand-in for Google Mobile Ads: com.google.android.gms.ads.nativead.NativeAd (no ad copy: text assets are empty, no icon, no video).
package com.google.android.gms.ads.nativead;

import android.graphics.drawable.Drawable;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.ads.VideoController;

public final class NativeAd {
    private AdListener adListener;
    private final MediaContent mediaContent;
    private boolean impressionRecorded;

    public NativeAd(AdListener adListener) {
        this.adListener = adListener;
        VideoController videoController = new VideoController();
        mediaContent = new MediaContent() {
            @Override public boolean hasVideoContent() { return false; }
            @Override public VideoController getVideoController() { return videoController; }
        };
    }

    public String getHeadline() { return ""; }

    public String getBody() { return ""; }

    public String getAdvertiser() { return null; }

    public String getCallToAction() { return null; }

    public Image getIcon() { return null; }

    public MediaContent getMediaContent() { return mediaContent; }

    /**
     * Only drops the listener, whereas the real destroy also releases the ad's resources.
     */
    public void destroy() { adListener = null; }

    void reportImpression() {
        if (impressionRecorded || adListener == null) return;
        impressionRecorded = true;
        adListener.onAdImpression();
    }

    void reportClick() {
        if (adListener == null) return;
        adListener.onAdClicked();
        adListener.onAdOpened();
    }

    public abstract static class Image {
        public abstract Drawable getDrawable();
    }

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd ad);
    }
}
