/*
 * Loads banner and rectangle ads for each network config through AdfurikunBannerAd and
 * AdfurikunRectangleAd under Robolectric, then shows, taps and inspects them. The listeners route
 * into loaded and failed, which log strings into events; loaded also wraps the worker's listener
 * so that impressions and clicks are logged before being passed on. eachNetworkShowsAndCounts
 * loops over a name-to-key map and expects, for each config, a load, an impression once the view
 * is in the activity, a click from tap, and an IMP debug label. The last two tests drive
 * BannerWorker directly with a NativeAdMediator and a recording workerListener to check isPrepared
 * around reloads.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Bundle
import android.os.Looper.getMainLooper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.SharedServer

@RunWith(RobolectricTestRunner::class)
class BannerRectangleTest {
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val events = ArrayList<String>()
    private var adView: View? = null
    private var adInfo: AdfurikunNativeAdInfo? = null
    /**
     * Config suffix to the network key the load must report, e.g. "nend" loads app "banner_nend"
     * and must report 6009.
     */
    private val keys = mapOf("adcolony" to "6002", "fyber" to "6140", "ironsource" to "6110", "mintegral" to "6120",
        "nend" to "6009", "vungle" to "6006", "belvevo" to "6150")

    @Before
    fun server() {
        SharedServer.get()
    }

    private fun await(count: Int) {
        // Up to 200 rounds that advance the main looper 100 ms and sleep 20 ms; on timeout it
        // returns silently and leaves the count to the caller's assertions.
        for (i in 0 until 200) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100))
            if (events.size >= count) return
            Thread.sleep(20)
        }
    }

    /** Records the worker's impression and click on the way to the mediator. */
    private fun loaded(adInfo: AdfurikunNativeAdInfo?, view: View?) {
        // Logs e.g. "loaded AdfurikunBannerAdInfo 6002"; a null info logs "loaded null null".
        events += "loaded ${adInfo?.javaClass?.simpleName} ${adInfo?.adNetworkKey}"
        adView = view
        this.adInfo = adInfo
        // With no worker the view and info are still kept, but impressions and clicks go
        // unrecorded.
        val worker = adInfo?.worker ?: return
        // The !! fails the test if the worker has no listener yet.
        val inner = worker.workerListener!!
        // Kotlin's by delegation forwards every other callback to inner unchanged; only these two
        // log first and then call through.
        worker.workerListener = object : NativeAdWorker.WorkerListener by inner {
            override fun onImpression(adNetworkKey: String) { events += "impression"; inner.onImpression(adNetworkKey) }
            override fun onClick(adNetworkKey: String) { events += "click"; inner.onClick(adNetworkKey) }
        }
    }

    private fun failed(error: AdfurikunMovieError?) {
        // Logs e.g. "error NO_AD [6150]", with each network error's key in order.
        events += "error ${error?.errorType} ${error?.adNetworkErrors?.map { it.adNetworkKey }}"
    }

    /** Loads the app id through the public banner or rectangle class; returns its destroy. */
    private fun load(appId: String, rectangle: Boolean): () -> Unit = if (rectangle) {
        // The listener is attached before load(), and ::destroy is bound to this same instance, so
        // the caller can destroy the ad later without holding it.
        AdfurikunRectangleAd(appId, activity).apply {
            setAdfurikunRectangleAdListener(object : AdfurikunRectangleAdListener {
                override fun onLoadFinish(adInfo: AdfurikunRectangleAdInfo?, appId: String?) = loaded(adInfo, adInfo?.adView)
                override fun onLoadError(error: AdfurikunMovieError?, appId: String?) = failed(error)
            })
            load()
        }::destroy
    } else {
        AdfurikunBannerAd(appId, activity).apply {
            setAdfurikunBannerAdListener(object : AdfurikunBannerAdListener {
                override fun onLoadFinish(adInfo: AdfurikunBannerAdInfo?, appId: String?) = loaded(adInfo, adInfo?.adView)
                override fun onLoadError(error: AdfurikunMovieError?, appId: String?) = failed(error)
            })
            load()
        }::destroy
    }

    /** A tap: a click on the ad's clickable view, or for the Belvevo web view its MRAID open and the return to the app. */
    private fun tap(view: View): Boolean {
        // For a WebView, the shadow package manager gets a browser activity for the landing URL so
        // the ACTION_VIEW intent can resolve, and then the view's client is handed the mraid open
        // URL.
        if (view is WebView) {
            val landing = "http://127.0.0.1/landing"
            shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(landing)),
                ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } })
            shadowOf(view).webViewClient.shouldOverrideUrlLoading(view, "mraid://open?openUrl=$landing")
            // GONE followed by VISIBLE plays leaving for the browser and then coming back.
            adView!!.dispatchWindowVisibilityChanged(View.GONE)
            adView!!.dispatchWindowVisibilityChanged(View.VISIBLE)
            return true
        }
        // Depth-first: the first view with a click listener is clicked, and any() stops at the
        // first child that reports a tap; a leaf without a listener gives false.
        if (view.hasOnClickListeners()) return view.performClick()
        return view is ViewGroup && (0 until view.childCount).any { tap(view.getChildAt(it)) }
    }

    private fun eachNetworkShowsAndCounts(rectangle: Boolean, networks: Map<String, String> = keys, prefix: String = "banner_") {
        val type = if (rectangle) "AdfurikunRectangleAdInfo" else "AdfurikunBannerAdInfo"
        for ((network, key) in networks) {
            // Cleared per network so that each assertion, labelled with the network name, sees
            // only that load's events.
            events.clear()
            val destroy = load("$prefix$network", rectangle)
            await(1)
            assertEquals(network, listOf("loaded $type $key"), events)
            // The impression is expected only after the view is set as content; await(2) waits for
            // it.
            activity.setContentView(adView)
            await(2)
            // FAN's click is taken by the view the app registers.
            tap(if (key == "6016") View(activity).also { adInfo!!.registerClickableView(arrayListOf(it)) } else adView!!)
            await(3)
            assertEquals(network, listOf("loaded $type $key", "impression", "click"), events)
            // The debug overlay goes into the ad view's parent, the content frame that
            // setContentView put it in; child 1 of the area tagged debugArea must read IMP and be
            // visible.
            val layout = adView!!.parent as ViewGroup
            adInfo!!.showDebugInformation(layout)
            val imp = layout.findViewWithTag<ViewGroup>("debugArea").getChildAt(1) as TextView
            assertEquals(network, "IMP" to View.VISIBLE, imp.text.toString() to imp.visibility)
            // Each ad is destroyed before the next network loads.
            destroy()
        }
    }

    @Test
    fun bannerViaEachNetwork() = eachNetworkShowsAndCounts(false)

    @Test
    fun rectangleViaEachNetwork() = eachNetworkShowsAndCounts(true)

    @Test
    fun rectangleViaAdMobPangleAndFan() =
        eachNetworkShowsAndCounts(true, mapOf("admob" to "6019", "pangle" to "6017", "fan" to "6016"), "rect_")

    @Test
    fun absentNetworksAreSkippedAndAllFailedReachesTheApp() {
        // This config must still end on key 6002 and report only that one load.
        load("banner_keys", false)
        await(1)
        assertEquals(listOf("loaded AdfurikunBannerAdInfo 6002"), events)
        events.clear()
        val server = SharedServer.get()
        // A 500 for the Belvevo page makes that network fail; the finally puts back 200 even if
        // the load throws, so later tests get the page again.
        server.status("/belvevo/ad.html", 500)
        try {
            load("banner_allfail", true)
            await(1)
        } finally {
            server.status("/belvevo/ad.html", 200)
        }
        // Only the 6150 network error reaches the app, with the type NO_AD.
        assertEquals(listOf("error NO_AD [6150]"), events)
    }

    /**
     * Bare worker listener for the direct-worker tests: it logs only load success and failure and
     * ignores every other callback.
     */
    private val workerListener = object : NativeAdWorker.WorkerListener {
        override fun onLoadSuccess(adInfo: AdfurikunNativeAdInfo) { events += "loaded" }
        override fun onLoadFail(adNetworkError: AdNetworkError) { events += "failed" }
        override fun onClick(adNetworkKey: String) {}
        override fun onImpression(adNetworkKey: String) {}
        override fun onMovieStart(adNetworkKey: String) {}
        override fun onMovieFinish(adNetworkKey: String, isVideo: Boolean) {}
        override fun onMovieFailed(adNetworkKey: String, error: AdfurikunMovieError) {}
    }

    @Test
    fun belvevoBannerIsNotPreparedAfterAFailedReload() {
        // The mediator is only passed to init here; createWorker("6150") builds the worker itself,
        // and the !! fails the test if the key yields none.
        val mediator = NativeAdMediator("banner_belvevo", AdNetworkWorkerCommon.AD_TYPE_BANNER, BannerWorker::createWorker)
        AdfurikunSdk.init(activity)
        val worker = BannerWorker.createWorker("6150")!!
        worker.init("banner_belvevo", "6150", Bundle().apply { putString("frame_id", "frame-1") }, mediator)
        worker.workerListener = workerListener
        worker.preload()
        await(1)
        val server = SharedServer.get()
        server.status("/belvevo/ad.html", 500)
        try {
            // A reload against the 500 must report failed and leave isPrepared false, rather than
            // keeping the earlier prepared state.
            worker.preload()
            await(2)
        } finally {
            server.status("/belvevo/ad.html", 200)
        }
        assertEquals(listOf("loaded", "failed"), events)
        assertEquals(false, worker.isPrepared())
    }

    @Test
    fun ironSourceBannerIsNotPreparedWhileReloading() {
        val mediator = NativeAdMediator("banner_ironsource", AdNetworkWorkerCommon.AD_TYPE_BANNER, BannerWorker::createWorker)
        AdfurikunSdk.init(activity)
        val worker = BannerWorker.createWorker("6110")!!
        worker.init("banner_ironsource", "6110", Bundle().apply { putString("app_key", "key-1"); putString("instance_id", "inst-1") }, mediator)
        worker.workerListener = workerListener
        worker.preload()
        await(1)
        // Right after the second preload, while it is still loading, isPrepared must already be
        // false; it turns true again only after the second "loaded".
        worker.preload()
        assertEquals(false, worker.isPrepared())
        await(2)
        assertEquals(listOf("loaded", "loaded"), events)
        assertEquals(true, worker.isPrepared())
    }
}
