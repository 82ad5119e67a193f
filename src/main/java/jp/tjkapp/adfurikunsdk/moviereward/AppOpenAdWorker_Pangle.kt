/*
 * Connects Pangle app-open ads to the app-open worker flow. initWorker validates appid and
 * ad_slot_id, keeps the slot id, and starts the Pangle SDK with the app icon, privacy flags and
 * debug logging, then records the SDK version. preload requests an ad for that slot, and the
 * cached load listener stores the returned PAGAppOpenAd and reports success or error. play shows
 * the stored ad on the current activity through a cached interaction callback that maps showed,
 * dismissed and show-failed events to the notify methods. play then clears the ad, so each loaded
 * ad is shown at most once and a new preload is needed.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle

import com.bytedance.sdk.openadsdk.api.init.PAGConfig
import com.bytedance.sdk.openadsdk.api.init.PAGSdk
import com.bytedance.sdk.openadsdk.api.model.PAGErrorModel
import com.bytedance.sdk.openadsdk.api.open.PAGAppOpenAd
import com.bytedance.sdk.openadsdk.api.open.PAGAppOpenAdInteractionCallback
import com.bytedance.sdk.openadsdk.api.open.PAGAppOpenAdLoadListener
import com.bytedance.sdk.openadsdk.api.open.PAGAppOpenRequest

/**
 * Pangle App Open Ad インタースティシャル スプラッシュ広告管理クラス
 */
