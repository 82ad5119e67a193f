package jp.tjkapp.adfurikunsdk.moviereward

/**
 * An object to access the information of a banner ad.
 */
class AdfurikunBannerAdInfo(worker: NativeAdWorker?, adNetworkKey: String, adId: String?) :
    AdfurikunNativeAdInfo(worker, adNetworkKey, adId)
