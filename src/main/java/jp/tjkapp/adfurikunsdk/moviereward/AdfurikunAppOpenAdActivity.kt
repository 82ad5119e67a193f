/*
 * Shows an MBridge splash ad full screen for the worker that the launching code placed in
 * sAdWorker. onCreate checks that the worker's splash handler is ready, then shows it into a
 * FrameLayout created here. playListener turns the SDK's show callbacks into play success, play
 * failure or close on the worker. A failure or dismiss ends in release(), which detaches the
 * listener, clears sAdWorker and finishes, so later callbacks find no worker and do nothing.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.os.Bundle
import android.view.KeyEvent
import android.widget.FrameLayout
import com.mbridge.msdk.out.MBSplashShowListener
import com.mbridge.msdk.out.MBridgeIds

internal class AdfurikunAppOpenAdActivity : Activity() {

    /**
     * Guard that lets release() tear down only once, even if both onShowFailed and onDismiss
     * arrive.
     */
    private var destroyed = false
    /**
     * View that the splash is shown into; it is set only when the handler was ready.
     */
    private var container: FrameLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Anything but a ready splash handler aborts: a null worker or handler would show nothing
        // and leave no callback to finish this activity.
        if (sAdWorker?.mbSplashHandler?.isReady != true) {
            sAdWorker?.notifyPlayFail()
            finish()
            return
        }
        container = FrameLayout(this).also {
            setContentView(it)
        }
        // The listener is attached before show() so that callbacks raised by showing reach
        // playListener.
        sAdWorker?.mbSplashHandler?.setSplashShowListener(playListener)
        sAdWorker?.mbSplashHandler?.show(container)
    }

    /**
     * Back is not passed to super, so the default back handling, which would finish the activity,
     * does not start here. Other keys go through as normal, and closing is left to the ad's
     * dismiss.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Teardown shared by dismiss and show failure: it detaches the listener from the handler,
     * drops the static worker and finishes the activity.
     */
    fun release() {
        if (destroyed.not()) {
            destroyed = true
            sAdWorker?.let {
                it.mbSplashHandler?.setSplashShowListener(null)
            }
            sAdWorker = null
            finish()
        }
    }

    /**
     * Only onDismiss and onShowFailed end the activity. onShowSuccessed only reports to the
     * worker, and the other callbacks only log or do nothing.
     */
    private val playListener = object : MBSplashShowListener {
        override fun onAdTick(ids: MBridgeIds?, remainingTime: Long) {
        }

        override fun onDismiss(ids: MBridgeIds?, dismissType: Int) {
            LogUtil.debug("adfurikun", "AdfurikunAppOpenAdActivity: MBSplashShowListener.onDismiss")
            // The close is reported before teardown, because release() nulls sAdWorker.
            sAdWorker?.onAdClose()
            release()
        }

        override fun onShowFailed(ids: MBridgeIds?, message: String?) {
            LogUtil.debug("adfurikun", "AdfurikunAppOpenAdActivity: MBSplashShowListener.onShowFailed")
            // The SDK's failure message is passed on to the worker.
            sAdWorker?.notifyPlayFail(errorMessage = message)
            release()
        }

        override fun onShowSuccessed(ids: MBridgeIds?) {
            LogUtil.debug("adfurikun", "AdfurikunAppOpenAdActivity: MBSplashShowListener.onShowSuccessed")
            // Success is reported, but the activity stays open until onDismiss.
            sAdWorker?.notifyPlaySuccess()
        }

        override fun onZoomOutPlayFinish(ids: MBridgeIds?) {
            LogUtil.debug("adfurikun", "AdfurikunAppOpenAdActivity: MBSplashShowListener.onZoomOutPlayFinish")
        }

        override fun onZoomOutPlayStart(ids: MBridgeIds?) {
            LogUtil.debug("adfurikun", "AdfurikunAppOpenAdActivity: MBSplashShowListener.onZoomOutPlayStart")
        }

        override fun onAdClicked(ids: MBridgeIds?) {
            LogUtil.debug("adfurikun", "AdfurikunAppOpenAdActivity: MBSplashShowListener.onAdClicked")
        }

    }

    companion object {
        /**
         * The worker is shared statically with the launching code. release() clears it, so it is
         * not kept past one show.
         */
        internal var sAdWorker: AppOpenAdWorker_Mintegral? = null
    }
}
