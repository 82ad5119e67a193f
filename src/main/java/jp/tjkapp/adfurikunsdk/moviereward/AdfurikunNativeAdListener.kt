package jp.tjkapp.adfurikunsdk.moviereward

/**
 * Callbacks for native and light ads: the loaded ad or the error once every ad network of the app id has failed, then
 * the start and finish of its movie and the clicks.
 */
interface AdfurikunNativeAdListener {
    fun onLoadFinish(adInfo: AdfurikunNativeAdInfo?, appId: String?)
    fun onLoadError(error: AdfurikunMovieError?, appId: String?)
    fun onMovieStart(adNetworkKey: String)
    fun onMovieFinish(adNetworkKey: String, isVideo: Boolean)
    fun onClick(adNetworkKey: String)
}
