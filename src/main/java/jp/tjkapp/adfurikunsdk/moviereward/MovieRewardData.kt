/*
 * Rewarded-video movie data that adds nothing of its own and passes its three values unchanged to
 * MovieData.
 */
package jp.tjkapp.adfurikunsdk.moviereward

class MovieRewardData(adfurikunAppId: String, adnetworkKey: String, adnetworkName: String) :
    MovieData(adfurikunAppId, adnetworkKey, adnetworkName)
