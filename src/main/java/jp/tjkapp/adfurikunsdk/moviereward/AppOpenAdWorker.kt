/*
 * Loads app-open ads through a per-network subclass and reports each stage to a listener and to
 * the event tracker. init copies configuration into the inherited fields and then hands over to
 * the subclass's initWorker. preload starts a lookup by recording a lookup id and a start time,
 * and the subclass then reports results through the notify methods. notifyLoadSuccess and
 * notifyLoadError call the listener directly, while the play and close notifications post to the
 * main-thread handler. The companion maps a network key to a name and builds the matching
 * AppOpenAdWorker_ subclass by reflection.
 */
package jp.tjkapp.adfurikunsdk.moviereward

abstract class AppOpenAdWorker: AdNetworkWorkerCommon() {

    /**
     * notifyLoadSuccess and notifyLoadError call onLoadSuccess and onLoadFail on the caller's
     * thread. The other three callbacks are posted to the main-thread handler.
     */
    interface WorkerListener {
        fun onLoadSuccess(adNetworkKey: String?)
        fun onLoadFail(adNetworkError: AdNetworkError?)
        fun onStartPlaying(data: AppOpenAdData)
        fun onFailedPlaying(data: AppOpenAdData, error: AdfurikunMovieError?)
        fun onAdClose(data: AppOpenAdData)
    }

    var workerListener: WorkerListener? = null
    var mGetInfo: GetInfo? = null
    var mAppLogoIcon: Int? = null
    /**
     * Set in init and cleared by destroy. While it is null, getAdData builds a fresh object from
     * the current fields.
     */
    private var adData: AppOpenAdData? = null
    /**
     * Wall-clock milliseconds set by startLookup, used by notifyLoadSuccess to time the load.
     */
    private var loadStartTime: Long = 0

    private fun getAdData() = adData ?: AppOpenAdData(mAppId, getAdNetworkKey(), getAdNetworkName())

    override fun destroy() {
        super.destroy()

        // Posted lambdas read workerListener only when they run, so a callback that runs after
        // destroy finds null and does nothing.
        workerListener = null
        mGetInfo = null
        adData = null
    }

    fun init(adInfoDetail: AdInfoDetail?, getInfo: GetInfo?,
             appId: String?, userAgent: String?, adType: Int, appLogoIcon: Int?) {
        AdfurikunDebugLogEventManager.addDebugLogEvent(mAppId, "appopenad worker init called. adNetworkKey: ${getAdNetworkKey()}")

        // initCommon runs before the fields below are assigned. initWorker runs last, so the
        // subclass sees mGetInfo, mAppId and the other values already set.
        initCommon(adInfoDetail)
        mAdInfoDetail = adInfoDetail
        mGetInfo = getInfo
        // Falls back to 3 when getInfo or any link in the chain is null.
        adnwTimeout = getInfo?.adInfo?.adInfoConfig?.adnwTimeout ?: 3
        mAppId = appId ?: ""
        mUserAgent = userAgent ?: ""
        mAdType = adType
        // Built after mAppId is defaulted, so it never carries a null app id.
        adData = AppOpenAdData(mAppId, getAdNetworkKey(), getAdNetworkName())
        mAppLogoIcon = appLogoIcon
        initWorker()
    }

    override fun preload()  {
        super.preload()
        AdfurikunDebugLogEventManager.addDebugLogEvent(mAppId, "appopenad preload init called. adNetworkKey: ${getAdNetworkKey()}")

        startLookup()
    }

    /**
     * createLookupId must run before the lookup event, and the resulting mLookupId is later used
     * by notifyPlaySuccess and notifyPlayFail.
     */
    private fun startLookup() {
        createLookupId()
        loadStartTime = System.currentTimeMillis()
        AdfurikunEventTracker.sendAdLookup(null, getAdNetworkKey(), mGetInfo)
    }

    override fun play() {
        super.play()
        AdfurikunDebugLogEventManager.addDebugLogEvent(mAppId, "appopenad play init called. adNetworkKey: ${getAdNetworkKey()}")
    }


    // region: ワーカー内でも利用

    override fun isPrepared(): Boolean = true

    // endregion: ワーカー内でも利用

    // region: ワーカー内での利用

    open fun notifyLoadSuccess() {
        // Integer division truncates to whole seconds, so a load taking 2,900 ms reports 2.
        val time = (System.currentTimeMillis() - loadStartTime) / 1000
        AdfurikunEventTracker.sendAdReady(null, getAdNetworkKey(), 0, time, mGetInfo)
        AdfurikunEventTracker.sendAdFill(null, mGetInfo)

        workerListener?.onLoadSuccess(getAdNetworkKey())
    }

    open fun notifyLoadError(errorCode: Int?, errorMessage: String?) {
        workerListener?.onLoadFail(AdNetworkError(getAdNetworkKey(), errorCode, errorMessage))
    }

