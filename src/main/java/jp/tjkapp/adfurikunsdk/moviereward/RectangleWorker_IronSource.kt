package jp.tjkapp.adfurikunsdk.moviereward

/**
 * IronSource Rectangle
 */
class RectangleWorker_IronSource(adNetworkKey: String) : BannerWorker_IronSource(adNetworkKey)
