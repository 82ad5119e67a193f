/*
 * Full-screen callbacks with clicks; a prepare failure carries only a numeric code.
 */
package jp.tjkapp.adfurikunsdk.moviereward

interface AdMobLowerFullScreenListener {
    fun onAdClicked()
    fun onPrepareSuccess()
    fun onPrepareFailure(errorCode: Int)
    fun onStartPlaying()
    fun onFinishPlaying()
    fun onAdClose()
}
