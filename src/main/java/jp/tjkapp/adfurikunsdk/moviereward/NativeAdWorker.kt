/*
 * A subclass loads its network's ad after preload resets the per-load flags, then reports through
 * the notify methods. These send tracking events and forward to workerListener, normally the
 * mediator. The viewable checker is a Runnable on the main handler that re-posts itself every 500
 * ms until half the ad view shows, then counts the impression once and stops. pause and resume
 * remove and re-post it. The companion's createWorker picks the subclass for an ad network key by
 * reflection.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.graphics.Rect
import android.view.View

/**
 * Base of the banner, rectangle and native workers: reports loads, clicks, the viewable impression
 * and the movie of the ad to the mediator.
 */
abstract class NativeAdWorker : AdNetworkWorkerCommon() {

    interface WorkerListener {
        fun onLoadSuccess(adInfo: AdfurikunNativeAdInfo)
        fun onLoadFail(adNetworkError: AdNetworkError)
        fun onClick(adNetworkKey: String)
        fun onImpression(adNetworkKey: String)
        fun onMovieStart(adNetworkKey: String)
        fun onMovieFinish(adNetworkKey: String, isVideo: Boolean)
        fun onMovieFailed(adNetworkKey: String, error: AdfurikunMovieError)
    }

    /**
     * Set by the mediator before init, and cleared by destroy so late reports go nowhere.
     */
    var workerListener: WorkerListener? = null
    /**
     * Milliseconds at preload; notifyLoadSuccess measures the load time from it.
     */
    var mLoadStartTime: Long = 0
    var mIsMovieFinished = false
    private var packageName: String? = null
    private var replay = false
    /**
     * Null until createViewableChecker; only one exists at a time.
     */
    private var viewableChecker: Runnable? = null

    abstract fun getNativeAdView(): View?

    fun isRectangle(): Boolean = mAdType == AD_TYPE_RECTANGLE

    fun isNativeAd(): Boolean = mAdType == AD_TYPE_NATIVE

    fun setPackageName(packageName: String?) {
        this.packageName = packageName
    }

    fun isReplay(): Boolean = replay

    fun setReplay(isReplay: Boolean) {
        replay = isReplay
    }

    private fun getInfo() = getMediatorCommon()?.mGetInfo

    override fun preload() {
        super.preload()
        mIsMovieFinished = false
        replay = false
        // Per-load flags are reset so a reused worker counts a new impression.
        isImpressionsed = false
        // A new lookup id for each load, later copied as the impression's id.
        createLookupId()
        mLoadStartTime = System.currentTimeMillis()
        AdfurikunEventTracker.sendAdLookup(getMediatorCommon(), getAdNetworkKey(), getInfo())
    }

    override fun destroy() {
        // The checker is removed from the handler before it is dropped, so no queued run reaches a
        // destroyed worker.
        stopViewableChecker()
        viewableChecker = null
        super.destroy()
        workerListener = null
    }

    open fun setup(width: Int, height: Int) {}

    open fun changeAdSize(width: Int, height: Int) {}

    open fun pause() {
        stopViewableChecker()
    }

    open fun resume() {
        startViewableChecker()
    }

    /** Checks the ad view every interval until at least half of it is on screen, then counts the impression. */
    fun createViewableChecker() {
        // Removes any earlier checker's pending run before replacing it.
        stopViewableChecker()
        if (isImpressionsed) return
        viewableChecker = object : Runnable {
            override fun run() {
                val view = getNativeAdView()
                val rect = Rect()
                // A worker without its own view (the network draws the ad) counts when asked.
                if (view == null || (view.isShown && view.getGlobalVisibleRect(rect) &&
                                rect.width() * rect.height() * 2 >= view.width * view.height)) {
                    notifyImpression()
                } else {
                    AdfurikunSdk.getMainThreadHandler()?.postDelayed(this, VIEWABLE_CHECK_INTERVAL)
                }
            }
        }
        startViewableChecker()
    }

    fun startViewableChecker() {
        // Does nothing once the impression is counted, or before a checker exists.
        viewableChecker?.let { if (!isImpressionsed) AdfurikunSdk.getMainThreadHandler()?.post(it) }
    }

    fun stopViewableChecker() {
        viewableChecker?.let { AdfurikunSdk.getMainThreadHandler()?.removeCallbacks(it) }
    }

