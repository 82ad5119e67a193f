/*
 * Identifies a played ad: app id, ad network key and network name.
 */
package jp.tjkapp.adfurikunsdk.moviereward

open class MovieData(val adfurikunAppId: String, val adnetworkKey: String, val adnetworkName: String)
