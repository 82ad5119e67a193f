/*
 * Receives AdMobLowerBanner's load result, failures as a bare code, and clicks.
 */
package jp.tjkapp.adfurikunsdk.moviereward

interface AdMobLowerBannerListener {
    fun onLoadSuccess()
    fun onLoadFail(errorCode: Int)
    fun onClick()
}
