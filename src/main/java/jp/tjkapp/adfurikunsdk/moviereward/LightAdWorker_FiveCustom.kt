/*
 * Adapts the Five SDK to the LightAdWorker lifecycle for native and rectangle ads. initWorker
 * reads app_id and slot_id from the options and initializes the FiveAd singleton if needed.
 * preload resets the retry count and calls loadAd. loadAd either posts startNativeLoad to the main
 * thread or, while FiveAd is uninitialized or slotId is blank, retries every 3 seconds until
 * adnwTimeout is used up. startNativeLoad builds a new FiveAdNative wired to two lazily created,
 * cached listeners, which turn SDK callbacks into the base class's notify calls. destroy clears
 * the ad and both listeners but keeps slotId.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import android.view.View

import com.five_corp.ad.CreativeType
import com.five_corp.ad.FiveAd
import com.five_corp.ad.FiveAdConfig
import com.five_corp.ad.FiveAdErrorCode
import com.five_corp.ad.FiveAdFormat
import com.five_corp.ad.FiveAdInterface
import com.five_corp.ad.FiveAdLoadListener
import com.five_corp.ad.FiveAdNative
import com.five_corp.ad.FiveAdState
import com.five_corp.ad.FiveAdViewEventListener

import java.util.EnumSet

class LightAdWorker_FiveCustom(private val adNetworkKey: String) : LightAdWorker() {
    override fun getAdNetworkKey(): String = adNetworkKey

    /**
     * Set by initWorker from the options. loadAd will not start a load while this is null or
     * blank.
     */
    private var slotId: String? = null
    /**
     * Replaced by each startNativeLoad. Its state is read by isPrepared, by loadAd and by the
     * load-error callback.
     */
    private var fiveAdNative: FiveAdNative? = null
    private var loadListener: FiveAdLoadListener? = null
    private var viewEventListener: FiveAdViewEventListener? = null

    private fun getLoadListener(): FiveAdLoadListener {
        // Created on first use and cached with also, so every FiveAdNative of this worker gets the
        // same listener until destroy clears it.
        return loadListener ?: object : FiveAdLoadListener {
            /**
             * @param fiveAd The FiveAdInterface object associated with the callback.
             */
            override fun onFiveAdLoad(fiveAd: FiveAdInterface) {
                val tmpSlotId = fiveAd.slotId
                LogUtil.debug("adfurikun", "$logTag: FiveAdLoadListener.onFiveAdLoad slotId:$tmpSlotId")
                // isNativeAd picks the result type. A native ad gets native info with a media type
                // mapped from the creative type; anything else gets rectangle info. Both wrap this
                // worker and the current fiveAdNative in FiveParts.
                if (isNativeAd()) {
                    val adInfo = AdfurikunNativeAdInfo(
                        null,
                        adNetworkKey,
                        tmpSlotId,
                        FiveParts(worker = this@LightAdWorker_FiveCustom, fiveAdNative = fiveAdNative)
                    )
                    adInfo.mediaTypeStatus = when(fiveAd.creativeType) {
                        CreativeType.MOVIE -> AdNetworkWorkerCommon.MediaType.Movie.name
                        CreativeType.IMAGE -> AdNetworkWorkerCommon.MediaType.Image.name
                        else -> AdNetworkWorkerCommon.MediaType.Unknown.name
                    }
                    notifyLoadSuccess(adInfo)
                } else {
                    notifyLoadSuccess(
                        AdfurikunRectangleAdInfo(
                        null,
                        adNetworkKey,
                        tmpSlotId,
                        FiveParts(worker = this@LightAdWorker_FiveCustom, fiveAdNative = fiveAdNative)
                    ))
                }
            }

            /**
             * このメソッドが呼ばれたら、loadAdAsyncで広告のロードに失敗しています。
             * @param fiveAd The FiveAdInterface object associated with the callback.
             * @param errorCode See FiveAdErrorCode
             */
            override fun onFiveAdLoadError(fiveAd: FiveAdInterface, errorCode: FiveAdErrorCode) {
                LogUtil.debug("adfurikun", "$logTag: FiveAdLoadListener.onFiveAdLoadError slotId:${fiveAd.slotId}, errorCode: ${errorCode.value}")
                // An error that arrives while the current ad is already LOADED is only logged, so
                // a load that succeeded is not reported as failed.
                if (fiveAdNative?.state != FiveAdState.LOADED) {
                    notifyLoadFail(AdNetworkError(adNetworkKey, errorCode.value))
                }
            }
        }.also { loadListener = it }
    }

    private fun getViewEventListener(): FiveAdViewEventListener {
        return viewEventListener ?: object : FiveAdViewEventListener {
            /**
             * 広告がタップされると発火します。
             * @param fiveAd The FiveAdInterface object associated with the callback.
             */
            override fun onFiveAdClick(fiveAd: FiveAdInterface) {
                LogUtil.debug("adfurikun", "$logTag: FiveAdViewEventListener.onFiveAdClick")
                notifyClick()
            }

            /**
             * 広告画面が閉じられた時または広告画面が非表示になった時に発火します。
             * @param fiveAd The FiveAdInterface object associated with the callback.
             */
            override fun onFiveAdClose(fiveAd: FiveAdInterface) {
                LogUtil.debug("adfurikun", "$logTag: FiveAdViewEventListener.onFiveAdClose")
            }

            /**
             * @param fiveAd The FiveAdInterface object associated with the callback.
             */
            override fun onFiveAdImpression(fiveAd: FiveAdInterface) {
                LogUtil.debug("adfurikun", "$logTag: FiveAdViewEventListener.onFiveAdImpression")
                // The viewability check starts at the impression; pause stops it and resume
                // restarts it.
                createViewableChecker()
            }

            /**
             * 動画広告で表示が切り替わった時に発火します。
             * @param fiveAd The FiveAdInterface object associated with the callback.
             */
            override fun onFiveAdPause(fiveAd: FiveAdInterface) {
                LogUtil.debug("adfurikun", "$logTag: FiveAdViewEventListener.onFiveAdPause")
            }

            /**
             * 未使用
             * @param fiveAd The FiveAdInterface object associated with the callback.
             */
            override fun onFiveAdRecover(fiveAd: FiveAdInterface) {
                LogUtil.debug("adfurikun", "$logTag: FiveAdViewEventListener.onFiveAdRecover")
            }

            /**
             * 動画がリプレイされた時に発火します。
             * @param fiveAd The FiveAdInterface object associated with the callback.
             */
            override fun onFiveAdReplay(fiveAd: FiveAdInterface) {
                LogUtil.debug("adfurikun", "$logTag: FiveAdViewEventListener.onFiveAdReplay")
                // Marks the replay so that the start and view-through callbacks that follow do not
                // report the movie start and finish a second time.
                setReplay(true)
            }

            /**
             * 動画広告で表示が切り替わった時に発火します。
             * @param fiveAd The FiveAdInterface object associated with the callback.
             */
            override fun onFiveAdResume(fiveAd: FiveAdInterface) {
                LogUtil.debug("adfurikun", "$logTag: FiveAdViewEventListener.onFiveAdResume")
            }

            /**
             * 未使用
             * @param fiveAd The FiveAdInterface object associated with the callback.
             */
            override fun onFiveAdStall(fiveAd: FiveAdInterface) {
                LogUtil.debug("adfurikun", "$logTag: FiveAdViewEventListener.onFiveAdStall")
            }

            /**
             * A callback for the start of the ad view.
             * @param fiveAd The FiveAdInterface object associated with the callback.
             */
            override fun onFiveAdStart(fiveAd: FiveAdInterface) {
                LogUtil.debug("adfurikun", "$logTag: FiveAdViewEventListener.onFiveAdStart: slotId:${fiveAd.slotId}")
                if (!isReplay()) {
                    notifyMovieStart()
                }
            }

            /**
             * 広告の表示時にエラーが発生すると発火します。
             * @param fiveAd The FiveAdInterface object associated with the callback.
             * @param errorCode See FiveAdErrorCode
             */
            override fun onFiveAdViewError(fiveAd: FiveAdInterface, errorCode: FiveAdErrorCode) {
                LogUtil.debug("adfurikun", "$logTag: FiveAdViewEventListener.onFiveAdViewError slotId:${fiveAd.slotId},"
                        + " errorCode:${errorCode.value}")
                // A display error is passed on through the load-fail notification with the SDK's
                // error code.
                notifyLoadFail(AdNetworkError(adNetworkKey, errorCode.value))
            }

            /**
             * 動画広告再生完了時に発火します。
             * @param fiveAd The FiveAdInterface object associated with the callback.
             */
            override fun onFiveAdViewThrough(fiveAd: FiveAdInterface) {
                LogUtil.debug("adfurikun", "$logTag: FiveAdViewEventListener.onFiveAdViewThrough")
                if (!isReplay()) {
                    notifyMovieFinish(true)
                }
            }
        }.also { viewEventListener = it }
    }

    private fun loadAd() {
        // When there is no current activity, nothing happens: no load, no failure and no retry.
        AdfurikunSdk.getCurrentActivity()?.apply {
            if (FiveAd.isInitialized() && !slotId.isNullOrBlank()) {
                val state = fiveAdNative?.state ?: FiveAdState.NOT_LOADED
                // LOADING or LOADED means a load is running or done, so a repeated preload starts
                // no second load.
                if (state != FiveAdState.LOADING && state != FiveAdState.LOADED) {
                    try {
                        // If the handler is null, the post is skipped and no callback follows. An
                        // exception from posting is reported as a load failure without an error
                        // code.
                        AdfurikunSdk.getMainThreadHandler()?.post { startNativeLoad(this@LightAdWorker_FiveCustom) }
                    } catch (e: Exception) {
                        notifyLoadFail(AdNetworkError(adNetworkKey))
                    }
                }
            } else if ( getRetryCount() * 3000L >= adnwTimeout * 1000L) {
                notifyLoadFail(AdNetworkError(adNetworkKey))
                LogUtil.detail("adfurikun", "$logTag: Retry Time Out")
            } else {
                setRetryCount(getRetryCount() + 1)
                // retryLoad re-enters loadAd without going through preload, so the count keeps
                // growing instead of resetting.
                AdfurikunSdk.getMainThreadHandler()?.postDelayed({ retryLoad(this@LightAdWorker_FiveCustom) }, 3000L)
                LogUtil.detail("adfurikun", "$logTag: !isInitialized() Retry")
            }
        }
    }

    override fun changeAdSize(width: Int, height: Int) {

    }

    /**
     * Dropping the listeners makes the next startNativeLoad build fresh ones; slotId stays set.
     */
    override fun destroy() {
        super.destroy()
        fiveAdNative = null
        loadListener = null
        viewEventListener = null
    }

    override fun getAdNetworkName(): String {
        return "FiveCustom"
    }

    /**
     * No view is supplied here; load results carry the ad object inside FiveParts instead.
     */
    override fun getNativeAdView(): View? {
        return null
    }

    override fun initWorker() {
        LogUtil.debug("adfurikun", "$logTag: init")
        AdfurikunSdk.getAppContext()?.apply {
            // Init needs a non-null app_id and a non-blank slot_id. If either is missing, only an
            // error is logged; slotId then stays null or blank, so loadAd keeps retrying until its
            // timeout.
            val appId = getOptions()?.getString("app_id")
            if (appId != null) {
                slotId = getOptions()?.getString("slot_id")
                if (slotId != null && !slotId!!.isBlank()) {
                    // FiveAd is a process-wide singleton. If it is already initialized, this step
                    // is skipped: mSdkVersion is not set here, and the existing formats and test
                    // flag stay in force.
                    if (!FiveAd.isInitialized()) {
                        val config = FiveAdConfig(appId).apply {
                            formats = EnumSet.of(FiveAdFormat.VIDEO_REWARD, FiveAdFormat.W320_H180, FiveAdFormat.CUSTOM_LAYOUT)
                            // The SDK-wide test mode overrides the worker's own flag; otherwise
                            // mIsTestMode decides.
                            isTest = if (AdfurikunSdk.isAdNetworkTestMode()) { true } else { mIsTestMode }
                        }
                        FiveAd.initialize(this@apply, config)
                        mSdkVersion = FiveAd.getSingleton().version.toString()
                        LogUtil.debug("adfurikun", "$logTag: >>>>>> sdk_version:$mSdkVersion")
                    }
                } else {
                    LogUtil.debug_e("adfurikun", "$logTag: init is failed. slot_id is empty")
                }
            } else {
                LogUtil.debug_e("adfurikun", "$logTag: init is failed. app_id is empty")
            }
            // Runs whenever an app context exists, even after init has failed.
            setPackageName(getOptions()?.getString("package_name"))
        }
    }

    override fun isCheckParams(options: Bundle?): Boolean {
        // Both app_id and slot_id must pass isAdNetworkParamsValid. A null bundle or any exception
        // gives false.
        try {
            return options != null &&
                    isAdNetworkParamsValid(options.getString("app_id")) &&
                    isAdNetworkParamsValid(options.getString("slot_id"))
        } catch (e: Exception) {
        }
        return false
    }

    override fun isPrepared(): Boolean {
        // True only once the current ad has reached LOADED; false before any load and after
        // destroy.
        val isReady = fiveAdNative?.state == FiveAdState.LOADED
        LogUtil.debug("adfurikun", "$logTag: try isPrepared: $isReady")
        return isReady
    }

    override fun isProvideTestMode(): Boolean {
        return true
    }

    override fun pause() {
        // The viewability check is stopped before the base pause and restarted only after the base
        // resume.
        stopViewableChecker()
        super.pause()
    }

    override fun play() {
    }

    override fun preload() {
        super.preload()
        // Each preload starts with a fresh retry budget for loadAd.
        setRetryCount(0)
        loadAd()
    }

    override fun resume() {
        super.resume()
        startViewableChecker()
    }

    companion object {
        /**
         * Without an app context, nothing is loaded and no callback follows. Listeners are
         * attached before loadAdAsync so that no load callback is missed. The new FiveAdNative
         * replaces any earlier one.
         */
        private fun startNativeLoad(worker: LightAdWorker_FiveCustom) {
            AdfurikunSdk.getAppContext()?.apply {
                worker.fiveAdNative = FiveAdNative(this, worker.slotId)
                worker.fiveAdNative?.apply {
                    setLoadListener(worker.getLoadListener())
                    setViewEventListener(worker.getViewEventListener())
                    loadAdAsync()
                }
            }
        }

        private fun retryLoad(worker: LightAdWorker_FiveCustom) {
            // Runs from the delayed post in loadAd. It clears mIsLoading and keeps the retry count
            // reached so far.
            worker.mIsLoading = false
            worker.loadAd()
        }
    }
}
