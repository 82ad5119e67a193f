package jp.tjkapp.adfurikunsdk.moviereward

import android.view.View

/**
 * An object to access the information of a banner ad.
 */
class AdfurikunBannerAdInfo(worker: NativeAdWorker?, adNetworkKey: String, adId: String?) :
    AdfurikunNativeAdInfo(worker, adNetworkKey, adId) {
    /** The view of the ad, for the app to add to its layout. */
    val adView: View?
        get() = worker?.getNativeAdView()
}
