/*
 * Drives the events and callbacks of one full-screen worker. preload starts a lookup and times the
 * load, the notify methods report each step to the event tracker and the WorkerListener, and
 * clearPlayingState readies the worker for another round. Tracker events are sent on the calling
 * thread, while most listener calls are posted to the SDK's main-thread handler and so run after
 * the matching event has been handed over. Interstitial or reward behaviour follows mAdType, set
 * when the mediator initialises the worker. The companion builds workers by key through
 * reflection.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity

/**
 * Base of the full-screen reward and interstitial workers: tells the mediator of each step.
 */
abstract class AdNetworkWorker : AdNetworkWorkerCommon() {

    /**
     * Receives each step of the worker; the two load results are called directly, every other call
     * goes through the main-thread handler.
     */
    interface WorkerListener {
        fun onPrepareSuccess(adNetworkKey: String)
        fun onLoadFail(adNetworkError: AdNetworkError)
        fun onStartPlaying(data: MovieData)
        fun onFinishedPlaying(data: MovieData)
        fun onFailedPlaying(data: MovieData, error: AdfurikunMovieError)
        fun onAdClose(data: MovieData)
    }

    var workerListener: WorkerListener? = null
    private var loadStartTime: Long = 0
    /**
     * Set by callers to mark that playback was reported; clearPlayingState clears it.
     */
    private var playNotified = false

    val isInterstitial: Boolean
        get() = mAdType == AD_TYPE_INTERSTITIAL

    // An interstitial has no reward: its close counts as the finish, and it may be skipped or cancelled.
    fun shouldNotifyFinish(): Boolean = isInterstitial && !mIsFailedPlaying

    fun checkRewardedTiming(): Boolean = !isInterstitial

    fun isCancelDisabled(): Boolean = !isInterstitial

    fun isSkipAllowed(): Boolean = isInterstitial

    /**
     * Built fresh for each callback from the current app id, key and name.
     */
    private fun getAdData() = MovieData(mAppId, getAdNetworkKey(), getAdNetworkName())

    private fun getInfo() = getMediatorCommon()?.mGetInfo

    /**
     * Each preload gets a new lookup id, which later error events carry, and restarts the load
     * timer that notifyPrepareSuccess reads.
     */
    override fun preload() {
        super.preload()
        createLookupId()
        loadStartTime = System.currentTimeMillis()
        AdfurikunEventTracker.sendAdLookup(getMediatorCommon(), getAdNetworkKey(), getInfo())
    }

    override fun destroy() {
        super.destroy()
        // Cleared after super.destroy, so runnables already posted find no listener and do
        // nothing.
        workerListener = null
    }

    open fun notifyActivityCreated(activity: Activity?) {}

    open fun notifyActivityDestroyed(activity: Activity?) {}

    fun isPlayNotified(): Boolean = playNotified

    fun setPlayNotified(notified: Boolean) {
        playNotified = notified
    }

    fun notifyPrepareSuccess() {
        mIsLoading = false
        // Whole seconds, rounded down: a load that took 2,900 ms reports 2.
        val time = (System.currentTimeMillis() - loadStartTime) / 1000
        AdfurikunEventTracker.sendAdReady(getMediatorCommon(), getAdNetworkKey(), 0, time, getInfo())
        // AD_READY and AD_FILL are both handed to the tracker before the listener hears of the
        // success.
        AdfurikunEventTracker.sendAdFill(getMediatorCommon(), getInfo())
        workerListener?.onPrepareSuccess(getAdNetworkKey())
    }

    fun notifyLoadFail(adNetworkError: AdNetworkError) {
        mIsLoading = false
        workerListener?.onLoadFail(adNetworkError)
    }

    fun notifyStartPlaying() {
        // Keeps the impression's lookup id apart because a later preload replaces mLookupId;
        // notifyAdClose sends this saved id.
        mImpressionLookupId = mLookupId
        isImpressionsed = true
        AdfurikunEventTracker.sendVideoImpression(getMediatorCommon(), getAdNetworkKey(), customParams, getInfo())
        // When there is no handler, the listener is not told.
        AdfurikunSdk.getMainThreadHandler()?.post { workerListener?.onStartPlaying(getAdData()) }
    }

    override fun notifyFinishPlaying() {
        super.notifyFinishPlaying()
        AdfurikunSdk.getMainThreadHandler()?.post { workerListener?.onFinishedPlaying(getAdData()) }
    }

