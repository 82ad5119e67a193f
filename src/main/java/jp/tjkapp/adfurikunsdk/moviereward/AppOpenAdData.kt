/*
 * Holds app open ad data, with MovieData's constructor arguments unchanged.
 */
package jp.tjkapp.adfurikunsdk.moviereward

open class AppOpenAdData(appId: String, key: String, name: String) : MovieData(appId, key, name)
