/*
 * Pairs the kind of movie-ad failure with the optional per-network errors behind it.
 */
package jp.tjkapp.adfurikunsdk.moviereward

class AdfurikunMovieError(val errorType: MovieErrorType, val adNetworkErrors: List<AdNetworkError>? = null) {
    enum class MovieErrorType {
        NO_AD,
        API_REQUEST_FAILURE,
        PLAYER_ITEM_PLAY_FAILURE,
        PLAYBACK_FREQUENCY_FAILURE,
        PLAYBACK_FREQUENCY_INTERVAL_FAILURE,
        LOADING
    }
}
