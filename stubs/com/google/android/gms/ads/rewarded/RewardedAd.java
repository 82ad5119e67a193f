// Stand-in for Google Mobile Ads: com.google.android.gms.ads.rewarded.RewardedAd (shows by calling back on the main looper).
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import standin.StandInAds;

public final class RewardedAd {
    private FullScreenContentCallback fullScreenContentCallback;

    private RewardedAd() {}

    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback callback) {
        StandInAds.post(() -> {
            if (StandInAds.isBlank(adUnitId)) callback.onAdFailedToLoad(LoadAdError.blankAdUnitId());
            else callback.onAdLoaded(new RewardedAd());
        });
    }

    public FullScreenContentCallback getFullScreenContentCallback() { return fullScreenContentCallback; }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) { fullScreenContentCallback = callback; }

    /**
     * Displays nothing and rewards on every show, passing an empty reward item with no amount or
     * type, whereas the real ad rewards only once the user has earned it.
     */
    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        StandInAds.post(() -> { if (fullScreenContentCallback != null) fullScreenContentCallback.onAdShowedFullScreenContent(); },
                () -> { if (fullScreenContentCallback != null) fullScreenContentCallback.onAdImpression(); },
                () -> listener.onUserEarnedReward(new RewardItem() {}),
                () -> { if (fullScreenContentCallback != null) fullScreenContentCallback.onAdDismissedFullScreenContent(); });
    }
}