    open fun notifyPlaySuccess() {
        // Captures the lookup id of the ad being shown, so notifyAdClose sends this id rather than
        // whatever mLookupId holds at close time.
        mImpressionLookupId = mLookupId
        isImpressionsed = true

        AdfurikunEventTracker.sendVideoImpression(null, getAdNetworkKey(), customParams, mGetInfo)

        val mainHandler = AdfurikunSdk.getMainThreadHandler()
        // If getMainThreadHandler returns null, the listener is not told.
        mainHandler?.post { workerListener?.onStartPlaying(getAdData()) }
    }

    open fun notifyPlayFail(errorCode: Int = 0, errorMessage: String? = "") {
        // Subclasses read this flag to skip the finish notification after a failed show.
        mIsFailedPlaying = true
        val eventErrorInfo = EventErrorInfo(PLAY_ERROR_EVENT_TYPE, errorCode, errorMessage)
        AdfurikunEventTracker.sendVideoError(null, getAdNetworkKey(), eventErrorInfo, mGetInfo, mLookupId)

        val mainHandler = AdfurikunSdk.getMainThreadHandler()
        mainHandler?.post{
            val nwErrors = ArrayList<AdNetworkError>()
            nwErrors.add(AdNetworkError(getAdNetworkKey(), errorCode, errorMessage))
            // The single network error is wrapped in a list under PLAYER_ITEM_PLAY_FAILURE.
            val movieError = AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.PLAYER_ITEM_PLAY_FAILURE, nwErrors)
            workerListener?.onFailedPlaying(getAdData(), movieError)
        }
    }

    open fun notifyAdClose() {
        AdfurikunEventTracker.sendVideoClose(null, getAdNetworkKey(), customParams, mGetInfo, mImpressionLookupId)

        val mainHandler = AdfurikunSdk.getMainThreadHandler()
        mainHandler?.post{ workerListener?.onAdClose(getAdData()) }
    }

    // endregion: ワーカー内での利用

    companion object {
        const val PLAY_ERROR_EVENT_TYPE = "play_error"

        /**
         * Six keys map to each of the three names. Any other key gives "", which
         * resolveWorkerClassName treats as unsupported.
         */
        fun convertAdNetworkKeyToName(adNetworkKey: String): String {
            return  when (adNetworkKey) {
                "6017", "6090", "6091", "6092", "6093", "6094" -> "Pangle"

                "6019", "6160", "6161", "6162", "6163", "6164" -> "AdMob"

                "6120", "6121", "6122", "6123", "6124", "6125" -> "Mintegral"

                else -> ""
            }
        }

        /**
         * Returns null when the name resolves blank, or when the class, its one-String constructor
         * or the cast fails. Class.forName and newInstance failures are caught as Exception.
         */
        fun createWorker(adNetworkKey: String): AppOpenAdWorker? {
            try {
                val workerName = resolveWorkerClassName(adNetworkKey)
                if (workerName.isBlank()) {
                    LogUtil.debug_e("adfurikun", "createWorker $adNetworkKey: sdk not found.")
                    return null
                }
                LogUtil.debug("adfurikun", "AppOpenAdWorker_ workerName[$workerName]")
                val worker = Class.forName(workerName).getConstructor(String::class.java).newInstance(adNetworkKey)
                return worker as? AppOpenAdWorker
            } catch (e: Exception) {
                LogUtil.debug_e("adfurikun", "createWorker failed. $adNetworkKey")
            }
            return null
        }

        private fun resolveWorkerClassName(adNetworkKey: String): String {
            val adnwName = convertAdNetworkKeyToName(adNetworkKey)
            // 第2要素は isEnable に渡す各 SDK のクラス名
            val pairAdNwToClassName: Pair<String, String> = when (adnwName) {
                "Pangle" -> Pair("Pangle", "com.bytedance.sdk.openadsdk.api.init.PAGSdk")
                "AdMob" -> Pair("AdMob", "com.google.android.gms.ads.admanager.AdManagerAdView")
                "Mintegral" -> Pair("Mintegral", "com.mbridge.msdk.MBridgeSDK")
                else -> Pair("", "")
            }
            // For key "6019" the name is "AdMob", so isEnable receives the AdManagerAdView class
            // name. If it fails, the result is "".
            if (!AdNetworkWorkerCommon.isEnable(adNetworkKey, pairAdNwToClassName.second)) {
                return ""
            }
            // Example: "6019" yields "<package>.AppOpenAdWorker_AdMob", the class in this package
            // that createWorker then instantiates.
            return if (pairAdNwToClassName.first.isNotBlank()) {
                "${AppOpenAdWorker::class.java.`package`?.name}.AppOpenAdWorker_${pairAdNwToClassName.first}"
            } else {
                ""
            }
        }
    }
}
