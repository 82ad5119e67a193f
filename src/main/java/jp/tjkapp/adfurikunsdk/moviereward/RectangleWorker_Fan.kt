package jp.tjkapp.adfurikunsdk.moviereward

/**
 * Facebook Audience Network Rectangle
 */
open class RectangleWorker_Fan(adNetworkKey: String) : NativeAdWorker_Fan(adNetworkKey)
