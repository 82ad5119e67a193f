/*
 * Full-screen callbacks for preparation, playback start, finish or failure with code and message,
 * and close.
 */
package jp.tjkapp.adfurikunsdk.moviereward

interface AdMobHighFullScreenListener {
    fun onPrepareSuccess()
    fun onPrepareFailure(errorCode: Int, message: String)
    fun onStartPlaying()
    fun onFinishPlaying()
    fun onFailedPlaying(errorCode: Int, message: String)
    fun onAdClose()
}
