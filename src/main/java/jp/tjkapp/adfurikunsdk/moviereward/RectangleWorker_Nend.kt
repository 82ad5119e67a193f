package jp.tjkapp.adfurikunsdk.moviereward

/**
 * Nend Rectangle
 */
class RectangleWorker_Nend(adNetworkKey: String) : BannerWorker_Nend(adNetworkKey)
