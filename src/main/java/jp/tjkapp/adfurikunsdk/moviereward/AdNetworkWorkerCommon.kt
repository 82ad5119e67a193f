/*
 * Holds the state every worker shares and sets the order of its set-up. A mediator calls init,
 * which copies the app id, user agent, ad type and timeout from the mediator's config before the
 * subclass's initWorker runs. initCommon later replaces the options with the network params of the
 * waterfall entry. preload, play and destroy adjust the shared flags, and the notify and send
 * methods turn failures into tracker events through the mediator's config.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import java.util.UUID

/**
 * Root base of every ad network worker: identity, state flags, the ad network params and the events
 * that all formats share.
 */
abstract class AdNetworkWorkerCommon {

    enum class MediaType { Image, Movie, Unknown }

    var mAppId: String = ""
    var mUserAgent: String = ""
    var mAdType: Int = 0
    var mAdInfoDetail: AdInfoDetail? = null
    /**
     * In seconds; init replaces it with the config value.
     */
    var adnwTimeout: Int = 3
    var mIsLoading = false
    var mIsPlaying = false
    var mIsFailedPlaying = false
    var mIsTestMode = false
    var mSdkVersion: String = ""
    var isImpressionsed = false
    var mLookupId: String? = null
    var mImpressionLookupId: String? = null
    var customParams: Map<String, String>? = null
    var mUserAdId: String? = null
    private var options: Bundle? = null
    private var mediatorCommon: BaseMediatorCommon? = null
    private var retryCount = 0

    /**
     * Name then key, as in X[6006] for a worker named X with key 6006.
     */
    val logTag: String
        get() = "${getAdNetworkName()}[${getAdNetworkKey()}]"

    abstract fun getAdNetworkKey(): String
    abstract fun getAdNetworkName(): String
    abstract fun isProvideTestMode(): Boolean
    abstract fun isPrepared(): Boolean
    abstract fun initWorker()
    abstract fun isCheckParams(options: Bundle?): Boolean

    /** Set-up by a mediator: the worker reports to it and reads its config loader. */
    fun init(appId: String, adNetworkKey: String, options: Bundle?, mediator: BaseMediatorCommon?) {
        AdfurikunDebugLogEventManager.addDebugLogEvent(appId, "worker init called. adNetworkKey: $adNetworkKey")
        mediatorCommon = mediator
        mAppId = appId
        val getInfo = mediator?.mGetInfo
        mUserAgent = getInfo?.mUserAgent ?: ""
        mAdType = getInfo?.adType ?: 0
        // A missing config, ad info or setting at any level falls back to 3.
        adnwTimeout = getInfo?.adInfo?.adInfoConfig?.adnwTimeout ?: 3
        applyOptions(options)
        // Runs last, so the subclass can already read mAppId, mAdType, adnwTimeout and the
        // options.
        initWorker()
    }

    fun initCommon(adInfoDetail: AdInfoDetail?) {
        // Replaces whatever options init set; a detail without params, or no detail, leaves the
        // options null.
        applyOptions(adInfoDetail?.convertParamToBundle())
    }

    private fun applyOptions(options: Bundle?) {
        this.options = options
        // Test mode needs both the SDK-wide switch and support from this worker; it is recomputed
        // on every change of options.
        mIsTestMode = AdfurikunSdk.isAdNetworkTestMode() && isProvideTestMode()
    }

    fun getOptions(): Bundle? = options

    fun getMediatorCommon(): BaseMediatorCommon? = mediatorCommon

    fun getRetryCount(): Int = retryCount

    fun setRetryCount(count: Int) {
        retryCount = count
    }

    /**
     * Also rejects the text "null": convertParamToBundle stores a JSON null as its string form,
     * which is that word.
     */
    fun isAdNetworkParamsValid(value: String?): Boolean = !value.isNullOrBlank() && value != "null"

    fun createLookupId() {
        // Makes a fresh random id on every call.
        mLookupId = UUID.randomUUID().toString()
    }

    open fun preload() {
        mIsLoading = true
    }

    open fun play() {
        mIsFailedPlaying = false
    }

    open fun destroy() {
        mIsLoading = false
        mIsPlaying = false
        // Without a mediator, events that can find their config only through it are dropped by the
        // tracker.
        mediatorCommon = null
    }

    open fun notifyClick() {
        LogUtil.debug("adfurikun", "$logTag: click")
    }

    open fun notifyFinishPlaying() {
        LogUtil.debug("adfurikun", "$logTag: finish playing")
    }

    /** Init failure is reported as a severe error; the worker then never gets prepared. */
    fun notifyInitFail(message: String) {
        // With no mediator left, sendSevereError falls back to the latest config known to
        // AdfurikunEventSender.
        AdfurikunEventTracker.sendSevereError(mediatorCommon, message, mediatorCommon?.mGetInfo)
    }

    /** Sends the load failure event; isCallback: the network answered, so the load is over. */
    fun sendLoadFail(adNetworkKey: String, errorCode: Int = 0, errorMessage: String? = "", isCallback: Boolean = false) {
        // Only an answer from the network ends the load; a failure found before the request leaves
        // mIsLoading as it was.
        if (isCallback) mIsLoading = false
        val eventErrorInfo = EventErrorInfo(LOAD_ERROR_EVENT_TYPE, errorCode, errorMessage)
        AdfurikunEventTracker.sendVideoError(mediatorCommon, adNetworkKey, eventErrorInfo, mediatorCommon?.mGetInfo, mLookupId)
    }

    companion object {
        const val LOAD_ERROR_EVENT_TYPE = "load_error"
        /**
         * Ad type codes; mAdType holds one of them, taken from the config.
         */
        const val AD_TYPE_REWARD = 1
        const val AD_TYPE_INTERSTITIAL = 2
        const val AD_TYPE_BANNER = 3
        const val AD_TYPE_RECTANGLE = 4
        const val AD_TYPE_NATIVE = 5
        const val AD_TYPE_APP_OPEN = 27

        /** Whether the ad network SDK that the worker wraps is in the app. */
        fun isEnable(adNetworkKey: String, className: String): Boolean {
            // A blank name, as for keys with no table entry, gives false without any lookup.
            if (className.isBlank()) return false
            return try {
                // forName also initialises the class; any Throwable, not only a missing class,
                // counts as absent.
                Class.forName(className)
                true
            } catch (e: Throwable) {
                LogUtil.debug_e("adfurikun", "$adNetworkKey: $className not found")
                false
            }
        }
    }
}