    fun notifyFailedPlaying(errorCode: Int = 0, errorMessage: String? = "") {
        // Makes shouldNotifyFinish false for the rest of this play; AdNetworkWorkerCommon.play
        // clears it again.
        mIsFailedPlaying = true
        val eventErrorInfo = EventErrorInfo(AppOpenAdWorker.PLAY_ERROR_EVENT_TYPE, errorCode, errorMessage)
        AdfurikunEventTracker.sendVideoError(getMediatorCommon(), getAdNetworkKey(), eventErrorInfo, getInfo(), mLookupId)
        AdfurikunSdk.getMainThreadHandler()?.post {
            // The list holds only this worker's error, which is wrapped as a play failure.
            val nwErrors = arrayListOf(AdNetworkError(getAdNetworkKey(), errorCode, errorMessage))
            val movieError = AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.PLAYER_ITEM_PLAY_FAILURE, nwErrors)
            workerListener?.onFailedPlaying(getAdData(), movieError)
        }
    }

    fun notifyAdClose() {
        AdfurikunEventTracker.sendVideoClose(getMediatorCommon(), getAdNetworkKey(), customParams, getInfo(), mImpressionLookupId)
        AdfurikunSdk.getMainThreadHandler()?.post { workerListener?.onAdClose(getAdData()) }
    }

    /** After the close notice: the worker can load and play again. */
    fun clearPlayingState() {
        mIsPlaying = false
        mIsLoading = false
        playNotified = false
    }

    companion object {
        /** The worker class name for a key, blank when its SDK is not in the app. */
        private fun getWorkerClassName(adNetworkKey: String): String {
            // Each key maps to a worker name and to a class of that network's SDK whose presence
            // is probed; unknown keys give two blanks.
            val (name, sdkClassName) = when (adNetworkKey) {
                "6002" -> "AdColony" to "com.adcolony.sdk.AdColony"
                "6006" -> "Vungle" to "com.vungle.warren.Vungle"
                "6009", "6080", "6081", "6082", "6083", "6084" -> "Nend" to "net.nend.android.NendAdVideo"
                "6010" -> "AmoAd" to "com.amoad.AMoAdInterstitialVideo"
                "6110" -> "IronSource" to "com.ironsource.mediationsdk.IronSource"
                "6120", "6121", "6122", "6123", "6124", "6125" -> "Mintegral" to "com.mbridge.msdk.MBridgeSDK"
                // Tapjoy has no key in any table: 6130 is one that no other network uses.
                "6130" -> "Tapjoy" to "com.tapjoy.Tapjoy"
                "6140", "6141", "6142", "6143", "6144", "6145" -> "Fyber" to "com.fyber.inneractive.sdk.external.InneractiveAdManager"
                "6150", "6151", "6152", "6153", "6154", "6155" -> "Belvevo" to "net.belvevo.sdk.rewardedad.BelvevoRewardedAd"
                else -> "" to ""
            }
            // For example, key 6006 with the Vungle class present yields the package name plus
            // ".AdNetworkWorker_Vungle"; without that class, or for an unknown key, the result is
            // blank.
            return if (AdNetworkWorkerCommon.isEnable(adNetworkKey, sdkClassName)) {
                AdNetworkWorker::class.java.`package`?.name + ".AdNetworkWorker_" + name
            } else {
                ""
            }
        }

        /** An instance of the worker for the key (the in-house 9998 needs no SDK), null when there is none. */
        fun createWorker(adNetworkKey: String): AdNetworkWorker? {
            try {
                // Checked first, so 9998 needs no table entry and no probe.
                if (adNetworkKey == "9998") return AdNetworkWorker_9998()
                val className = getWorkerClassName(adNetworkKey)
                if (className.isBlank()) {
                    LogUtil.debug_e("adfurikun", "createWorker $adNetworkKey: sdk not found.")
                    return null
                }
                LogUtil.debug("adfurikun", "AdNetworkWorker_ workerName[$className]")
                // The worker class needs a constructor that takes the key; an instance of another
                // type gives null through as?.
                return Class.forName(className).getConstructor(String::class.java).newInstance(adNetworkKey) as? AdNetworkWorker
            } catch (e: Exception) {
                // Any exception from the lookup or the construction is logged and ends in null,
                // the same result as a missing SDK.
                LogUtil.debug_e("adfurikun", "createWorker failed. $adNetworkKey")
            }
            return null
        }
    }
}
