package jp.tjkapp.adfurikunsdk.moviereward

/** What the mediators share: the config loader of their app id. */
open class BaseMediatorCommon {
    var mGetInfo: GetInfo? = null
}
