package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.os.Looper.getMainLooper
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.SharedServer

@RunWith(RobolectricTestRunner::class)
class LightAdTest {
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val events = ArrayList<String>()
    private var adInfo: AdfurikunNativeAdInfo? = null

    private fun idleUntil(done: () -> Boolean) {
        for (i in 0 until 100) {
            shadowOf(getMainLooper()).idle()
            if (done()) return
            Thread.sleep(50)
        }
    }

    private fun listener(onStart: () -> Unit = {}) = object : NativeAdWorker.WorkerListener {
        override fun onLoadSuccess(adInfo: AdfurikunNativeAdInfo) { this@LightAdTest.adInfo = adInfo; events += "loaded" }
        override fun onLoadFail(adNetworkError: AdNetworkError) { events += "failed" }
        override fun onClick(adNetworkKey: String) { events += "click" }
        override fun onImpression(adNetworkKey: String) { events += "impression" }
        override fun onMovieStart(adNetworkKey: String) { events += "start"; onStart() }
        override fun onMovieFinish(adNetworkKey: String, isVideo: Boolean) { events += "finish" }
        override fun onMovieFailed(adNetworkKey: String, error: AdfurikunMovieError) { events += "movie failed" }
    }

    @Test
    fun lightAdViaFiveHandsItsRectangleInfoAndPauseStopsTheViewabilityCheck() {
        SharedServer.get()
        lateinit var lightAd: AdfurikunLightAd
        lightAd = AdfurikunLightAd("light_6018", activity, listener(onStart = { lightAd.pause() }))
        lightAd.load()
        idleUntil { adInfo != null }
        val info = adInfo as AdfurikunRectangleAdInfo
        assertEquals("6018", info.adNetworkKey)
        val view = (info.parts as FiveParts).fiveAdNative!!.adMainView
        activity.setContentView(FrameLayout(activity).apply { addView(view) })
        shadowOf(getMainLooper()).idle()
        assertEquals(listOf("loaded", "start", "finish"), events)
        lightAd.resume()
        shadowOf(getMainLooper()).idle()
        view.performClick()
        assertEquals(listOf("loaded", "start", "finish", "impression", "click"), events)
        lightAd.destroy()
    }
}
