/*
 * Loads and shows a Pangle banner. initWorker reads the Pangle app id and slot id from the worker
 * options, then configures and starts the Pangle SDK. preload requests a 300x250 banner for
 * rectangles and 320x50 otherwise. The load listener stores the ad, attaches the interaction
 * listener and reports success with a rectangle or banner ad info, while errors are sent and
 * reported as a load failure. play only starts viewability checking, since the view is exposed
 * through getNativeAdView. destroy releases the ad and both listeners.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import android.view.View

import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAd
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAdInteractionListener
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAdLoadListener
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerRequest
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerSize
import com.bytedance.sdk.openadsdk.api.init.PAGConfig
import com.bytedance.sdk.openadsdk.api.init.PAGSdk

/**
 * Pangle banner worker; the rectangle worker uses it with the 300x250 size.
 */
open class BannerWorker_Pangle(private val adNetworkKey: String) : BannerWorker() {
    override fun getAdNetworkKey(): String = adNetworkKey

    /**
     * Set by initWorker. preload returns without loading while it is null.
     */
    private var adSlotId: String? = null
    private var bannerAd: PAGBannerAd? = null
    private var loadListener: PAGBannerAdLoadListener? = null
    private var interactionListener: PAGBannerAdInteractionListener? = null

    override fun getAdNetworkName(): String = "Pangle"

    override fun isProvideTestMode(): Boolean = false

    override fun initWorker() {
        LogUtil.debug("adfurikun", "$logTag: init")
        // Without an app context, init returns without reporting anything, unlike the empty-option
        // case below.
        val context = AdfurikunSdk.getAppContext() ?: return
        val pangleAppId = getOptions()?.getString("appid")
        adSlotId = getOptions()?.getString("ad_slot_id")
        // Both ids are required. A null or blank one reports the init failure and skips the Pangle
        // SDK setup.
        if (pangleAppId.isNullOrBlank() || adSlotId.isNullOrBlank()) {
            val errText = "$logTag: init is failed. appid or ad_slot_id is empty"
            LogUtil.debug_e("adfurikun", errText)
            notifyInitFail(errText)
            return
        }
        PAGConfig.Builder().run {
            appId(pangleAppId)
            // A NoSuchMethodError from a privacy setter is ignored, which skips the remaining
            // setters in this block, and init goes on.
            try {
                AdfurikunMovieOptions.run {
                    // true maps to 1 and false to 0. A null option leaves Pangle's default.
                    isChildDirected?.let { value -> setChildDirected(if (value) 1 else 0) }
                    hasUserConsent?.let { value -> setGDPRConsent(if (value) 1 else 0) }
                }
            } catch (e: NoSuchMethodError) {
            }
            debugLog(AdfurikunSdk.isAdNetworkTestMode() || mIsTestMode)
            // The init result is only logged and does not change the worker's state here.
            PAGSdk.init(context, build(), object : PAGSdk.PAGInitCallback {
                override fun success() {
                    LogUtil.debug("adfurikun", "$logTag: PAGInitCallback.success")
                }

                override fun fail(code: Int, message: String?) {
                    LogUtil.debug("adfurikun", "$logTag: PAGInitCallback.fail code: $code, message: $message")
                }
            })
            // A null version becomes an empty string.
            mSdkVersion = PAGSdk.getSDKVersion() ?: ""
        }
    }

    override fun isCheckParams(options: Bundle?): Boolean {
        options ?: return false
        return isAdNetworkParamsValid(options.getString("appid")) && isAdNetworkParamsValid(options.getString("ad_slot_id"))
    }

    override fun isPrepared(): Boolean {
        val ret = bannerAd != null
        LogUtil.debug("adfurikun", "$logTag: try isPrepared: $ret")
        return ret
    }

    override fun getNativeAdView(): View? = bannerAd?.bannerView

    override fun preload() {
        // A load already in flight is not started again.
        if (mIsLoading) {
            LogUtil.debug("adfurikun", "$logTag: preload - already loading... skip")
            return
        }
        val slotId = adSlotId ?: return
        // super.preload is called only after the slot id check, so a worker with no slot id
        // returns without it.
        super.preload()
        val size = if (isRectangle()) PAGBannerSize.BANNER_W_300_H_250 else PAGBannerSize.BANNER_W_320_H_50
        // adnwTimeout is scaled by 1000 before it goes into the request; for example, 10 becomes
        // 10000.
        PAGBannerAd.loadAd(slotId, PAGBannerRequest(size).apply { setTimeout(adnwTimeout * 1000) }, getLoadListener())
    }

    override fun play() {
        super.play()
        // With no loaded ad, play reports a play failure instead of checking viewability.
        if (bannerAd != null) {
            createViewableChecker()
        } else {
            notifyMovieFailed(AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.PLAYER_ITEM_PLAY_FAILURE))
        }
    }

    override fun destroy() {
        super.destroy()
        bannerAd?.destroy()
        bannerAd = null
        loadListener = null
        interactionListener = null
    }

    /**
     * Created once and reused, so repeated preloads share one listener until destroy clears it.
     */
    private fun getLoadListener(): PAGBannerAdLoadListener {
        if (loadListener == null) {
            loadListener = object : PAGBannerAdLoadListener {
                override fun onAdLoaded(ad: PAGBannerAd) {
                    LogUtil.debug("adfurikun", "$logTag: PAGBannerAdLoadListener.onAdLoaded")
                    bannerAd = ad
                    ad.setAdInteractionListener(getInteractionListener())
                    notifyLoadSuccess(
                        if (isRectangle()) AdfurikunRectangleAdInfo(this@BannerWorker_Pangle, adNetworkKey, adSlotId)
                        else AdfurikunBannerAdInfo(this@BannerWorker_Pangle, adNetworkKey, adSlotId)
                    )
                }

                override fun onError(code: Int, message: String?) {
                    LogUtil.debug("adfurikun", "$logTag: PAGBannerAdLoadListener.onError code: $code, message: $message")
                    // The failure is both sent as an event and reported as a load failure,
                    // carrying Pangle's code and message.
                    sendLoadFail(adNetworkKey, code, message, isCallback = true)
                    notifyLoadFail(AdNetworkError(adNetworkKey, code, message))
                }
            }
        }
        return loadListener!!
    }

    private fun getInteractionListener(): PAGBannerAdInteractionListener {
        if (interactionListener == null) {
            interactionListener = object : PAGBannerAdInteractionListener {
                override fun onAdShowed() {
                    LogUtil.debug("adfurikun", "$logTag: PAGBannerAdInteractionListener.onAdShowed")
                }

                override fun onAdClicked() {
                    LogUtil.debug("adfurikun", "$logTag: PAGBannerAdInteractionListener.onAdClicked")
                    // Only clicks are forwarded; shows and dismissals are just logged.
                    notifyClick()
                }

                override fun onAdDismissed() {
                    LogUtil.debug("adfurikun", "$logTag: PAGBannerAdInteractionListener.onAdDismissed")
                }
            }
        }
        return interactionListener!!
    }
}
