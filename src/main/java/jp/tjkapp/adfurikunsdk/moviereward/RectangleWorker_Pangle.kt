package jp.tjkapp.adfurikunsdk.moviereward

/**
 * Pangle Rectangle
 */
class RectangleWorker_Pangle(adNetworkKey: String) : BannerWorker_Pangle(adNetworkKey)
