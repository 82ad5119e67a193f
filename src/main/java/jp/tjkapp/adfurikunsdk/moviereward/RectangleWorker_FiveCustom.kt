package jp.tjkapp.adfurikunsdk.moviereward

/**
 * FiveCustom Rectangle
 */
open class RectangleWorker_FiveCustom(adNetworkKey: String) : NativeAdWorker_FiveCustom(adNetworkKey)
