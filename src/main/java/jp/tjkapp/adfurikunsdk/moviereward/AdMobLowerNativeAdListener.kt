/*
 * Callbacks for a native ad's load result, impression, click and video playback.
 */
package jp.tjkapp.adfurikunsdk.moviereward

interface AdMobLowerNativeAdListener {

    fun onLoadSuccess(nativeAd: Any?, isVideo: Boolean)

    fun onLoadFail(errorCode: Int)

    fun onAdImpression()

    fun onClick()

    fun onVideoStart()

    fun onVideoFinish()
}
