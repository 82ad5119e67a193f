package jp.tjkapp.adfurikunsdk.moviereward

/** App-level privacy and sound options handed on to the ad networks; null leaves a network's default. */
object AdfurikunMovieOptions {
    var isChildDirected: Boolean? = null
    var isGoogleFamiliesPolicy: Boolean? = null
    var hasUserConsent: Boolean? = null
    var soundStatus: AdfurikunSdk.Sound? = null
}