    fun notifyLoadSuccess(adInfo: AdfurikunNativeAdInfo) {
        mIsLoading = false
        // Whole seconds, e.g. 2900 ms gives 2.
        val time = (System.currentTimeMillis() - mLoadStartTime) / 1000
        AdfurikunEventTracker.sendAdReady(getMediatorCommon(), getAdNetworkKey(), 0, time, getInfo())
        AdfurikunEventTracker.sendAdFill(getMediatorCommon(), getInfo())
        workerListener?.onLoadSuccess(adInfo)
    }

    fun notifyLoadFail(adNetworkError: AdNetworkError) {
        mIsLoading = false
        workerListener?.onLoadFail(adNetworkError)
    }

    override fun notifyClick() {
        super.notifyClick()
        workerListener?.onClick(getAdNetworkKey())
    }

    fun notifyImpression() {
        // Counts once per load; preload resets the flag.
        if (isImpressionsed) return
        isImpressionsed = true
        // The impression keeps the lookup id of the load that produced it.
        mImpressionLookupId = mLookupId
        AdfurikunEventTracker.sendVideoImpression(getMediatorCommon(), getAdNetworkKey(), customParams, getInfo())
        workerListener?.onImpression(getAdNetworkKey())
    }

    open fun notifyMovieStart() {
        mIsPlaying = true
        workerListener?.onMovieStart(getAdNetworkKey())
    }

    fun notifyMovieFinish(isVideo: Boolean) {
        mIsPlaying = false
        workerListener?.onMovieFinish(getAdNetworkKey(), isVideo)
    }

    fun notifyMovieFailed(error: AdfurikunMovieError, errorCode: Int = 0, errorMessage: String = "") {
        mIsPlaying = false
        // Uses AppOpenAdWorker's play-error event type; code and message default to 0 and blank.
        val eventErrorInfo = EventErrorInfo(AppOpenAdWorker.PLAY_ERROR_EVENT_TYPE, errorCode, errorMessage)
        AdfurikunEventTracker.sendVideoError(getMediatorCommon(), getAdNetworkKey(), eventErrorInfo, getInfo(), mLookupId)
        workerListener?.onMovieFailed(getAdNetworkKey(), error)
    }

    companion object {
        const val VIEWABLE_CHECK_INTERVAL = 500L

        /** Class name of the NativeAdWorker subclass for the key; blank when the key has none or its SDK is not in the app. */
        private fun getWorkerClassName(adNetworkKey: String): String {
            // Several keys map to the same network, and unknown keys give blanks.
            val (network, className) = when (adNetworkKey) {
                "6009", "6080", "6081", "6082", "6083", "6084" -> "Nend" to "net.nend.android.NendAdNativeVideoLoader"
                "6016", "6040", "6041" -> "Fan" to "com.facebook.ads.NativeAd"
                "6018" -> "FiveCustom" to "com.five_corp.ad.FiveAdNative"
                "6120", "6121", "6122", "6123", "6124", "6125" -> "Mintegral" to "com.mbridge.msdk.out.MBNativeAdvancedHandler"
                "6010" -> "AmoAd" to "com.amoad.AMoAdNativeViewManager"
                else -> "" to ""
            }
            // The name is this package plus NativeAdWorker_ and the network, e.g.
            // NativeAdWorker_Nend for 6009. It is built only when isEnable accepts the key and the
            // class name.
            return if (network.isNotBlank() && isEnable(adNetworkKey, className)) {
                "${NativeAdWorker::class.java.`package`?.name}.NativeAdWorker_$network"
            } else {
                ""
            }
        }

        /** Creates the native worker of the key (9998: the in-house ads); null when there is none. */
        fun createWorker(adNetworkKey: String): NativeAdWorker? {
            try {
                // Checked first, so this key needs no entry in the name table.
                if (adNetworkKey == "9998") return NativeAdWorker_9998()
                val className = getWorkerClassName(adNetworkKey)
                if (className.isBlank()) {
                    LogUtil.debug_e("adfurikun", "createWorker $adNetworkKey: sdk not found.")
                    return null
                }
                LogUtil.debug("adfurikun", "NativeAdWorker_ workerName[$className]")
                // The class needs a constructor taking the key string. A class that is not a
                // NativeAdWorker gives null, and a missing class or constructor lands in the
                // catch.
                return Class.forName(className).getConstructor(String::class.java).newInstance(adNetworkKey) as? NativeAdWorker
            } catch (e: Exception) {
                LogUtil.debug_e("adfurikun", "createWorker failed. $adNetworkKey")
            }
            return null
        }
    }
}
