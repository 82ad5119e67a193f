/*
 * Connects Mintegral splash ads to the app-open worker flow. initWorker reads four option keys and
 * configures and starts the Mintegral SDK. It then builds one MBSplashHandler, wired to a lazily
 * created load listener that turns load results into notifyLoadSuccess or notifyLoadError.
 * preload, isPrepared and destroy all act on that stored handler, so they do nothing, or report
 * not ready, until initWorker has stored it. play does not show the ad itself: it points
 * AdfurikunAppOpenAdActivity.sAdWorker at this worker and starts that activity, and onAdClose
 * reports the end of playback.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView

import androidx.core.content.ContextCompat

import com.mbridge.msdk.out.MBSplashHandler
import com.mbridge.msdk.out.MBSplashLoadListener
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.MBridgeSDKFactory
import com.mbridge.msdk.out.SDKInitStatusListener

/**
 * Mintegral App Open Ad インタースティシャル スプラッシュ広告管理クラス
 */
internal class AppOpenAdWorker_Mintegral(
        private val adNetworkKey: String
) : AppOpenAdWorker() {

    override fun getAdNetworkKey(): String {
        return adNetworkKey
    }

    override fun getAdNetworkName(): String {
        return "Mintegral"
    }

    override fun isProvideTestMode(): Boolean {
        return false
    }

    /**
     * takeIf { it } turns a false result into null, so the elvis returns false at the first key
     * that fails; e.g. a valid app_key with a missing app_id returns false without checking
     * placement_id or unit_id. A null bundle or any exception also gives false.
     */
    override fun isCheckParams(options: Bundle?): Boolean {
        try {
            options ?: return false

            isAdNetworkParamsValid(options.getString("app_key"))
                    .takeIf { it } ?: return false

            isAdNetworkParamsValid(options.getString("app_id"))
                    .takeIf { it } ?: return false

            isAdNetworkParamsValid(options.getString("placement_id"))
                    .takeIf { it } ?: return false

            isAdNetworkParamsValid(options.getString("unit_id"))
                    .takeIf { it } ?: return false

        } catch (e: Exception) {
            return false
        }
        return true
    }

    override fun isPrepared(): Boolean {
        // False while no handler exists, as before initWorker succeeds or after destroy.
        val isPrepared = mbSplashHandler?.isReady ?: false
        LogUtil.debug("adfurikun", "$logTag: try isPrepared: $isPrepared")

        return isPrepared
    }

    override fun play() {
        super.play()
        // The takeIf block always yields true and is used only for its side effects, so the flags
        // are reset and the activity starts whenever a current activity exists; with none, nothing
        // changes. sAdWorker is set before startActivity so the activity can reach this worker.
        AdfurikunSdk.getCurrentActivity()?.takeIf {
            mIsFailedPlaying = false
            mIsPlaying = true
            AdfurikunAppOpenAdActivity.sAdWorker = this
            it.startActivity(Intent(it, AdfurikunAppOpenAdActivity::class.java))

            true
        }
    }

    override fun preload() {
        if (mIsLoading) {
            LogUtil.debug("adfurikun", "$logTag: preload - already loading... skip")
            return
        }

        // Without a handler, super.preload() is skipped as well, so no load is started or
        // recorded.
        mbSplashHandler?.run {
            super.preload()
            preLoad()
        }
    }

    override fun initWorker() {
        LogUtil.debug("adfurikun", "$logTag: init")

        AdfurikunSdk.getAppContext()?.let { context ->
            val appKey = getOptions()?.getString("app_key") ?: ""
            val appId = getOptions()?.getString("app_id") ?: ""
            // A missing key reads as "", so absent and blank values both stop init here, before
            // any handler is created.
            if (appKey.isBlank() || appId.isBlank()) {
                val message = "$logTag: init is failed. app_key is empty or app_id is empty"
                LogUtil.debug("adfurikun", message)
                AdfurikunEventTracker.sendSevereError(message = message, info = mGetInfo)

                return
            }

            val placementId = getOptions()?.getString("placement_id") ?: ""
            val unitId = getOptions()?.getString("unit_id") ?: ""
            if (placementId.isBlank() || unitId.isBlank()) {
                val message = "$logTag: init is failed. placement_id is empty or unit_id is empty"
                LogUtil.debug("adfurikun", message)
                AdfurikunEventTracker.sendSevereError(message = message, info = mGetInfo)

                return
            }

            // Initialization
            val sdk = MBridgeSDKFactory.getMBridgeSDK()
            // All later setup, including creating the handler, happens only when the configuration
            // map is non-null.
            sdk.getMBConfigurationMap(appId, appKey)?.let {
                AdfurikunMovieOptions.run {
                    // Privacy settings are forwarded only when set; consent true becomes 1 and
                    // false becomes 0.
                    isChildDirected?.let { value -> sdk.setCoppaStatus(context, value) }
                    hasUserConsent?.let { value -> sdk.setConsentStatus(context, if (value) 1 else 0) }
                }

                // The init callbacks only log, and the handler is built right after this call
                // without waiting for them.
                sdk.init(
                        it,
                        context,
                        object : SDKInitStatusListener {
                            override fun onInitSuccess() {
                                LogUtil.debug("adfurikun", "$logTag: SDKInitStatusListener.onInitSuccess")
                            }

                            override fun onInitFail(message: String?) {
                                LogUtil.debug("adfurikun", "$logTag: SDKInitStatusListener.onInitFail message: $message")
                            }
                        }
                )

                // Cache loading
                MBSplashHandler(placementId, unitId).run {
                    setOrientation(1)
                    setSplashLoadListener(loadListener)
                    try {
                        // The logo uses the drawable's own size. If the drawable is missing or
                        // reports a non-positive dimension, it falls back to a 48dp square
                        // converted through Util.convertDpToPx.
                        mAppLogoIcon?.let { resId ->
                            var width = 0
                            var height = 0
                            ContextCompat.getDrawable(context, resId)?.run {
                                width = intrinsicWidth
                                height = intrinsicHeight
                            }
                            if (width <= 0 || height <= 0) {
                                width = Util.convertDpToPx(context, 48)
                                height = width
                            }

                            setLogoView(ImageView(context).apply {
                                setImageResource(resId)
                            }, width, height)
                        }
                    } catch (e: Exception) {
                    }
                    mbSplashHandler = this
                }
            }
        }
    }

    override fun destroy() {
        super.destroy()

        // The handler is released and then dropped, so later isPrepared calls return false and
        // preload does nothing.
        mbSplashHandler?.onDestroy()
        mbSplashHandler = null

        // Clearing the cache makes the next loadListener access build a fresh listener.
        splashLoadListener = null
    }

    internal var mbSplashHandler: MBSplashHandler? = null

    private var splashLoadListener: MBSplashLoadListener? = null
    /**
     * Created on first access and then reused, so every handler built by this worker reports to
     * the same listener object.
     */
    private val loadListener: MBSplashLoadListener?
        get() {
            if (splashLoadListener == null) {
                splashLoadListener = object : MBSplashLoadListener {
                    // Returned when ad loading succeeds
                    override fun onLoadSuccessed(mbridgeIds: MBridgeIds?, type: Int) {
                        LogUtil.debug("adfurikun", "$logTag: MBSplashLoadListener.onLoadSuccessed")
                        notifyLoadSuccess()
                    }

                    // Returns the cause of ad loading failure
                    override fun onLoadFailed(mbridgeIds: MBridgeIds?, message: String?, code: Int) {
                        LogUtil.debug("adfurikun", "$logTag: MBSplashLoadListener.onLoadFailed code: $code, message: $message")
                        notifyLoadError(code, message)
                    }

                    override fun isSupportZoomOut(mbridgeIds: MBridgeIds?, isSupport: Boolean) {
                        LogUtil.debug("adfurikun", "$logTag: MBSplashLoadListener.isSupportZoomOut")
                    }
                }
            }

            return splashLoadListener
        }

    fun onAdClose() {
        // End of playback is reported only if play was not marked failed, while close is always
        // reported, after it.
        if (!mIsFailedPlaying) {
            notifyFinishPlaying()
        }
        notifyAdClose()
    }

    companion object {
    }
}
