/*
 * Wraps the Mintegral native advanced ad handler as a NativeAdWorker. initWorker checks four
 * option keys, starts the Mintegral SDK with the consent settings, and builds the handler with a
 * cached listener. preload then asks the handler to load, and the listener turns SDK events into
 * notify calls. isPrepared needs both the handler's view and the ad info stored on load success.
 * resizeAdView fits any requested box to a fixed 1.28 width-to-height ratio and centers the view
 * in a FrameLayout.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout

import com.mbridge.msdk.out.MBMultiStateEnum
import com.mbridge.msdk.out.MBNativeAdvancedHandler
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.MBridgeSDKFactory
import com.mbridge.msdk.out.NativeAdvancedAdListener
import com.mbridge.msdk.out.SDKInitStatusListener

internal class NativeAdWorker_Mintegral(private val adNetworkKey: String) : NativeAdWorker() {
    override fun getAdNetworkKey(): String = adNetworkKey

    /**
     * Created once by getOrCreateAdListener and reused, so the handler only ever gets one listener
     * object.
     */
    private var adListener : NativeAdvancedAdListener? = null

    private var nativeAdHandler : MBNativeAdvancedHandler? = null

    /**
     * Set only in onLoadSuccessed and cleared in destroy; isPrepared stays false until it is set.
     */
    private var nativeAdInfo : AdfurikunNativeAdInfo? = null

    override fun getAdNetworkName(): String {
        return "Mintegral"
    }

    override fun changeAdSize(width: Int, height: Int) {
        resizeAdView(width, height)
    }

    override fun destroy() {
        super.destroy()

        // Releases the handler before dropping the reference, so isPrepared and getNativeAdView
        // return false and null after destroy.
        nativeAdHandler?.release()
        nativeAdHandler = null

        adListener = null
        nativeAdInfo = null
    }

    override fun isProvideTestMode(): Boolean {
        return false
    }

    override fun getNativeAdView(): View? {
        return nativeAdHandler?.adViewGroup
    }

    override fun initWorker() {
        LogUtil.debug("adfurikun", "${logTag}: init")

        // With no current activity this returns without notifyInitFail, so no handler is built and
        // preload does nothing.
        val activity: Activity = AdfurikunSdk.getCurrentActivity() ?: return

        // Missing keys or null options become empty strings, so the isBlank checks cover both
        // absent and blank values.
        val appKey = getOptions()?.getString("app_key") ?: ""
        val appId = getOptions()?.getString("app_id") ?: ""
        if (appKey.isBlank() || appId.isBlank()) {
            val errorMessage = "${logTag}: init is failed. app_key is empty or app_id is empty"
            LogUtil.debug("adfurikun", errorMessage)
            notifyInitFail(errorMessage)
            return
        }

        val placementId = getOptions()?.getString("placement_id") ?: ""
        val unitId = getOptions()?.getString("unit_id") ?: ""
        if (placementId.isBlank() || unitId.isBlank()) {
            val errorMessage = "${logTag}: init is failed. placement_id is empty or unit_id is empty"
            LogUtil.debug("adfurikun", errorMessage)
            notifyInitFail(errorMessage)
            return
        }

        val mBridgeSDK = MBridgeSDKFactory.getMBridgeSDK()
        // SDK init is skipped when no configuration map comes back. The handler below is still
        // built in that case, and also when onInitFail fires, because those callbacks only log.
        mBridgeSDK.getMBConfigurationMap(appId, appKey)?.let {
            // Child-directed and consent flags are passed only when set. Consent maps true to 1
            // and false to 0.
            AdfurikunMovieOptions.isChildDirected?.let {
                mBridgeSDK.setCoppaStatus(activity, it)
            }
            AdfurikunMovieOptions.hasUserConsent?.let{
                mBridgeSDK.setConsentStatus(activity, if(it) 1 else 0)
            }

            mBridgeSDK.init(it, activity.applicationContext, object : SDKInitStatusListener {
                override fun onInitSuccess() {
                    LogUtil.debug("adfurikun", "${logTag}: SDKInitStatusListener.onInitSuccess")
                }
                override fun onInitFail(message: String?) {
                    LogUtil.debug("adfurikun", "${logTag}: SDKInitStatusListener.onInitFail message: $message")
                }
            })
        }
        val handler =
            MBNativeAdvancedHandler(
                activity, placementId, unitId
            )
        handler.setAdListener(getOrCreateAdListener())
        // A 320 by 180 dp box is fitted to the 1.28 ratio before the first size is set. At 2x
        // density, 640 by 360 px becomes 460 by 360.
        val size = computeAdSize(Util.convertDpToPx(activity, 320), Util.convertDpToPx(activity, 180))
        handler.setNativeViewSize(size[0], size[1])
        handler.setCloseButtonState(MBMultiStateEnum.negative)
        // play() sends 1 when sound is disabled and 2 when it is enabled, so the handler starts in
        // the disabled state until play() changes it.
        handler.setPlayMuteState(1)
        handler.autoLoopPlay(3)
        nativeAdHandler = handler
    }

    /**
     * Returns true only if options is not null and all four keys pass isAdNetworkParamsValid. Any
     * exception while reading them gives false.
     */
    override fun isCheckParams(options: Bundle?): Boolean {
        options?.let {
            try {
                if (isAdNetworkParamsValid(it.getString("app_key"))
                    && isAdNetworkParamsValid(it.getString("app_id"))
                    && isAdNetworkParamsValid(it.getString("placement_id"))
                    && isAdNetworkParamsValid(it.getString("unit_id"))
                ) {
                    return true
                }
            } catch (e: Exception) {
            }
        }
        return false
    }

    override fun isPrepared(): Boolean {
        val isPrepared = nativeAdHandler?.adViewGroup != null && nativeAdInfo != null
        LogUtil.debug("adfurikun", "${logTag}: try isPrepared: $isPrepared")
        return isPrepared
    }

    override fun pause() {
        super.pause()
        nativeAdHandler?.onPause()
    }

    override fun play() {
        super.play()

        // Other sound status values leave the mute state as it was.
        if (AdfurikunMovieOptions.soundStatus == AdfurikunSdk.Sound.ENABLE) {
            nativeAdHandler?.setPlayMuteState(2)
        } else if (AdfurikunMovieOptions.soundStatus == AdfurikunSdk.Sound.DISABLE) {
            nativeAdHandler?.setPlayMuteState(1)
        }
        nativeAdHandler?.onResume()

        // 実体のAdViewの center が確実に中央になるように差し替える
        (getNativeAdView()?.layoutParams as? FrameLayout.LayoutParams)?.also {
            it.gravity = Gravity.CENTER
            getNativeAdView()?.layoutParams = it
        }
    }

    override fun preload() {
        // Does nothing, not even super.preload, until initWorker has built the handler.
        nativeAdHandler?.also {
            super.preload()
            it.load()
        }
    }

    override fun resume() {
        super.resume()
        nativeAdHandler?.onResume()
    }

    override fun setup(width: Int, height: Int) {
        resizeAdView(width, height)
    }

    private fun getOrCreateAdListener() : NativeAdvancedAdListener {
        // Returns the cached listener if one exists; otherwise it builds one and stores it.
        return adListener ?: object : NativeAdvancedAdListener {
            override fun closeFullScreen(ids: MBridgeIds?) {
                LogUtil.debug("adfurikun", "${logTag}: NativeAdvancedAdListener.closeFullScreen placementId: ${ids?.placementId}, unitId: ${ids?.unitId}")
            }

            override fun onClick(ids: MBridgeIds?) {
                LogUtil.debug("adfurikun", "${logTag}: NativeAdvancedAdListener.onClick placementId: ${ids?.placementId}, unitId: ${ids?.unitId}")
                notifyClick()
            }

            override fun onClose(ids: MBridgeIds?) {
                LogUtil.debug("adfurikun", "${logTag}: NativeAdvancedAdListener.onClose placementId: ${ids?.placementId}, unitId: ${ids?.unitId}")
            }

            override fun onLeaveApp(ids: MBridgeIds?) {
                LogUtil.debug("adfurikun", "${logTag}: NativeAdvancedAdListener.onLeaveApp placementId: ${ids?.placementId}, unitId: ${ids?.unitId}")
            }

            // Reports the failure twice: once through sendLoadFail and once to the notify path,
            // each with the SDK message.
            override fun onLoadFailed(ids: MBridgeIds?, errorMsg: String?) {
                LogUtil.debug("adfurikun", "${logTag}: NativeAdvancedAdListener.onLoadFailed placementId: ${ids?.placementId}, unitId: ${ids?.unitId}, message: $errorMsg")
                sendLoadFail(adNetworkKey, errorMessage = errorMsg)
                notifyLoadFail(
                    AdNetworkError(
                        adNetworkKey = adNetworkKey,
                        errorMessage = errorMsg
                    )
                )
            }

            override fun onLoadSuccessed(ids: MBridgeIds?) {
                LogUtil.debug("adfurikun", "${logTag}: NativeAdvancedAdListener.onLoadSuccessed placementId: ${ids?.placementId}, unitId: ${ids?.unitId}")
                // With null ids no ad info is built, so neither notifyLoadSuccess nor isPrepared
                // sees a loaded ad.
                ids?.let {
                    AdfurikunNativeAdInfo(
                        worker = this@NativeAdWorker_Mintegral,
                        adnetworkKey = adNetworkKey,
                        adId = it.placementId
                    ).also {
                        // Listeners get the info before nativeAdInfo is assigned.
                        notifyLoadSuccess(adInfo = it)
                        nativeAdInfo = it
                    }
                }
            }

            // The impression callback is what reports movie start.
            override fun onLogImpression(ids: MBridgeIds?) {
                LogUtil.debug("adfurikun", "${logTag}: NativeAdvancedAdListener.onLogImpression placementId: ${ids?.placementId}, unitId: ${ids?.unitId}")
                notifyMovieStart()
            }

            override fun showFullScreen(ids: MBridgeIds?) {
                LogUtil.debug("adfurikun", "${logTag}: NativeAdvancedAdListener.showFullScreen placementId: ${ids?.placementId}, unitId: ${ids?.unitId}")
            }
        }.also {
            adListener = it
        }
    }

    /**
     * Returns the largest box with a 1.28 width-to-height ratio inside the given size. If the
     * ratio is wider, the height is kept and the width shrinks: 640 by 360 gives 460 by 360.
     * Otherwise the width is kept and the height shrinks: 300 by 300 gives 300 by 234. Results are
     * cut down by toInt.
     */
    private fun computeAdSize(width: Int, height: Int) : IntArray {
        val defaultAspectRatio = 1.28f
        val aspectRatio = width.toFloat() / height.toFloat()
        val size = IntArray(2)
        if (aspectRatio > defaultAspectRatio) {
            size[0] = (width / aspectRatio * defaultAspectRatio).toInt()
            size[1] = height
        } else {
            size[0] = width
            size[1] = (height / defaultAspectRatio * aspectRatio).toInt()
        }
        return size
    }

    /**
     * nativeAdViewにFrameLayoutInitされるサイズ変更したAdViewサイズにし、AdView自体をセンタリングさせる
     */
    private fun resizeAdView(width: Int, height: Int) {
        val size = computeAdSize(width, height)
        // New params replace the view's params each call. If the handler or its view is missing,
        // nothing changes.
        FrameLayout.LayoutParams(size[0], size[1]).also {
            it.gravity = Gravity.CENTER
            nativeAdHandler?.adViewGroup?.layoutParams = it
        }
    }

    companion object
}
