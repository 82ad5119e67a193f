// Stand-in for Facebook Audience Network: com.facebook.ads.AdSettings (the class the factories probe for the network).
package com.facebook.ads;

public final class AdSettings {
    private AdSettings() {}
}
