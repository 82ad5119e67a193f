// Stand-in for Google Mobile Ads: com.google.android.gms.ads.appopen.AppOpenAd (shows by calling back on the main looper).
package com.google.android.gms.ads.appopen;

import android.app.Activity;
import android.content.Context;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import standin.StandInAds;

public final class AppOpenAd {
    public static final int APP_OPEN_AD_ORIENTATION_PORTRAIT = 1;

    private FullScreenContentCallback fullScreenContentCallback;

    private AppOpenAd() {}

    public static void load(Context context, String adUnitId, AdRequest request, int orientation, AppOpenAdLoadCallback callback) {
        StandInAds.post(() -> {
            if (StandInAds.isBlank(adUnitId)) callback.onAdFailedToLoad(LoadAdError.blankAdUnitId());
            else callback.onAdLoaded(new AppOpenAd());
        });
    }

    public FullScreenContentCallback getFullScreenContentCallback() { return fullScreenContentCallback; }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) { fullScreenContentCallback = callback; }

    /**
     * Shows nothing: it only hands the showed, impression and dismissed callbacks to
     * StandInAds.post, whereas the real ad displays full-screen content until the user closes it.
     */
    public void show(Activity activity) {
        StandInAds.post(() -> { if (fullScreenContentCallback != null) fullScreenContentCallback.onAdShowedFullScreenContent(); },
                () -> { if (fullScreenContentCallback != null) fullScreenContentCallback.onAdImpression(); },
                () -> { if (fullScreenContentCallback != null) fullScreenContentCallback.onAdDismissedFullScreenContent(); });
    }

    public abstract static class AppOpenAdLoadCallback {
        public void onAdLoaded(AppOpenAd ad) {}

        public void onAdFailedToLoad(LoadAdError error) {}
    }
}
