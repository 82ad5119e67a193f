/*
 * Loads native, light and rectangle ads per network config under Robolectric and checks what
 * reaches AdfurikunNativeAdListener. The shared listener stores the loaded info in adInfo, logs
 * each callback into events, and calls onStart on a movie start, which one test swaps in to pause
 * the ad. idleUntil advances the main looper in 50 ms steps until a condition holds; after 200
 * tries it returns silently, so the assertions that follow catch a timeout. show puts an ad view
 * in a FrameLayout set as the activity's content and returns that frame for the debug overlay.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.os.Looper.getMainLooper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.FrameLayout
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.SharedServer

@RunWith(RobolectricTestRunner::class)
class NativeAdTest {
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val events = ArrayList<String>()
    private var adInfo: AdfurikunNativeAdInfo? = null
    private var onStart: () -> Unit = {}

    private fun idleUntil(done: () -> Boolean) {
        for (i in 0 until 200) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50))
            if (done()) return
            Thread.sleep(25)
        }
    }

    private val listener = object : AdfurikunNativeAdListener {
        override fun onLoadFinish(adInfo: AdfurikunNativeAdInfo?, appId: String?) { this@NativeAdTest.adInfo = adInfo; events += "loaded" }
        override fun onLoadError(error: AdfurikunMovieError?, appId: String?) { events += "error ${error?.errorType}" }
        override fun onMovieStart(adNetworkKey: String) { events += "start"; onStart() }
        override fun onMovieFinish(adNetworkKey: String, isVideo: Boolean) { events += "finish" }
        override fun onClick(adNetworkKey: String) { events += "click" }
    }

    private fun show(view: View) = FrameLayout(activity).apply { addView(view); activity.setContentView(this) }

    @Test
    fun nativeAdPerNetworkLoadsPlaysAndReportsClicks() {
        SharedServer.get()
        // key -> whether the network reports the movie's finish (Mintegral reports only its start, and no media type)
        for ((key, finishes) in listOf("9998" to true, "6010" to true, "6018" to true, "6120" to false, "6080" to true)) {
            events.clear()
            adInfo = null
            val nativeAd = AdfurikunNativeAd("native_$key", activity)
            nativeAd.setAdfurikunNativeAdListener(listener)
            nativeAd.load(640, 360)
            idleUntil { adInfo != null }
            val info = adInfo!!
            assertEquals(key, info.adNetworkKey)
            // getMediaType gives the enum name as a string: Movie where a finish is reported,
            // Unknown otherwise.
            assertEquals(key, (if (finishes) AdNetworkWorkerCommon.MediaType.Movie else AdNetworkWorkerCommon.MediaType.Unknown).name, info.getMediaType())
            // For 6080 a separate view that is never shown is registered as clickable, and the
            // click check below is skipped for that key.
            if (key == "6080") info.registerClickableView(arrayListOf(View(activity)))
            val view = info.adView!!
            val layout = show(view)
            // Three events with a finish, two without: loaded and start.
            idleUntil { events.size == (if (finishes) 3 else 2) }
            info.showDebugInformation(layout)
            val debugArea = layout.findViewWithTag<ViewGroup>("debugArea")
            // Child 0 of debugArea must show the key, and child 2 must have text ending in "s".
            assertEquals(key, (debugArea.getChildAt(0) as TextView).text)
            assertTrue((debugArea.getChildAt(2) as TextView).text.endsWith("s"))
            assertEquals(key, if (finishes) listOf("loaded", "start", "finish") else listOf("loaded", "start"), events)
            if (key == "9998") {
                // Collects the requests to /event/ad_ whose body names native_9998 and parses
                // their event objects; the list is read again on each call, so new sends count.
                val sent = { SharedServer.get().requests("/event/ad_").filter { it.body.contains("\"native_9998\"") }.map { JSONObject(it.body).getJSONObject("event") } }
                idleUntil { sent().size >= 2 }
                assertEquals("ad_lookup", sent()[0].getString("type"))
                // The first event sent is ad_lookup, and the second carries ext.load_time below
                // 60.
                assertTrue(sent()[1].getJSONObject("ext").getLong("load_time") < 60)
            }
            if (key != "6080") {
                // Clicking the ad view must make click the last event.
                view.performClick()
                assertEquals(key, "click", events.last())
            }
            nativeAd.destroy()
        }
        // Some click in the loop must have opened a URI ending in /inhouse/lp.
        assertTrue(shadowOf(activity.application).nextStartedActivity.dataString!!.endsWith("/inhouse/lp"))
    }

    @Test
    fun lightAdViaFiveHandsItsRectangleInfoAndPauseStopsTheViewabilityCheck() {
        SharedServer.get()
        val lightAd = AdfurikunLightAd("light_6018", activity)
        lightAd.setAdfurikunNativeAdListener(listener)
        // The ad is paused as soon as the movie starts, so the impression must stay unrecorded
        // until resume.
        onStart = { lightAd.pause() }
        lightAd.load(300, 250)
        idleUntil { adInfo != null }
        // The info must be a rectangle info whose parts are FiveParts; otherwise the casts fail
        // the test.
        val parts = (adInfo as AdfurikunRectangleAdInfo).parts as FiveParts
        show(adInfo!!.adView!!)
        shadowOf(getMainLooper()).idle()
        assertEquals(listOf("loaded", "start", "finish"), events)
        // isImpressionsed is false while paused and becomes true only after resume and an idle.
        assertEquals(false, parts.worker.isImpressionsed)
        lightAd.resume()
        shadowOf(getMainLooper()).idle()
        assertEquals(true, parts.worker.isImpressionsed)
        lightAd.destroy()
        adInfo = null
        // The same config loaded with AD_TYPE_NATIVE must give a plain AdfurikunNativeAdInfo that
        // still has FiveParts.
        val nativeLightAd = AdfurikunLightAd("light_6018", activity, AdNetworkWorkerCommon.AD_TYPE_NATIVE)
        nativeLightAd.setAdfurikunNativeAdListener(listener)
        nativeLightAd.load(300, 250)
        idleUntil { adInfo != null }
        assertEquals(AdfurikunNativeAdInfo::class.java, adInfo!!.javaClass)
        assertTrue(adInfo!!.parts is FiveParts)
        nativeLightAd.destroy()
    }

    @Test
    fun rectangleViaFiveGoesThroughRectangleWorkerFiveCustom() {
        SharedServer.get()
        var rectangleInfo: AdfurikunRectangleAdInfo? = null
        val rectangleAd = AdfurikunRectangleAd("rect_6018", activity)
        rectangleAd.setAdfurikunRectangleAdListener(object : AdfurikunRectangleAdListener {
            override fun onLoadFinish(adInfo: AdfurikunRectangleAdInfo?, appId: String?) { rectangleInfo = adInfo }
            override fun onLoadError(error: AdfurikunMovieError?, appId: String?) {}
        })
        rectangleAd.load()
        idleUntil { rectangleInfo != null }
        assertEquals("6018", rectangleInfo!!.adNetworkKey)
        // The rectangle must be served by a RectangleWorker_FiveCustom inside its FiveParts.
        assertTrue((rectangleInfo!!.parts as FiveParts).worker is RectangleWorker_FiveCustom)
        rectangleAd.destroy()
    }

    @Test
    fun failedLoadReachesTheAppAsAnError() {
        SharedServer.get()
        val nativeAd = AdfurikunNativeAd("native_fail", activity)
        nativeAd.setAdfurikunNativeAdListener(listener)
        nativeAd.load(640, 360)
        // Waits for any event; the only one expected is error NO_AD.
        idleUntil { events.isNotEmpty() }
        assertEquals(listOf("error NO_AD"), events)
    }
}
