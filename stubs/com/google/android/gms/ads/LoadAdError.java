// Stand-in for Google Mobile Ads: com.google.android.gms.ads.LoadAdError.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(int code, String message) { super(code, message); }

    /** What a load with a blank ad unit id gets. */
    public static LoadAdError blankAdUnitId() { return new LoadAdError(AdRequest.ERROR_CODE_INVALID_REQUEST, "Ad unit id is blank"); }
}
