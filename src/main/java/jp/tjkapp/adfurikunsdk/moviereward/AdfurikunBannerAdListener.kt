package jp.tjkapp.adfurikunsdk.moviereward

/**
 * Callbacks for banner ads: the loaded ad, or the error once every ad network of the app id has failed.
 */
interface AdfurikunBannerAdListener {
    fun onLoadFinish(adInfo: AdfurikunBannerAdInfo?, appId: String?)
    fun onLoadError(error: AdfurikunMovieError?, appId: String?)
}
