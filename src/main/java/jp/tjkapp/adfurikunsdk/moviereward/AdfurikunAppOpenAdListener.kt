/*
 * Callbacks for an app-open ad: prepare results carry the app ID, and play and close events carry
 * AppOpenAdData.
 */
package jp.tjkapp.adfurikunsdk.moviereward

interface AdfurikunAppOpenAdListener {
    fun onPrepareSuccess(appId: String?)
    fun onPrepareFailure(appId: String?, error: AdfurikunMovieError?)
    fun onStartPlaying(data: AppOpenAdData?)
    fun onFailedPlaying(data: AppOpenAdData?, error: AdfurikunMovieError?)
    fun onAdClose(data: AppOpenAdData?)
}
