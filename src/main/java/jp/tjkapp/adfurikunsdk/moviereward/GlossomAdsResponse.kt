/*
 * Result of one request; it starts failed with code 0 until a loader's task fills it.
 */
package jp.tjkapp.adfurikunsdk.moviereward

class GlossomAdsResponse {
    var elapsedTime = 0f
    var downloadedSize = 0
    var speed = 0f
    var contentSize = 0
    var zoneId = ""
    var adId = ""
    var success = false
    var timeout = false
    var responseCode = 0
    var requestUrl: String? = null
    var errorMessage = ""
}
