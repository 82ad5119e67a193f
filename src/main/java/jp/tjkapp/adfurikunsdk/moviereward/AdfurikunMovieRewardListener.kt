/*
 * Callbacks of the movie reward flow: preparation success or failure, then for a playback its
 * start, finish or failure, and the ad's close.
 */
package jp.tjkapp.adfurikunsdk.moviereward

/** What AdfurikunMovieReward tells the app. */
abstract class AdfurikunMovieRewardListener {
    abstract fun onPrepareSuccess(isManualMode: Boolean)
    abstract fun onPrepareFailure(error: AdfurikunMovieError?)
    abstract fun onStartPlaying(data: MovieRewardData)
    abstract fun onFinishedPlaying(data: MovieRewardData)
    abstract fun onFailedPlaying(data: MovieRewardData, error: AdfurikunMovieError?)
    abstract fun onAdClose(data: MovieRewardData)
}
