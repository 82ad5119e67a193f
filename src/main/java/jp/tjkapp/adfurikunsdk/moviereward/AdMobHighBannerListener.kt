/*
 * Receives AdMobHighBanner's load result, with failure code and message, and clicks.
 */
package jp.tjkapp.adfurikunsdk.moviereward

interface AdMobHighBannerListener {
    fun onLoadSuccess()
    fun onLoadFail(errorCode: Int, message: String)
    fun onClick()
}
