package jp.tjkapp.adfurikunsdk.moviereward

/**
 * Mintegral Rectangle
 */
class RectangleWorker_Mintegral(adNetworkKey: String) : BannerWorker_Mintegral(adNetworkKey)
