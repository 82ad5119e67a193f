/*
 * Full-screen activity that takes the AdNetworkWorker_9998 handed over in the companion field and
 * finishes at once if there is no worker or no prepared file. The first prepared file is the
 * content, and an optional second file is the video's end card. start, finishContent and close
 * report start, finish and close to the worker. playedTick reports elapsed seconds every
 * playedEventInterval seconds between start and finish. The started and finished flags and the
 * close button's visibility guard against repeated reports.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView
import java.io.File

/**
 * Shows the in-house ad of AdNetworkWorker_9998 from its download cache: an image, or a video and then its end card.
 * The close button comes closeSec seconds after an image, or with the end card; a click opens the LP URL.
 */
class AdfurikunRewardAd : Activity() {
    private var worker: AdNetworkWorker_9998? = null
    private var player: ExoPlayer? = null
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var root: FrameLayout
    private lateinit var closeButton: ImageButton
    private var started = false
    private var finished = false
    /**
     * Running total sent with each played event: with an interval of 5 it reads 5, 10, 15 on
     * successive ticks.
     */
    private var playedSeconds = 0

    /**
     * Reschedules itself after each report. start posts it only when the interval is above zero,
     * and finishContent and onDestroy remove it.
     */
    private val playedTick = object : Runnable {
        override fun run() {
            val interval = worker?.playedEventInterval ?: 0
            playedSeconds += interval
            worker?.sendPlayedIntervalEvent(playedSeconds)
            handler.postDelayed(this, interval * 1000L)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reads and clears the handed-over worker in one step, so a later launch cannot pick up
        // the same worker.
        val worker = sAdNetworkWorker.also { sAdNetworkWorker = null }
        val files = worker?.preparedAdList()
        if (worker == null || files.isNullOrEmpty()) {
            finish()
            return
        }
        this.worker = worker
        root = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
        closeButton = ImageButton(this).apply {
            id = android.R.id.closeButton
            setImageResource(android.R.drawable.ic_menu_close_clear_cancel)
            visibility = View.GONE
            setOnClickListener { close() }
        }
        // An image counts as started as soon as it is shown, and its content finishes closeSec
        // seconds later. For example, closeSec 5 posts finishContent 5000 ms later.
        if (worker.isImageContents() == 1) {
            root.addView(imageView(files[0]))
            start()
            handler.postDelayed({ finishContent() }, worker.closeSec * 1000L)
        } else {
            playVideo(files[0], files.getOrNull(1))
        }
        // Added last, so the close button sits above the content and the skip button.
        root.addView(closeButton, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END))
        setContentView(root)
    }

    private fun imageView(file: File) = ImageView(this).apply {
        setImageBitmap(BitmapFactory.decodeFile(file.absolutePath))
        setOnClickListener { click() }
    }

    private fun playVideo(video: File, endCard: File?) {
        val playerView = PlayerView(this).apply { useController = false }
        root.addView(playerView)
        val exoPlayer = ExoPlayer.Builder(this).build()
        player = exoPlayer
        playerView.player = exoPlayer
        // Clicks on the video surface go through click(). click() ignores them before the content
        // finishes unless clickValidTiming is ALWAYS.
        playerView.videoSurfaceView?.setOnClickListener { click() }
        exoPlayer.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                // READY can occur more than once, for example after buffering, so started limits
                // the start report to the first.
                if (state == Player.STATE_READY && !started) start()
                if (state == Player.STATE_ENDED) showEndCard(endCard, true)
            }
            override fun onPlayerError(error: PlaybackException) {
                worker?.failedPlaying()
                finish()
            }
        })
        exoPlayer.setMediaItem(MediaItem.fromUri(Uri.fromFile(video)))
        exoPlayer.prepare()
        exoPlayer.playWhenReady = true
        // The skip button appears skipSec seconds after the player is built, not after playback
        // starts. Skipping shows the end card and close button without reporting the finish.
        val skipSec = worker?.skipSec ?: 0
        if (worker?.isSkipEnable() == true) {
            val skip = Button(this).apply {
                text = "Skip"
                visibility = View.GONE
                setOnClickListener { showEndCard(endCard, false) }
            }
            root.addView(skip, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.END))
            handler.postDelayed({ skip.visibility = View.VISIBLE }, skipSec * 1000L)
        }
    }

    private fun start() {
        started = true
        worker?.startPlaying()
        val interval = worker?.playedEventInterval ?: 0
        if (interval > 0) handler.postDelayed(playedTick, interval * 1000L)
    }

    /** A skipped video shows the end card without finishing. */
    private fun showEndCard(endCard: File?, completed: Boolean) {
        // A visible close button means the end card was already shown, so a late ENDED state or a
        // second skip tap changes nothing.
        if (closeButton.visibility == View.VISIBLE) return
        player?.release()
        player = null
        // Index 0 is the player view, the first view added to root in playVideo. The end card
        // takes its place, below the skip and close buttons.
        root.removeViewAt(0)
        if (endCard != null) root.addView(imageView(endCard), 0)
        if (completed) finishContent() else showCloseButton()
    }

    private fun finishContent() {
        finished = true
        handler.removeCallbacks(playedTick)
        worker?.finishPlaying()
        showCloseButton()
    }

    private fun showCloseButton() {
        closeButton.visibility = View.VISIBLE
        worker?.sendDisplayedCloseButtonEvent()
    }

    private fun click() {
        val worker = worker ?: return
        // A click counts only when the LP URL is not blank. Before the content has finished, it
        // also requires clickValidTiming to be ALWAYS.
        if (worker.lpUrl.isBlank() || (!finished && worker.clickValidTiming != AdNetworkWorker_9998.ClickValidTiming.ALWAYS)) return
        worker.onClick()
        // With adCloseBeforeTransition 1, the ad is closed and reported closed before the LP
        // opens.
        if (worker.adCloseBeforeTransition == 1) close()
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(worker.lpUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: Exception) {
            LogUtil.debug_e("adfurikun", "lp open failed: ${e.message}")
        }
    }

    private fun close() {
        val worker = worker ?: return
        this.worker = null
        // Clearing worker first makes close run only once. Closing before the finish, as after a
        // skip, reports the finish only when the worker asks for it.
        if (!finished && worker.shouldNotifyFinish()) worker.finishPlaying()
        worker.adClose()
        finish()
    }

    override fun onResume() {
        super.onResume()
        worker?.sendApplicationStateEvent(true)
        player?.play()
    }

    override fun onPause() {
        super.onPause()
        worker?.sendApplicationStateEvent(false)
        player?.pause()
    }

    // Back does not close the ad: the close button does.
    override fun onBackPressed() {}

    override fun onDestroy() {
        super.onDestroy()
        // Drops the played ticks and any pending close-time or skip-button posts, so none of them
        // run on a destroyed activity.
        handler.removeCallbacksAndMessages(null)
        player?.release()
        player = null
    }

    companion object {
        internal var sAdNetworkWorker: AdNetworkWorker_9998? = null
    }
}
