// Stand-in for the Vungle SDK: com.vungle.warren.Banners.
package com.vungle.warren;

import com.vungle.warren.error.VungleException;
import java.util.HashMap;
import java.util.Map;

/**
 * Unlike Vungle, no banner is fetched here: a load succeeds once Vungle is initialized and the id
 * is non-blank.
 */
public class Banners {
    private static final Map<String, AdConfig.AdSize> loadedBanners = new HashMap<>();

    public static void loadBanner(String placementId, BannerAdConfig config, LoadAdCallback callback) {
        Vungle.post(() -> {
            if (!Vungle.isInitialized() || Vungle.isBlank(placementId)) {
                callback.onError(placementId, new VungleException(Vungle.isInitialized() ? VungleException.MISSING_ID : VungleException.NOT_INITIALIZED));
                return;
            }
            loadedBanners.put(placementId, config.size);
            callback.onAdLoad(placementId);
        });
    }

    public static VungleBanner getBanner(String placementId, BannerAdConfig config, PlayAdCallback callback) {
        if (loadedBanners.get(placementId) != config.size) return null;
        loadedBanners.remove(placementId);
        return new VungleBanner(Vungle.context, placementId, callback);
    }
}
