// Stand-in for the AdColony SDK: com.adcolony.sdk.AdColonyAdSize.
package com.adcolony.sdk;

public class AdColonyAdSize {
    public static final AdColonyAdSize BANNER = new AdColonyAdSize();
    public static final AdColonyAdSize MEDIUM_RECTANGLE = new AdColonyAdSize();

    private AdColonyAdSize() {}
}
