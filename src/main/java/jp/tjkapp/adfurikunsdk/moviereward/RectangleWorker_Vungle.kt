package jp.tjkapp.adfurikunsdk.moviereward

/**
 * VUNGLE Rectangle
 */
class RectangleWorker_Vungle(adNetworkKey: String) : BannerWorker_Vungle(adNetworkKey)