internal class AppOpenAdWorker_Pangle(
        private val adNetworkKey: String
) : AppOpenAdWorker() {

    override fun getAdNetworkKey(): String {
        return adNetworkKey
    }

    override fun getAdNetworkName(): String {
        return "Pangle"
    }

    override fun isProvideTestMode(): Boolean {
        return false
    }

    /**
     * Returns false for a null bundle, for the first of the two keys that fails
     * isAdNetworkParamsValid, or on any exception.
     */
    override fun isCheckParams(options: Bundle?): Boolean {
        try {
            options ?: return false

            isAdNetworkParamsValid(options.getString("appid"))
                    .takeIf { it } ?: return false

            isAdNetworkParamsValid(options.getString("ad_slot_id"))
                    .takeIf { it } ?: return false

        } catch (e: Exception) {
            return false
        }
        return true
    }

    override fun isPrepared(): Boolean {
        // Needs both a slot id from initWorker and an ad stored by onAdLoaded; after play clears
        // the ad it stays false until the next load succeeds.
        val isPrepared = !adSlotId.isNullOrBlank() && appOpenAd != null
        LogUtil.debug("adfurikun", "$logTag: try isPrepared: $isPrepared")

        return isPrepared
    }

    override fun play() {
        super.play()

        // The listener is attached just before show so the show and dismiss events reach this
        // worker. With no current activity, mIsPlaying is not set and the ad is not shown.
        appOpenAd?.run {
            AdfurikunSdk.getCurrentActivity()?.let { activity ->
                mIsPlaying = true
                setAdInteractionListener(adInteractionCallback)
                show(activity)
            }
        }

        // Cleared on every path, including when no activity was available, so that ad is
        // discarded.
        appOpenAd = null
    }

    override fun preload() {
        if (mIsLoading) {
            LogUtil.debug("adfurikun", "$logTag: preload - already loading... skip")
            return
        }

        // The slot id is null until initWorker has run, and blank if its options were blank;
        // either way no request is made.
        val slotId = adSlotId ?: ""
        if (slotId.isBlank()) {
            return
        }

        appOpenAdLoadListener?.run {
            super.preload()

            PAGAppOpenAd.loadAd(
                    slotId,
                    PAGAppOpenRequest().apply {
                        // The timeout is multiplied by 1000 before it is passed, so 5 becomes
                        // 5000.
                        setTimeout(adnwTimeout * 1000)
                    },
                    this
            )
        }
    }

    override fun initWorker() {
        LogUtil.debug("adfurikun", "$logTag: init")

        AdfurikunSdk.getAppContext()?.let { context ->
            val pangleAppId: String? = getOptions()?.getString("appid")
            // Stored before validation, so after a failed init preload sees a null or blank slot
            // and returns early.
            adSlotId = getOptions()?.getString("ad_slot_id")

            if (pangleAppId.isNullOrBlank() || adSlotId.isNullOrBlank()) {
                val message = "$logTag: init is failed. app_id or ad_slot_id is empty"
                LogUtil.debug_e("adfurikun", message)
                AdfurikunEventTracker.sendSevereError(message = message, info = mGetInfo)

                return
            }

            // Initialization
            PAGConfig.Builder().run {
                mAppLogoIcon?.let { resId ->
                    appIcon(resId)
                }
                appId(pangleAppId)
                useTextureView(true)
                // If the linked Pangle SDK has no such setters, the error is swallowed and init
                // goes on without the privacy flags.
                try {
                    AdfurikunMovieOptions.run {
                        isChildDirected?.let { value -> setChildDirected(if (value) 1 else 0) }
                        hasUserConsent?.let { value -> setGDPRConsent(if (value) 1 else 0) }
                    }
                } catch (e: NoSuchMethodError) {
                }
                // Debug logging is on when SDK-wide ad network test mode is set; otherwise it
                // follows this worker's mIsTestMode.
                debugLog(if (AdfurikunSdk.isAdNetworkTestMode()) true else mIsTestMode)
                // The init callbacks only log; preload does not check whether init succeeded.
                PAGSdk.init(
                    context,
                    build(),
                    object : PAGSdk.PAGInitCallback {
                        override fun success() {
                            LogUtil.debug("adfurikun", "$logTag: PAGInitCallback.success")
                        }

                        override fun fail(code: Int, message: String?) {
                            LogUtil.debug("adfurikun", "$logTag: PAGInitCallback.fail code: $code, message: $message")
                        }
                    }
                )

                // A null version is stored as "".
                mSdkVersion = PAGSdk.getSDKVersion() ?: ""
                LogUtil.debug("adfurikun", "$logTag: >>>>>> sdk_version:$mSdkVersion")
            }
        }
    }

    override fun destroy() {
        super.destroy()

        // Dropping the cached callbacks makes the getters build new ones on next use; dropping the
        // ad makes isPrepared false.
        loadListener = null
        interactionCallback = null
        appOpenAd = null
    }

    private var adSlotId:String? = null

    private var appOpenAd: PAGAppOpenAd? = null

    private var loadListener: PAGAppOpenAdLoadListener? = null
    private val appOpenAdLoadListener: PAGAppOpenAdLoadListener?
        get() {
            if (loadListener == null) {
                loadListener = object : PAGAppOpenAdLoadListener {
			        override fun onAdLoaded(pagAppOpenAd: PAGAppOpenAd?) {
                        LogUtil.debug("adfurikun", "$logTag: PAGAppOpenAdLoadListener.onAdLoaded")
				        // A null ad notifies nothing, so the load gives neither success nor error.
				        pagAppOpenAd?.run {
                            appOpenAd = pagAppOpenAd
                            notifyLoadSuccess()
                        }
                    }
                    override fun onError(code: Int, message: String?) {
                        LogUtil.debug("adfurikun", "$logTag: PAGAppOpenAdLoadListener.onError code: $code, message: $message")
                        notifyLoadError(code, message)
                    }
                }
            }

            return loadListener
        }

    private var interactionCallback: PAGAppOpenAdInteractionCallback? = null
    private val adInteractionCallback: PAGAppOpenAdInteractionCallback?
        get() {
            if (interactionCallback == null) {
                interactionCallback = object : PAGAppOpenAdInteractionCallback {
                    override fun onAdClicked() {
                        LogUtil.debug("adfurikun", "$logTag: PAGAppOpenAdInteractionCallback.onAdClicked")
                    }
                    override fun onAdDismissed() {
                        LogUtil.debug("adfurikun", "$logTag: PAGAppOpenAdInteractionCallback.onAdDismissed")
                        // Dismissal reports the end of playback first and the close after it.
                        notifyFinishPlaying()
                        notifyAdClose()
                    }
                    override fun onAdShowed() {
                        LogUtil.debug("adfurikun", "$logTag: PAGAppOpenAdInteractionCallback.onAdShowed")
                        notifyPlaySuccess()
                    }
                    override fun onAdShowFailed(error: PAGErrorModel) {
                        LogUtil.debug("adfurikun", "$logTag: PAGAppOpenAdInteractionCallback.onAdShowFailed errorCode: ${error.errorCode}, errorMessage: ${error.errorMessage}")
                        // Pangle's own error code and message are passed on unchanged.
                        notifyPlayFail(error.errorCode, error.errorMessage)
                    }
                }
            }

            return interactionCallback
        }

    companion object {
    }
}
