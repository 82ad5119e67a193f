/*
 * Connects the Mintegral SDK to the AdNetworkWorker lifecycle for one ad unit, as either an
 * interstitial or a reward video. initWorker reads four option strings and passes COPPA and
 * consent settings to the SDK. It then starts SDK init and builds exactly one handler, chosen by
 * isInterstitial. preload asks that handler to load, and play sets its mute mode and shows it.
 * Each handler's listener turns SDK events into the base class's notify calls. initWorker has to
 * run first: until it does, both handler fields are null and preload and play do nothing to the
 * SDK.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Context
import android.os.Bundle

import com.mbridge.msdk.newinterstitial.out.MBNewInterstitialHandler
import com.mbridge.msdk.newinterstitial.out.NewInterstitialListener
import com.mbridge.msdk.out.MBRewardVideoHandler
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.MBridgeSDKFactory
import com.mbridge.msdk.out.RewardInfo
import com.mbridge.msdk.out.RewardVideoListener
import com.mbridge.msdk.out.SDKInitStatusListener

internal class AdNetworkWorker_Mintegral(private val adNetworkKey: String) : AdNetworkWorker() {
    override fun getAdNetworkKey(): String = adNetworkKey
    override fun getAdNetworkName() = "Mintegral"

    /**
     * Only one of these two fields is ever assigned per worker, chosen by isInterstitial. Both
     * stay null until initWorker gets past its checks, and destroy sets them back to null.
     */
    private var interstitialHandler: MBNewInterstitialHandler? = null
    private var rewardVideoHandler: MBRewardVideoHandler? = null

    override fun isProvideTestMode() = true

    override fun initWorker() {
        LogUtil.debug(LOG_TAG, "$logTag: mintegral init")

        // When there is no app context, initWorker returns without creating a handler and without
        // calling notifyInitFail.
        AdfurikunSdk.getAppContext()?.also { context ->
            val params = getOptions()
            // A missing options bundle or a missing key both become an empty string, so the blank
            // check below treats absent and blank values the same way.
            val appKey = params?.getString("app_key") ?: ""
            val appId = params?.getString("app_id") ?: ""

            if (appKey.isNotBlank() && appId.isNotBlank()) {
                val placementId = params?.getString("placement_id") ?: ""
                val unitId = params?.getString("unit_id") ?: ""

                if (placementId.isNotBlank() && unitId.isNotBlank()) {
                    val sdk = MBridgeSDKFactory.getMBridgeSDK()
                    // If this map is null, SDK init and the privacy settings are skipped, but the
                    // handler below is still created because it sits outside the map block.
                    val map = sdk.getMBConfigurationMap(appId, appKey)

                    map?.also {
                        // The COPPA and consent settings are applied only when the option is
                        // non-null, so an unset option leaves the SDK's own default in place.
                        AdfurikunMovieOptions.isChildDirected?.also {
                            sdk.setCoppaStatus(context, it)
                        }
                        AdfurikunMovieOptions.hasUserConsent?.also {
                            // consent status: 1 = consented, 0 = not consented
                            sdk.setConsentStatus(context,
                                if (it) 1 else 0
                            )
                        }

                        // The init outcome is only logged. It does not gate handler creation and
                        // does not reach notifyInitFail.
                        sdk.init(it, context, object : SDKInitStatusListener {
                            override fun onInitSuccess() {
                                LogUtil.debug(LOG_TAG, "$logTag: SDKInitStatusListener.onInitSuccess")
                            }

                            override fun onInitFail(message: String?) {
                                LogUtil.debug(LOG_TAG, "$logTag: SDKInitStatusListener.onInitFail message: $message")
                            }
                        })
                    }

                    // The handler type is picked once here, so a worker cannot switch between
                    // interstitial and reward video after init.
                    if (isInterstitial) {
                        initInterstitialHandler(context, placementId, unitId)
                    } else {
                        initRewardVideoHandler(context, placementId, unitId)
                    }
                } else {
                    "$logTag: init is failed. placement_id is empty or unit_id is empty".also { logText ->
                        LogUtil.debug(LOG_TAG, logText)
                        // The placement or unit failure reports the same text to the log and to
                        // notifyInitFail, and no handler is created.
                        notifyInitFail(logText)
                    }
                }
            } else {
                "$logTag: init is failed. app_key is empty or app_id is empty".also { logText ->
                    LogUtil.debug(LOG_TAG, logText)
                    notifyInitFail(logText)
                }
            }
        }
    }

    /**
     * A null bundle short-circuits to false. An exception thrown while reading the bundle is also
     * turned into false instead of propagating.
     */
    override fun isCheckParams(options: Bundle?): Boolean =
        try {
            options != null &&
            isAdNetworkParamsValid(options.getString("app_key")) &&
                isAdNetworkParamsValid(options.getString("app_id")) &&
                isAdNetworkParamsValid(options.getString("placement_id")) &&
                isAdNetworkParamsValid(options.getString("unit_id"))
        } catch (e: Exception) {
            false
        }

    override fun isPrepared(): Boolean {
        // Interstitial readiness only asks the handler. A reward video also requires mIsPlaying to
        // be false, so a ready reward ad is not reported as prepared while one is still showing.
        val prepared = when (isInterstitial) {
            true -> interstitialHandler?.isReady == true
            else -> rewardVideoHandler?.isReady == true && !mIsPlaying
        }
        LogUtil.debug(LOG_TAG, "$logTag: try isPrepared: $prepared")
        return prepared
    }

    override fun play() {
        // The base play runs first, whether or not a ready handler exists below.
        super.play()

        // playVideoMute: 2 when sound is enabled, 1 when sound is disabled
        if (isInterstitial) {
            // With a null or not-ready handler, play does nothing further here: it does not show
            // the ad and does not set mIsPlaying.
            interstitialHandler?.takeIf { it.isReady }?.also { handler ->
                when (AdfurikunMovieOptions.soundStatus) {
                    AdfurikunSdk.Sound.ENABLE -> {
                        handler.playVideoMute(2)
                    }
                    AdfurikunSdk.Sound.DISABLE -> {
                        handler.playVideoMute(1)
                    }
                    else -> {}
                }
                // In both branches mIsPlaying is set before show, so the flag is already true when
                // the SDK's show callbacks arrive.
                mIsPlaying = true
                handler.show()
            }
        } else {
            rewardVideoHandler?.takeIf { it.isReady }?.also { handler ->
                mIsPlaying = true
                when (AdfurikunMovieOptions.soundStatus) {
                    AdfurikunSdk.Sound.ENABLE -> {
                        handler.playVideoMute(2)
                    }
                    AdfurikunSdk.Sound.DISABLE -> {
                        handler.playVideoMute(1)
                    }
                    else -> {}
                }
                handler.show()
            }
        }
    }

    override fun preload() {
        // While a load is in progress, further preload calls return at once instead of starting a
        // second load.
        if (mIsLoading) {
            LogUtil.detail(LOG_TAG, "$logTag : preload() already loading. skip")
            return
        }

        if (isInterstitial) {
            // Loading starts only when the handler exists and is not already ready. super.preload
            // is called only in that case, so preloading an ad that is already ready never reaches
            // the base class.
            interstitialHandler?.takeIf { !it.isReady }?.also { handler ->
                super.preload()
                handler.load()
            }
        } else {
            rewardVideoHandler?.takeIf { !it.isReady }?.also { handler ->
                super.preload()
                handler.load()
            }
        }
    }

    override fun destroy() {
        // Nulling the handlers after clearing their caches makes any later preload or play on this
        // worker a no-op.
        super.destroy()
        rewardVideoHandler?.clearBitmapCache()
        rewardVideoHandler?.clearVideoCache()
        rewardVideoHandler = null

        interstitialHandler?.clearVideoCache()
        interstitialHandler = null
    }

    private fun initRewardVideoHandler(context: Context, placementId: String, unitId: String) {
        this.rewardVideoHandler = MBRewardVideoHandler(context, placementId, unitId)
            .also { handler ->
                handler.setRewardVideoListener(object : RewardVideoListener {
                    // This callback only logs. Preparation is reported later, in
                    // onVideoLoadSuccess, once the video itself has loaded.
                    override fun onLoadSuccess(ids: MBridgeIds?) {
                        LogUtil.debug(LOG_TAG, "$logTag: RewardVideoListener.onLoadSuccess placementId: ${ids?.placementId}, unitId: ${ids?.unitId}")
                    }

                    override fun onVideoLoadSuccess(ids: MBridgeIds?) {
                        LogUtil.debug(LOG_TAG, "$logTag: RewardVideoListener.onVideoLoadSuccess placementId: ${ids?.placementId}, unitId: ${ids?.unitId}")
                        notifyPrepareSuccess()
                    }

                    // A load failure is reported twice with the same message, once through
                    // sendLoadFail and once through notifyLoadFail. A null message becomes an
                    // empty string in both.
                    override fun onVideoLoadFail(ids: MBridgeIds?, errorMsg: String?) {
                        LogUtil.debug(LOG_TAG, "$logTag: RewardVideoListener.onVideoLoadFail placementId: ${ids?.placementId}, unitId: ${ids?.unitId}, message: $errorMsg")
                        sendLoadFail(adNetworkKey, errorMessage = errorMsg ?: "", isCallback = true)
                        notifyLoadFail(AdNetworkError(adNetworkKey, errorMessage = errorMsg ?: ""))
                    }

                    override fun onAdShow(ids: MBridgeIds?) {
                        LogUtil.debug(LOG_TAG, "$logTag: RewardVideoListener.onAdShow placementId: ${ids?.placementId}, unitId: ${ids?.unitId}")
                        notifyStartPlaying()
                    }

                    // notifyAdClose runs before clearPlayingState. The rewardInfo argument is not
                    // read.
                    override fun onAdClose(ids: MBridgeIds?, rewardInfo: RewardInfo?) {
                        LogUtil.debug(LOG_TAG, "$logTag: RewardVideoListener.onAdClose placementId: ${ids?.placementId}, unitId: ${ids?.unitId}")
                        notifyAdClose()
                        clearPlayingState()
                    }

                    // A null error message is passed to notifyFailedPlaying as an empty string.
                    override fun onShowFail(ids: MBridgeIds?, errorMsg: String?) {
                        LogUtil.debug(LOG_TAG, "$logTag: RewardVideoListener.onShowFail placementId: ${ids?.placementId}, unitId: ${ids?.unitId}, message: $errorMsg")
                        notifyFailedPlaying(errorMessage = errorMsg ?: "")
                    }

                    override fun onVideoAdClicked(ids: MBridgeIds?) {
                        LogUtil.debug(LOG_TAG, "$logTag: RewardVideoListener.onVideoAdClicked placementId: ${ids?.placementId}, unitId: ${ids?.unitId}")
                    }

                    // Reaching the end of the video is what triggers notifyFinishPlaying. The
                    // click and end-card callbacks around it only log.
                    override fun onVideoComplete(ids: MBridgeIds?) {
                        LogUtil.debug(LOG_TAG, "$logTag: RewardVideoListener.onVideoComplete placementId: ${ids?.placementId}, unitId: ${ids?.unitId}")
                        notifyFinishPlaying()
                    }

                    override fun onEndcardShow(ids: MBridgeIds?) {
                        LogUtil.debug(LOG_TAG, "$logTag: RewardVideoListener.onEndcardShow placementId: ${ids?.placementId}, unitId: ${ids?.unitId}")
                    }
                })
            }
    }

    private fun initInterstitialHandler(context: Context, placementId: String, unitId: String) {
        this.interstitialHandler = MBNewInterstitialHandler(context, placementId, unitId)
            .also { handler ->
                handler.setInterstitialVideoListener(object : NewInterstitialListener {
                    // As with the reward listener, the campaign load only logs.
                    // notifyPrepareSuccess waits for onResourceLoadSuccess.
                    override fun onLoadCampaignSuccess(ids: MBridgeIds?) {
                        LogUtil.debug(LOG_TAG, "$logTag: NewInterstitialListener.onLoadCampaignSuccess placementId: ${ids?.placementId}, unitId: ${ids?.unitId}")
                    }

                    override fun onResourceLoadSuccess(ids: MBridgeIds?) {
                        LogUtil.debug(LOG_TAG, "$logTag: NewInterstitialListener.onResourceLoadSuccess placementId: ${ids?.placementId}, unitId: ${ids?.unitId}")
                        notifyPrepareSuccess()
                    }

                    // Interstitial load failures follow the same double report as the reward path,
                    // with a null message mapped to an empty string.
                    override fun onResourceLoadFail(ids: MBridgeIds?, errorMsg: String?) {
                        LogUtil.debug(LOG_TAG, "$logTag: NewInterstitialListener.onResourceLoadFail placementId: ${ids?.placementId}, unitId: ${ids?.unitId}, message: $errorMsg")
                        sendLoadFail(adNetworkKey, errorMessage = errorMsg ?: "", isCallback = true)
                        notifyLoadFail(AdNetworkError(adNetworkKey, errorMessage = errorMsg ?: ""))
                    }

                    override fun onAdShow(ids: MBridgeIds?) {
                        LogUtil.debug(LOG_TAG, "$logTag: NewInterstitialListener.onAdShow placementId: ${ids?.placementId}, unitId: ${ids?.unitId}")
                        notifyStartPlaying()
                    }

                    // The close sequence matches the reward path: notifyAdClose, then
                    // clearPlayingState, with rewardInfo unused.
                    override fun onAdClose(ids: MBridgeIds?, rewardInfo: RewardInfo?) {
                        LogUtil.debug(LOG_TAG, "$logTag: NewInterstitialListener.onAdClose placementId: ${ids?.placementId}, unitId: ${ids?.unitId}")
                        notifyAdClose()
                        clearPlayingState()
                    }

                    override fun onShowFail(ids: MBridgeIds?, errorMsg: String?) {
                        LogUtil.debug(LOG_TAG, "$logTag: NewInterstitialListener.onShowFail placementId: ${ids?.placementId}, unitId: ${ids?.unitId}, message: $errorMsg")
                        notifyFailedPlaying(errorMessage = errorMsg ?: "")
                    }

                    override fun onAdClicked(ids: MBridgeIds?) {
                        LogUtil.debug(LOG_TAG, "$logTag: NewInterstitialListener.onAdClicked placementId: ${ids?.placementId}, unitId: ${ids?.unitId}")
                    }

                    override fun onVideoComplete(ids: MBridgeIds?) {
                        LogUtil.debug(LOG_TAG, "$logTag: NewInterstitialListener.onVideoComplete placementId: ${ids?.placementId}, unitId: ${ids?.unitId}")
                        notifyFinishPlaying()
                    }

                    override fun onEndcardShow(ids: MBridgeIds?) {
                        LogUtil.debug(LOG_TAG, "$logTag: NewInterstitialListener.onEndcardShow placementId: ${ids?.placementId}, unitId: ${ids?.unitId}")
                    }

                    // This callback only logs. Close handling happens in onAdClose.
                    override fun onAdCloseWithNIReward(ids: MBridgeIds?, rewardInfo: RewardInfo?) {
                        LogUtil.debug(LOG_TAG, "$logTag: NewInterstitialListener.onAdCloseWithNIReward placementId: ${ids?.placementId}, unitId: ${ids?.unitId}")
                    }
                })
            }
    }

    companion object {
        /**
         * This one tag is shared by every log line in the worker, and each message is prefixed
         * with logTag.
         */
        private const val LOG_TAG = "adfurikun"
    }
}
