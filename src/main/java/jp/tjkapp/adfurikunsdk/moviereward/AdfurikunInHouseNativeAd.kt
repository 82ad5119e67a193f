/*
 * Plays the first movie in the in-house native worker's prepared list, in a player with no
 * controls inside a frame that the app places in its layout. Clicking the frame opens the worker's
 * LP URL. The worker is read from the companion field once, at construction, so it must be set
 * before the ad is created. setupMediaPlayer prepares the movie and reports readiness, failure and
 * completion to the worker. movieStart sets isStarted and plays, and resume plays again only after
 * that.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView

/**
 * The view of an in-house native ad: plays the cached movie of the worker in the app's layout and opens the LP on a click.
 */
class AdfurikunInHouseNativeAd(private val context: Context) {
    /**
     * Read once here, so later changes to sAdNetworkWorker do not reach an ad that already exists.
     */
    private val worker: NativeAdWorker_9998? = sAdNetworkWorker
    private val playerView = PlayerView(context).apply { useController = false }
    private var player: ExoPlayer? = null
    /**
     * Set only by movieStart and cleared on each setup. It stops a later READY state, such as
     * after buffering, from reporting the start again. It also keeps resume from playing a movie
     * that has not started.
     */
    private var isStarted = false

    var mainView: View? = FrameLayout(context).apply {
        addView(playerView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        setOnClickListener { onClick() }
    }

    /** Prepares the first cached movie; once the player is ready the worker reports the start, which plays it. */
    fun setupMediaPlayer() {
        val movie = worker?.preparedAdList()?.firstOrNull()
        if (movie == null) {
            worker?.failedPlaying()
            return
        }
        // Releases any earlier player, so repeated setup calls do not leave an old player alive.
        player?.release()
        isStarted = false
        player = ExoPlayer.Builder(context).build().also {
            it.addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(playbackState: Int) {
                    if (playbackState == Player.STATE_READY && !isStarted) {
                        worker.notifyMovieStart()
                    } else if (playbackState == Player.STATE_ENDED) {
                        worker.finishPlaying()
                    }
                }

                override fun onPlayerError(error: PlaybackException) {
                    LogUtil.debug_e("adfurikun", "in-house native ad: play failed. ${error.message}")
                    worker.failedPlaying()
                }
            })
            it.setMediaItem(MediaItem.fromUri(Uri.fromFile(movie)))
            it.prepare()
            playerView.player = it
        }
    }

    fun movieStart() {
        isStarted = true
        player?.play()
    }

    fun pause() {
        player?.pause()
    }

    fun resume() {
        if (isStarted) player?.play()
    }

    private fun onClick() {
        // With no worker or a null LP URL the click is ignored. A blank URL still reports the
        // click to the worker but opens nothing.
        val lpUrl = worker?.lpUrl ?: return
        worker.onClick()
        if (lpUrl.isBlank()) return
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(lpUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: Exception) {
            LogUtil.debug_e("adfurikun", "in-house native ad: LP not opened. ${e.message}")
        }
    }

    companion object {
        var sAdNetworkWorker: NativeAdWorker_9998? = null
    }
}
