package jp.tjkapp.adfurikunsdk.moviereward

/**
 * An object to access the information of a rectangle ad.
 */
class AdfurikunRectangleAdInfo(worker: NativeAdWorker?, adNetworkKey: String, adId: String?, parts: Any? = null) :
    AdfurikunNativeAdInfo(worker, adNetworkKey, adId, parts)
