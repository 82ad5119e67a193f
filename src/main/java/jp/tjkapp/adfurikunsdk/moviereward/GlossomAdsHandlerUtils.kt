/*
 * Wraps Handler and Activity calls so that each one does nothing when the handler, activity or
 * runnable is null, letting callers pass nullable values unchecked.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.os.Handler

object GlossomAdsHandlerUtils {

    @JvmStatic
    fun post(handler:Handler?, runnable: Runnable?) {
        // A zero delay still queues the runnable on the handler rather than running it inline.
        postDelayed(handler, runnable, 0)
    }

    @JvmStatic
    fun postDelayed(handler:Handler?, runnable: Runnable?, delay:Long) {
        if (handler != null && runnable != null) {
            handler.postDelayed(runnable, delay)
        }
    }

    @JvmStatic
    fun removeCallbacks(handler:Handler?, runnable: Runnable?) {
        if (handler != null && runnable != null) {
            handler.removeCallbacks(runnable)
        }
    }

    @JvmStatic
    fun runOnUiThread(activity: Activity?, runnable: Runnable?) {
        if (activity != null && runnable != null) {
            activity.runOnUiThread(runnable)
        }
    }
}
