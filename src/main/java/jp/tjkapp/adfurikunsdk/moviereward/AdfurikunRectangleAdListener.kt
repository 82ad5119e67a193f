package jp.tjkapp.adfurikunsdk.moviereward

/**
 * Callbacks for rectangle ads: the loaded ad, or the error once every ad network of the app id has failed.
 */
interface AdfurikunRectangleAdListener {
    fun onLoadFinish(adInfo: AdfurikunRectangleAdInfo?, appId: String?)
    fun onLoadError(error: AdfurikunMovieError?, appId: String?)
}
