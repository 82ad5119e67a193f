package net.belvevo.view;

import net.belvevo.internal.common.Platform;

/**
 * Interstitial ad contract that takes a platform, app id and slot id, with loading and showing.
 */
public interface IBelvevoInterstitial {

    void load();
    void show();
    void setPlatform(Platform platform, String appId, String slotId);

}
