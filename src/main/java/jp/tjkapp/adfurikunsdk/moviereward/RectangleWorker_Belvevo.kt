package jp.tjkapp.adfurikunsdk.moviereward

/**
 * Belvevo Rectangle
 */
class RectangleWorker_Belvevo(adNetworkKey: String) : BannerWorker_Belvevo(adNetworkKey)
