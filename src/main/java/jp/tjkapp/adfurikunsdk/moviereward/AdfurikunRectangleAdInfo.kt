package jp.tjkapp.adfurikunsdk.moviereward

import android.view.View

/**
 * An object to access the information of a rectangle ad.
 */
class AdfurikunRectangleAdInfo(worker: NativeAdWorker?, adNetworkKey: String, adId: String?, parts: Any? = null) :
    AdfurikunNativeAdInfo(worker, adNetworkKey, adId, parts) {
    /** The view of the ad, for the app to add to its layout. */
    val adView: View?
        get() = worker?.getNativeAdView()
}
