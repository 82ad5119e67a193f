// Stand-in for the ironSource SDK: com.ironsource.mediationsdk.IronSource (demand-only API).
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyBannerLayout;
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyInterstitialListener;
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyRewardedVideoListener;
import com.ironsource.mediationsdk.logger.IronSourceError;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class IronSource {
    private static String appKey;
    private static final Map<String, String> metaData = new HashMap<>();
    private static boolean consent;
    private static final Set<String> readyInterstitials = new HashSet<>();
    private static final Set<String> availableRewardedVideos = new HashSet<>();
    private static final Map<String, ISDemandOnlyBannerLayout> banners = new HashMap<>();
    private static ISDemandOnlyInterstitialListener interstitialListener;
    private static ISDemandOnlyRewardedVideoListener rewardedVideoListener;

    public enum AD_UNIT { REWARDED_VIDEO, INTERSTITIAL, BANNER }

    /**
     * Only records a non-blank app key and ignores the context and ad units, whereas the real SDK
     * initialises its networks for the listed units.
     */
    public static void initISDemandOnly(Context context, String appKey, AD_UNIT... adUnits) {
        if (appKey != null && !appKey.trim().isEmpty()) IronSource.appKey = appKey;
    }

    public static void setMetaData(String key, String value) {
        metaData.put(key, value);
    }

    public static void setConsent(boolean consent) {
        IronSource.consent = consent;
    }

    public static void setISDemandOnlyInterstitialListener(ISDemandOnlyInterstitialListener listener) {
        interstitialListener = listener;
    }

    public static void setISDemandOnlyRewardedVideoListener(ISDemandOnlyRewardedVideoListener listener) {
        rewardedVideoListener = listener;
    }

    public static boolean isISDemandOnlyInterstitialReady(String instanceId) {
        return readyInterstitials.contains(instanceId);
    }

    public static boolean isISDemandOnlyRewardedVideoAvailable(String instanceId) {
        return availableRewardedVideos.contains(instanceId);
    }

    private static boolean isValid(String instanceId) {
        return appKey != null && instanceId != null && !instanceId.trim().isEmpty();
    }

    private static IronSourceError invalidError() {
        return new IronSourceError(508, "init not done or instance id is empty");
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * Any non-blank instance id loads after init here, without fetching anything, whereas the real
     * SDK requests an ad and can fail for other reasons.
     */
    public static void loadISDemandOnlyInterstitial(Activity activity, String instanceId) {
        post(() -> {
            if (!isValid(instanceId)) {
                interstitialListener.onInterstitialAdLoadFailed(instanceId, invalidError());
                return;
            }
            readyInterstitials.add(instanceId);
            interstitialListener.onInterstitialAdReady(instanceId);
        });
    }

    public static void loadISDemandOnlyRewardedVideo(Activity activity, String instanceId) {
        post(() -> {
            if (!isValid(instanceId)) {
                rewardedVideoListener.onRewardedVideoAdLoadFailed(instanceId, invalidError());
                return;
            }
            availableRewardedVideos.add(instanceId);
            rewardedVideoListener.onRewardedVideoAdLoadSuccess(instanceId);
        });
    }

    public static void showISDemandOnlyInterstitial(String instanceId) {
        if (!readyInterstitials.remove(instanceId)) {
            post(() -> interstitialListener.onInterstitialAdShowFailed(instanceId, new IronSourceError(509, "no ad to show")));
            return;
        }
        post(() -> interstitialListener.onInterstitialAdOpened(instanceId));
        post(() -> interstitialListener.onInterstitialAdClosed(instanceId));
    }

    /**
     * Shows nothing: a loaded instance posts opened, rewarded and closed in turn, so every show
     * rewards, unlike the real SDK.
     */
    public static void showISDemandOnlyRewardedVideo(String instanceId) {
        if (!availableRewardedVideos.remove(instanceId)) {
            post(() -> rewardedVideoListener.onRewardedVideoAdShowFailed(instanceId, new IronSourceError(509, "no ad to show")));
            return;
        }
        post(() -> rewardedVideoListener.onRewardedVideoAdOpened(instanceId));
        post(() -> rewardedVideoListener.onRewardedVideoAdRewarded(instanceId));
        post(() -> rewardedVideoListener.onRewardedVideoAdClosed(instanceId));
    }

    public static void onPause(Activity activity) {}

    public static void onResume(Activity activity) {}

    public static ISDemandOnlyBannerLayout createBannerForDemandOnly(Activity activity, ISBannerSize size) {
        return new ISDemandOnlyBannerLayout(activity);
    }

    public static void loadISDemandOnlyBanner(Activity activity, ISDemandOnlyBannerLayout layout, String instanceId) {
        if (layout == null) return;
        if (isValid(instanceId)) banners.put(instanceId, layout);
        layout.load(instanceId, isValid(instanceId) ? null : invalidError());
    }

    public static void destroyISDemandOnlyBanner(String instanceId) {
        ISDemandOnlyBannerLayout layout = banners.remove(instanceId);
        if (layout != null) layout.removeBannerListener();
    }
}
