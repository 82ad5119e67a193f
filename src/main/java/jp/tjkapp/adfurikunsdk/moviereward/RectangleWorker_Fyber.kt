package jp.tjkapp.adfurikunsdk.moviereward

/**
 * fyber Rectangle
 */
class RectangleWorker_Fyber(adNetworkKey: String) : BannerWorker_Fyber(adNetworkKey)
