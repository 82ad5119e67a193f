/*
 * Callbacks through which AdMobHighNativeAd reports load results, impressions, clicks and video
 * playback.
 */
package jp.tjkapp.adfurikunsdk.moviereward

interface AdMobHighNativeAdListener {
    fun onLoadSuccess(nativeAd: Any?, isVideo: Boolean)
    fun onLoadFail(errorCode: Int)
    fun onAdImpression()
    fun onClick()
    fun onVideoStart()
    fun onVideoFinish()
}
