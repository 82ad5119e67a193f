// Stand-in for the Vungle SDK: com.vungle.warren.BannerAdConfig.
package com.vungle.warren;

public class BannerAdConfig {
    final AdConfig.AdSize size;

    public BannerAdConfig(AdConfig.AdSize size) {
        this.size = size;
    }
}
