/*
 * Adapts the Five SDK's native ad to this worker base class. initWorker reads app_id and slot_id
 * from the options, initializes the Five SDK only if it is not yet initialized, and records the
 * SDK version. preload resets the retry counter and calls tryLoad. tryLoad either builds a
 * FiveAdNative on the main thread and starts an asynchronous load, or, while the SDK is
 * uninitialized or slot_id is blank, reschedules itself every 3000 ms until a timeout. Load
 * results arrive on a lazily created load listener and playback events on a view event listener;
 * destroy drops the ad and both listeners.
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

open class NativeAdWorker_FiveCustom(private val adNetworkKey: String
) : NativeAdWorker() {
    override fun getAdNetworkKey(): String = adNetworkKey
    private var fiveAdNative: FiveAdNative? = null
    private var slotId: String? = null

    private var loadListener: FiveAdLoadListener? = null

    /**
     * Builds the listener on first use and returns the same instance until destroy clears the
     * field. The !! cannot fail because the field was assigned just above.
     */
    private fun getLoadListener(): FiveAdLoadListener {
        loadListener = loadListener ?: object: FiveAdLoadListener {
            override fun onFiveAdLoad(fiveAd: FiveAdInterface) {
                val slotId = fiveAd.slotId
                LogUtil.debug("adfurikun", "${logTag}: FiveAdLoadListener.onFiveAdLoad slotId:$slotId")

                // isNativeAd() chooses the info type passed to notifyLoadSuccess. Both types wrap
                // the fiveAdNative held by the worker when the callback runs.
                if (isNativeAd()) {
                    val adInfo = AdfurikunNativeAdInfo(this@NativeAdWorker_FiveCustom, adNetworkKey, slotId,
                                                       FiveParts(this@NativeAdWorker_FiveCustom, fiveAdNative = fiveAdNative))
                    // IMAGE maps to Image and MOVIE to Movie. Any other creative type, including
                    // ones added to the SDK later, becomes Unknown.
                    adInfo.mediaTypeStatus = when (fiveAd.creativeType) {
                        CreativeType.IMAGE -> MediaType.Image.name
                        CreativeType.MOVIE -> MediaType.Movie.name
                        else -> MediaType.Unknown.name
                    }
                    notifyLoadSuccess(adInfo)
                } else {
                    val adInfo = AdfurikunRectangleAdInfo(this@NativeAdWorker_FiveCustom, adNetworkKey, slotId,
                                                          FiveParts(this@NativeAdWorker_FiveCustom, fiveAdNative = fiveAdNative))
                    notifyLoadSuccess(adInfo)
                }
            }

            override fun onFiveAdLoadError(fiveAd: FiveAdInterface, fiveAdErrorCode: FiveAdErrorCode) {
                val slotId = fiveAd.slotId
                val errorCode = fiveAdErrorCode.value
                LogUtil.debug("adfurikun", "${logTag}: FiveAdLoadListener.onFiveAdLoadError slotId:$slotId, errorCode: $errorCode")
                // Loadedの状態ならエラーにはしない
                if (fiveAdNative?.state != FiveAdState.LOADED) {
                    // Both the failure report and the failure notification carry the Five error
                    // code's numeric value.
                    sendLoadFail(adNetworkKey, errorCode)
                    notifyLoadFail(AdNetworkError(adNetworkKey, errorCode))
                }
            }
        }
        return loadListener!!
    }

    private var viewEventListener: FiveAdViewEventListener? = null
    private fun getViewEventListener(): FiveAdViewEventListener {
        viewEventListener = viewEventListener ?: object : FiveAdViewEventListener {
            override fun onFiveAdClick(fiveAd: FiveAdInterface) {
                LogUtil.debug("adfurikun", "${logTag}: FiveAdViewEventListener.onFiveAdClick")
                notifyClick()
            }

            override fun onFiveAdClose(fiveAd: FiveAdInterface) {
                LogUtil.debug("adfurikun", "${logTag}: FiveAdViewEventListener.onFiveAdClose")
            }

            override fun onFiveAdImpression(fiveAd: FiveAdInterface) {
                LogUtil.debug("adfurikun", "${logTag}: FiveAdViewEventListener.onFiveAdImpression")
                // An impression hands off to createViewableChecker; no impression notification is
                // sent from here directly.
                createViewableChecker()
            }

            override fun onFiveAdPause(fiveAd: FiveAdInterface) {
                LogUtil.debug("adfurikun", "${logTag}: FiveAdViewEventListener.onFiveAdPause")
            }

            override fun onFiveAdRecover(fiveAd: FiveAdInterface) {
                LogUtil.debug("adfurikun", "${logTag}: FiveAdViewEventListener.onFiveAdRecover")
            }

            override fun onFiveAdReplay(fiveAd: FiveAdInterface) {
                LogUtil.debug("adfurikun", "${logTag}: FiveAdViewEventListener.onFiveAdReplay")
                // Once the replay flag is set, later start and view-through callbacks skip the
                // movie start and finish notifications, so they fire only for the first playback.
                setReplay(true)
            }

            override fun onFiveAdResume(fiveAd: FiveAdInterface) {
                LogUtil.debug("adfurikun", "${logTag}: FiveAdViewEventListener.onFiveAdResume")
            }

            override fun onFiveAdStall(fiveAd: FiveAdInterface) {
                LogUtil.debug("adfurikun", "${logTag}: FiveAdViewEventListener.onFiveAdStall")
            }

            override fun onFiveAdStart(fiveAd: FiveAdInterface) {
                LogUtil.debug("adfurikun", "${logTag}: FiveAdViewEventListener.onFiveAdStart: slotId:${fiveAd.slotId}")
                if (!isReplay()) {
                    notifyMovieStart()
                }
            }

            override fun onFiveAdViewError(fiveAd: FiveAdInterface, fiveAdErrorCode: FiveAdErrorCode) {
                LogUtil.debug("adfurikun", "${logTag}: FiveAdViewEventListener.onFiveAdViewError slotId:${fiveAd.slotId}, errorCode:${fiveAdErrorCode.value}")
                // A view error is reported through sendLoadFail only. No notifyLoadFail follows,
                // so no load failure is signalled for it.
                sendLoadFail(adNetworkKey, fiveAdErrorCode.value)
            }

            override fun onFiveAdViewThrough(fiveAd: FiveAdInterface) {
                LogUtil.debug("adfurikun", "${logTag}: FiveAdViewEventListener.onFiveAdViewThrough")
                if (!isReplay()) {
                    notifyMovieFinish(true)
                }
            }
        }
        return viewEventListener!!
    }

    override fun initWorker() {
        LogUtil.debug("adfurikun", "${logTag}: init")

        // Without an app context, init returns before anything else runs. No init failure is
        // notified and the package name is not set.
        val context = AdfurikunSdk.getAppContext() ?: return
        // A missing app_id falls through to the run block and reports an init failure. Here only
        // null is rejected, not a blank value.
        getOptions()?.getString("app_id")?.let { appId ->
            slotId = getOptions()?.getString("slot_id")
            if (slotId.isNullOrBlank()) {
                val msg = "${logTag}: init is failed. slot_id is empty"
                LogUtil.debug_e("adfurikun", msg)
                notifyInitFail(msg)
            } else {
                // The Five SDK is a process-wide singleton, so this config applies only on the
                // first initialization. A later worker's test flag does not change it.
                if (!FiveAd.isInitialized()) {
                    val config = FiveAdConfig(appId).apply {
                        formats = EnumSet.of(FiveAdFormat.VIDEO_REWARD, FiveAdFormat.W320_H180, FiveAdFormat.CUSTOM_LAYOUT)
                        isTest = AdfurikunSdk.isAdNetworkTestMode() || mIsTestMode
                    }

                    FiveAd.initialize(context, config)
                }
                // The version is read even when another worker did the initialization.
                mSdkVersion = FiveAd.getSingleton().version.toString()
                LogUtil.debug("adfurikun", "${logTag}: >>>>>> sdk_version:${mSdkVersion}")
            }
        } ?: run {
            val msg = "${logTag}: init is failed. app_id is empty"
            LogUtil.debug_e("adfurikun", msg)
            notifyInitFail(msg)
        }

        // パッケージ名を設定
        setPackageName(getOptions()?.getString("package_name"))
    }

    override fun destroy() {
        super.destroy()

        // With the listener fields cleared, the getters create fresh listeners on the next load.
        fiveAdNative = null
        loadListener = null
        viewEventListener = null
    }

    /**
     * Both app_id and slot_id must pass isAdNetworkParamsValid. Any exception thrown while
     * checking counts as invalid.
     */
    override fun isCheckParams(options: Bundle?): Boolean {
        if (options == null) {
            return false
        }
        return try {
            isAdNetworkParamsValid(options.getString("app_id")) &&
                    isAdNetworkParamsValid(options.getString("slot_id"))
        } catch (e: Exception) {
            false
        }
    }

    override fun isPrepared(): Boolean {
        // Only LOADED counts. A null ad or one still loading yields false.
        val ret = fiveAdNative?.state == FiveAdState.LOADED
        LogUtil.debug("adfurikun", "${logTag}: try isPrepared: $ret")
        return ret
    }

    override fun isProvideTestMode(): Boolean {
        return true
    }

    override fun preload() {
        // Resetting the counter gives each preload call a full retry window.
        setRetryCount(0)
        tryLoad()
    }

    override fun play() {
    }

    override fun changeAdSize(width: Int, height: Int) {
    }

    override fun getNativeAdView(): View? {
        return null
    }

    override fun getAdNetworkName(): String {
        return "FiveCustom"
    }

    // プリロード実行
    private fun tryLoad() {
        if (FiveAd.isInitialized() && !slotId.isNullOrBlank()) {
            // A null ad counts as NOT_LOADED, so the first load proceeds. An ad that is loading or
            // already loaded is never replaced.
            val state = fiveAdNative?.state ?: FiveAdState.NOT_LOADED
            if (state == FiveAdState.LOADING || state == FiveAdState.LOADED) {
                return
            }
            try {
                // The ad is built and loaded on the main thread. If there is no handler, nothing
                // is posted and no retry is scheduled.
                AdfurikunSdk.getMainThreadHandler()?.post {
                    val context = AdfurikunSdk.getAppContext() ?: return@post
                    FiveAdNative(context, slotId).let {
                        fiveAdNative = it
                        // super.preload() runs after fiveAdNative is assigned and before the
                        // listeners are attached and the load starts.
                        super.preload()

                        it.setLoadListener(getLoadListener())
                        it.setViewEventListener(getViewEventListener())

                        it.loadAdAsync()
                    }
                }
            } catch (e: Exception) {}
            return
        }

        // Worked example with adnwTimeout 10: the limit is 10000 ms. Counts 0 through 3 give 0 to
        // 9000, below the limit, so each schedules a retry. At count 4, 12000 reaches the limit
        // and retrying stops. That makes four delayed retries, about 12 s in total.
        if (getRetryCount() * 3000L >= adnwTimeout * 1000L) {
            LogUtil.detail("adfurikun", "${logTag}: Retry Time Out")
            return
        }

        setRetryCount(getRetryCount() + 1)
        AdfurikunSdk.getMainThreadHandler()?.postDelayed({
            retryLoad()
        }, 3000L)
        LogUtil.detail("adfurikun", "${logTag}: !isInitialized() Retry")
    }

    // 初期化リトライ
    private fun retryLoad() {
        // Clears the loading flag before each delayed retry re-enters tryLoad.
        mIsLoading = false
        tryLoad()
    }

    companion object
}
