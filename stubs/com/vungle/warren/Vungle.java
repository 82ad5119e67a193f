// Stand-in for the Vungle SDK: com.vungle.warren.Vungle.
package com.vungle.warren;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.vungle.warren.error.VungleException;
import java.util.HashSet;
import java.util.Set;

/**
 * Unlike Vungle, nothing goes over the network here. init succeeds for any non-blank app id, and
 * loadAd succeeds at once after that.
 */
public class Vungle {
    static Context context;
    private static boolean initialized;
    private static boolean coppa;
    private static Consent consent;
    private static String consentVersion;
    private static final Set<String> loadedPlacements = new HashSet<>();

    public enum Consent { OPTED_IN, OPTED_OUT }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    public static void init(String appId, Context context, InitCallback callback) {
        post(() -> {
            if (isBlank(appId)) {
                callback.onError(new VungleException(VungleException.MISSING_ID));
                return;
            }
            Vungle.context = context.getApplicationContext();
            initialized = true;
            callback.onSuccess();
        });
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void updateUserCoppaStatus(boolean isChildDirected) {
        coppa = isChildDirected;
    }

    public static void updateConsentStatus(Consent status, String version) {
        consent = status;
        consentVersion = version;
    }

    public static void loadAd(String placementId, AdConfig config, LoadAdCallback callback) {
        post(() -> {
            if (!initialized || isBlank(placementId)) {
                callback.onError(placementId, new VungleException(initialized ? VungleException.MISSING_ID : VungleException.NOT_INITIALIZED));
                return;
            }
            loadedPlacements.add(placementId);
            callback.onAdLoad(placementId);
        });
    }

    public static boolean canPlayAd(String placementId) {
        return loadedPlacements.contains(placementId);
    }

    /**
     * No video plays here: the callbacks come in a row and always report the ad as viewed,
     * rewarded and completed.
     */
    public static void playAd(String placementId, AdConfig config, PlayAdCallback callback) {
        if (!loadedPlacements.remove(placementId)) {
            post(() -> callback.onError(placementId, new VungleException(VungleException.NO_AD)));
            return;
        }
        post(() -> callback.onAdStart(placementId));
        post(() -> callback.onAdViewed(placementId));
        post(() -> callback.onAdRewarded(placementId));
        post(() -> callback.onAdEnd(placementId, true, false));
        post(() -> callback.onAdEnd(placementId));
    }
}
