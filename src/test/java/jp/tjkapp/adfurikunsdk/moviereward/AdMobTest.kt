/*
 * Robolectric tests that drive the AdMob wrappers through load, play or setup. Each listener
 * callback is recorded as a string in events, and the tests then check the exact sequence. idle
 * runs the main looper's pending tasks, so callbacks delivered there reach events before the
 * assertions. JUnit makes a new instance per test, so events and the activity start fresh each
 * time.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.os.Looper.getMainLooper
import android.widget.TextView
import com.google.android.gms.ads.nativead.NativeAdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AdMobTest {
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val events = ArrayList<String>()

    private fun idle() = shadowOf(getMainLooper()).idle()

    /**
     * Shared by the high-wrapper tests. Failures are recorded with their code, e.g. "failed 1", so
     * a test can check which code arrived.
     */
    private val highListener = object : AdMobHighFullScreenListener {
        override fun onPrepareSuccess() { events += "prepared" }
        override fun onPrepareFailure(errorCode: Int, message: String) { events += "failed $errorCode" }
        override fun onStartPlaying() { events += "start" }
        override fun onFinishPlaying() { events += "finish" }
        override fun onFailedPlaying(errorCode: Int, message: String) { events += "play failed" }
        override fun onAdClose() { events += "close" }
    }

    /**
     * Records the same events as highListener, plus clicks, for the lower wrappers.
     */
    private val lowerListener = object : AdMobLowerFullScreenListener {
        override fun onAdClicked() { events += "click" }
        override fun onPrepareSuccess() { events += "prepared" }
        override fun onPrepareFailure(errorCode: Int) { events += "failed $errorCode" }
        override fun onStartPlaying() { events += "start" }
        override fun onFinishPlaying() { events += "finish" }
        override fun onAdClose() { events += "close" }
    }

    /** The rectangle worker takes the lower wrapper only where Util.isAdMobHighVersion is false, never with the stand-ins. */
    @Test
    fun rectangleViaLowerBanner() {
        AdfurikunSdk.init(activity)
        val lower = AdMobLowerBanner()
        lower.setListener(object : AdMobLowerBannerListener {
            override fun onLoadSuccess() { events += "loaded" }
            override fun onLoadFail(errorCode: Int) { events += "failed" }
            override fun onClick() { events += "click" }
        })
        lower.load(activity, "ca-app-pub-1/5", true, false, DfpFiveCustomEventAdapter::class.java, null, true)
        idle()
        assertTrue(lower.isPrepared())
        // A click on the banner view must reach onClick, giving exactly one loaded event followed
        // by one click.
        lower.getBannerView()!!.performClick()
        assertEquals(listOf("loaded", "click"), events)
    }

    @Test
    fun rewardedPlaysThroughHighReward() {
        // The ad unit id is given through init, and the listener is set before load so the prepare
        // result is recorded.
        val reward = AdMobHighReward().apply { init("ca-app-pub-1/1"); setListener(highListener) }
        reward.load(activity, true)
        idle()
        assertTrue(reward.isPrepared())
        reward.play(activity)
        idle()
        // A full playback must yield exactly these four events in order, with no failure event.
        assertEquals(listOf("prepared", "start", "finish", "close"), events)
        // After the close, the same reward is no longer prepared, so each load serves a single
        // play.
        assertTrue(!reward.isPrepared())
    }

    @Test
    fun interstitialPlaysThroughLowerInterstitial() {
        val interstitial = AdMobLowerInterstitial().apply { init(activity, "ca-app-pub-1/2"); setListener(lowerListener) }
        interstitial.load(false)
        idle()
        assertTrue(interstitial.isPrepared())
        interstitial.play()
        idle()
        // The lower wrapper must give the same sequence as the rewarded test, and no click event.
        assertEquals(listOf("prepared", "start", "finish", "close"), events)
    }

    @Test
    fun failedLoadsReachOnPrepareFailure() {
        // A control character passes the wrappers' isBlank check, and the SDK finds the id blank.
        AdMobHighReward().apply { init("\u0000"); setListener(highListener) }.load(activity, null)
        AdMobLowerInterstitial().apply { init(activity, "\u0000"); setListener(lowerListener) }.load(null)
        idle()
        // Each failed load must report code 1 once, and no prepared event may appear.
        assertEquals(listOf("failed 1", "failed 1"), events)
    }

    @Test
    fun nativeAdViewIsBuiltFromTheLayout() {
        val nativeAd = AdMobHighNativeAd()
        nativeAd.setListener(object : AdMobHighNativeAdListener {
            override fun onLoadSuccess(nativeAd: Any?, isVideo: Boolean) { events += "loaded" }
            override fun onLoadFail(errorCode: Int) { events += "failed" }
            override fun onAdImpression() { events += "impression" }
            override fun onClick() { events += "click" }
            override fun onVideoStart() {}
            override fun onVideoFinish() {}
        })
        nativeAd.load(activity, "ca-app-pub-1/3", 0, true)
        idle()
        // setup runs only after idle has delivered the load result.
        nativeAd.setup(activity, 320, 180)
        val view = nativeAd.getNativeAdView() as NativeAdView
        // The headline must be the TextView with the admob_native_headline id, which ties the ad
        // view to that layout.
        assertEquals(R.id.admob_native_headline, (view.headlineView as TextView).id)
        // Every other asset view must also be bound.
        for (part in listOf(view.bodyView, view.callToActionView, view.iconView, view.mediaView)) assertNotNull(part)
        activity.setContentView(view)
        idle()
        view.headlineView!!.performClick()
        // The impression must arrive after the view is attached and the looper idles, and before
        // the click.
        assertEquals(listOf("loaded", "impression", "click"), events)
    }
}
