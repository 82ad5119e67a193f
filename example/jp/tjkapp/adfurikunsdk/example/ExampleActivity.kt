/*
 * Runs five ad formats one after another. onCreate initialises the SDK and starts the queue. Each
 * format's listener calls next() when that format ends, by failure or by close, and next() pops
 * and runs the following step. App-open, rewarded and interstitial play as soon as preparation
 * succeeds, while banner and native put the returned ad view into their own frame of a vertical
 * layout. Once the queue is empty, done becomes true, which is what a caller polling this activity
 * waits for. Every callback logs one line before it acts.
 */
package jp.tjkapp.adfurikunsdk.example

import android.app.Activity
import android.os.Bundle
import android.util.Log
import android.widget.FrameLayout
import android.widget.LinearLayout
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunAppOpenAd
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunAppOpenAdListener
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunBannerAd
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunBannerAdInfo
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunBannerAdListener
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunMovieError
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunMovieInterstitial
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunMovieReward
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunMovieRewardListener
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunNativeAd
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunNativeAdInfo
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunNativeAdListener
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunSdk
import jp.tjkapp.adfurikunsdk.moviereward.AppOpenAdData
import jp.tjkapp.adfurikunsdk.moviereward.MovieRewardData

/** An app's part: an app-open ad, a rewarded video, an interstitial, then a banner and a native ad in its layout; one log line per callback. */
class ExampleActivity : Activity() {
    /**
     * Receives the banner's ad view; created in onCreate before any step runs, so loadBanner can
     * add to it.
     */
    private lateinit var bannerFrame: FrameLayout
    /**
     * Receives the native ad's view, placed below the banner frame in the layout.
     */
    private lateinit var nativeFrame: FrameLayout
    /**
     * Function references run in this order, one at a time; next() removes from the front, so each
     * step runs at most once.
     */
    private val steps = ArrayDeque(listOf(::showAppOpenAd, ::playReward, ::playInterstitial, ::loadBanner, ::loadNativeAd))
    /**
     * Set only by next() when it finds the queue empty; outside code can read it but not write it.
     */
    var done = false
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bannerFrame = FrameLayout(this)
        nativeFrame = FrameLayout(this)
        // Both frames are attached before any step starts, because loadBanner and loadNativeAd add
        // their views into them.
        setContentView(LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; addView(bannerFrame); addView(nativeFrame) })
        AdfurikunSdk.init(this)
        // Starts the first step, the app-open ad; every later step is started only from a
        // callback.
        next()
    }

    /** Starts the next format once the last one has finished. */
    private fun next() {
        // removeFirstOrNull gives null instead of throwing once every step has been taken, and
        // that null marks the run finished.
        val step = steps.removeFirstOrNull()
        if (step == null) done = true else step()
    }

    private fun log(line: String) { Log.i(TAG, line) }

    private fun showAppOpenAd() {
        val appOpenAd = AdfurikunAppOpenAd("example_appopen", this)
        appOpenAd.setAdfurikunAppOpenAdListener(object : AdfurikunAppOpenAdListener {
            // Plays only after a successful prepare; the queue moves on after a close, a play
            // failure or a prepare failure.
            override fun onPrepareSuccess(appId: String?) { log("app-open onPrepareSuccess $appId"); appOpenAd.play(this@ExampleActivity) }
            override fun onPrepareFailure(appId: String?, error: AdfurikunMovieError?) { log("app-open onPrepareFailure ${error?.errorType}"); next() }
            override fun onStartPlaying(data: AppOpenAdData?) = log("app-open onStartPlaying ${data?.adnetworkKey}")
            override fun onFailedPlaying(data: AppOpenAdData?, error: AdfurikunMovieError?) { log("app-open onFailedPlaying ${error?.errorType}"); next() }
            override fun onAdClose(data: AppOpenAdData?) { log("app-open onAdClose ${data?.adnetworkKey}"); next() }
        })
        // The listener is attached before initialize and load, so no callback they raise can
        // arrive before it.
        appOpenAd.initialize()
        appOpenAd.load(3000)
    }

    /**
     * Rewarded and interstitial share the listener flow of loadAndPlay; only the log label and the
     * ad object differ.
     */
    private fun playReward() = loadAndPlay("rewarded", AdfurikunMovieReward("example_reward", this))

    private fun playInterstitial() = loadAndPlay("interstitial", AdfurikunMovieInterstitial("example_interstitial", this))

    /**
     * Moves the queue on after a prepare failure, a play failure or a close; start and finish only
     * log, so a finished video still waits for its close before the next format runs.
     */
    private fun loadAndPlay(format: String, ad: AdfurikunMovieReward) {
        ad.setAdfurikunMovieRewardListener(object : AdfurikunMovieRewardListener() {
            // Plays right away, whatever isManualMode says.
            override fun onPrepareSuccess(isManualMode: Boolean) { log("$format onPrepareSuccess"); ad.play() }
            override fun onPrepareFailure(error: AdfurikunMovieError?) { log("$format onPrepareFailure ${error?.errorType}"); next() }
            override fun onStartPlaying(data: MovieRewardData) = log("$format onStartPlaying ${data.adnetworkKey}")
            override fun onFinishedPlaying(data: MovieRewardData) = log("$format onFinishedPlaying ${data.adnetworkKey}")
            override fun onFailedPlaying(data: MovieRewardData, error: AdfurikunMovieError?) { log("$format onFailedPlaying ${error?.errorType}"); next() }
            override fun onAdClose(data: MovieRewardData) { log("$format onAdClose ${data.adnetworkKey}"); next() }
        })
        ad.load()
    }

    private fun loadBanner() {
        val banner = AdfurikunBannerAd("example_banner", this)
        banner.setAdfurikunBannerAdListener(object : AdfurikunBannerAdListener {
            override fun onLoadFinish(adInfo: AdfurikunBannerAdInfo?, appId: String?) {
                log("banner onLoadFinish ${adInfo?.adNetworkKey}")
                // The view goes into bannerFrame before next() starts the native step, so the
                // banner stays on screen during it.
                bannerFrame.addView(adInfo?.adView)
                next()
            }
            override fun onLoadError(error: AdfurikunMovieError?, appId: String?) { log("banner onLoadError ${error?.errorType}"); next() }
        })
        banner.load()
    }

    /**
     * Unlike the banner, a successful load does not move the queue on: this step ends on a load
     * error or when onMovieFinish reports the movie's end.
     */
    private fun loadNativeAd() {
        val nativeAd = AdfurikunNativeAd("example_native", this)
        nativeAd.setAdfurikunNativeAdListener(object : AdfurikunNativeAdListener {
            override fun onLoadFinish(adInfo: AdfurikunNativeAdInfo?, appId: String?) {
                log("native onLoadFinish ${adInfo?.adNetworkKey}")
                nativeFrame.addView(adInfo?.adView)
            }
            override fun onLoadError(error: AdfurikunMovieError?, appId: String?) { log("native onLoadError ${error?.errorType}"); next() }
            override fun onMovieStart(adNetworkKey: String) = log("native onMovieStart $adNetworkKey")
            override fun onMovieFinish(adNetworkKey: String, isVideo: Boolean) { log("native onMovieFinish $adNetworkKey"); next() }
            override fun onClick(adNetworkKey: String) = log("native onClick $adNetworkKey")
        })
        nativeAd.load(640, 360)
    }

    companion object {
        /**
         * Tag that ExampleRun reads back through ShadowLog to print this activity's lines.
         */
        const val TAG = "AdfurikunExample"
    }
}
