/*
 * Adapts the Mintegral banner SDK to the BannerWorker contract, serving either a 320x50 dp banner
 * or a 300x250 dp rectangle depending on isRectangle(). initWorker reads the app and placement
 * options, initialises the Mintegral SDK and builds an MBBannerView wired to one cached
 * BannerAdListener. preload then asks that view to load, and the listener reports clicks, load
 * success or load failure back to the worker. bannerView and nativeAdInfo are the shared state:
 * isPrepared needs both, play needs the view, and destroy releases the view and clears every field
 * so the next initWorker starts fresh.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import android.view.View
import android.view.ViewGroup

import com.mbridge.msdk.out.BannerAdListener
import com.mbridge.msdk.out.BannerSize
import com.mbridge.msdk.out.MBBannerView
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.MBridgeSDKFactory
import com.mbridge.msdk.out.SDKInitStatusListener

open class BannerWorker_Mintegral(private val adNetworkKey: String) : BannerWorker() {
    override fun getAdNetworkKey(): String = adNetworkKey

    companion object

    /**
     * Created in initWorker only when all four id options are non-blank; null means init has not
     * run, init failed, or destroy has cleared it.
     */
    private var bannerView: MBBannerView? = null
    /**
     * Set by onLoadSuccessed; stays null until a load succeeds with non-null ids, which keeps
     * isPrepared false.
     */
    private var nativeAdInfo: AdfurikunNativeAdInfo? = null

    override fun isProvideTestMode(): Boolean = false

    override fun getAdNetworkName(): String = "Mintegral"

    override fun getNativeAdView(): View? = bannerView

    private var bannerAdListener: BannerAdListener? = null
    /**
     * Builds the listener once and returns that same instance until destroy sets the field to
     * null, after which the next call builds a new one.
     */
    private fun getBannerAdListener() : BannerAdListener {
        if (null == bannerAdListener) {
            bannerAdListener = object : BannerAdListener {
                override fun closeFullScreen(ids: MBridgeIds?) {
                    LogUtil.debug("adfurikun", "$logTag: BannerAdListener.closeFullScreen placementId: ${ids?.placementId}, unitId: ${ids?.unitId}")
                }

                override fun onClick(ids: MBridgeIds?) {
                    LogUtil.debug("adfurikun", "$logTag: BannerAdListener.onClick placementId: ${ids?.placementId}, unitId: ${ids?.unitId}")
                    notifyClick()
                }

                override fun onCloseBanner(ids: MBridgeIds?) {
                    LogUtil.debug("adfurikun", "$logTag: BannerAdListener.onCloseBanner placementId: ${ids?.placementId}, unitId: ${ids?.unitId}")
                }

                override fun onLeaveApp(ids: MBridgeIds?) {
                    LogUtil.debug("adfurikun", "$logTag: BannerAdListener.onLeaveApp placementId: ${ids?.placementId}, unitId: ${ids?.unitId}")
                }

                override fun onLoadFailed(ids: MBridgeIds?, message: String?) {
                    LogUtil.debug("adfurikun", "$logTag: BannerAdListener.onLoadFailed placementId: ${ids?.placementId}, unitId: ${ids?.unitId}, message: $message")
                    // The failure is reported twice, through sendLoadFail and through the worker's
                    // load-fail callback, each carrying the SDK message, which may be null.
                    sendLoadFail(adNetworkKey, errorMessage = message)
                    notifyLoadFail(AdNetworkError(adNetworkKey, errorMessage = message))
                }

                override fun onLoadSuccessed(ids: MBridgeIds?) {
                    LogUtil.debug("adfurikun", "$logTag: BannerAdListener.onLoadSuccessed placementId: ${ids?.placementId}, unitId: ${ids?.unitId}")
                    // When the SDK passes null ids no ad info is built, so no success is reported
                    // and nativeAdInfo stays null.
                    ids?.also {
                        val adInfo = if (isRectangle()) {
                            // The placement id comes from the callback ids, not from getOptions().
                            AdfurikunRectangleAdInfo(this@BannerWorker_Mintegral, adNetworkKey, it.placementId)
                        } else {
                            AdfurikunBannerAdInfo(this@BannerWorker_Mintegral, adNetworkKey, it.placementId)
                        }
                        // The info is reported before it is stored below; isPrepared returns true
                        // only after that assignment.
                        notifyLoadSuccess(adInfo)
                        nativeAdInfo = adInfo
                    }
                }

                override fun onLogImpression(ids: MBridgeIds?) {
                    LogUtil.debug("adfurikun", "$logTag: BannerAdListener.onLogImpression placementId: ${ids?.placementId}, unitId: ${ids?.unitId}")
                }

                override fun showFullScreen(ids: MBridgeIds?) {
                    LogUtil.debug("adfurikun", "$logTag: BannerAdListener.showFullScreen placementId: ${ids?.placementId}, unitId: ${ids?.unitId}")
                }
            }
        }
        return bannerAdListener!!
    }

    override fun initWorker() {
        LogUtil.debug("adfurikun", "$logTag: init")
        // With no application context the method returns without creating a view or reporting an
        // init failure.
        AdfurikunSdk.getAppContext()?.also { context ->
            val appKey = getOptions()?.getString("app_key") ?: ""
            val appId = getOptions()?.getString("app_id") ?: ""
            // Credentials are checked first, so an empty app_key or app_id fails init before the
            // placement and unit ids are read.
            if (appKey.isNotBlank() && appId.isNotBlank()) {
                val placementId = getOptions()?.getString("placement_id") ?: ""
                val unitId = getOptions()?.getString("unit_id") ?: ""
                if (placementId.isNotBlank() && unitId.isNotBlank()) {
                    val mbSDK = MBridgeSDKFactory.getMBridgeSDK()
                    // The SDK is configured and initialised only when a configuration map comes
                    // back; the banner view below is created either way.
                    val mbConfig = mbSDK.getMBConfigurationMap(appId, appKey)
                    mbConfig?.also {
                        // Each privacy setting is passed on only when it is non-null, and consent
                        // is mapped true to 1 and false to 0.
                        AdfurikunMovieOptions.isChildDirected?.also {
                            mbSDK.setCoppaStatus(context, it)
                        }
                        AdfurikunMovieOptions.hasUserConsent?.also {
                            mbSDK.setConsentStatus(context, if (it) 1 else 0)
                        }
                        // Init results are only logged; neither outcome changes worker state or
                        // stops the banner view from being built.
                        mbSDK.init(it, context, object : SDKInitStatusListener {
                            override fun onInitFail(message: String?) {
                                LogUtil.debug("adfurikun", "$logTag: SDKInitStatusListener.onInitFail message: $message")
                            }

                            override fun onInitSuccess() {
                                LogUtil.debug("adfurikun", "$logTag: SDKInitStatusListener.onInitSuccess")
                            }
                        })
                    }

                    // Size is fixed at creation: a rectangle gets 300x250 dp, otherwise 320x50 dp,
                    // with both values converted to pixels by Util.convertDpToPx.
                    bannerView = MBBannerView(context).apply {
                        // 2: rectangle size, 4: banner size
                        val mbSize = BannerSize(if (isRectangle()) 2 else 4, 0, 0)
                        init(mbSize, placementId, unitId)
                        setBannerAdListener(getBannerAdListener())

                        layoutParams = ViewGroup.LayoutParams(
                            Util.convertDpToPx(
                                context,
                                if (isRectangle()) 300 else 320
                            ),
                            Util.convertDpToPx(
                                context,
                                if (isRectangle()) 250 else 50
                            )
                        )
                    }
                } else {
                    val message = "$logTag: init is failed. placement_id is empty or unit_id is empty"
                    LogUtil.debug("adfurikun", message)
                    notifyInitFail(message)
                }
            } else {
                val message = "$logTag: init is failed. app_key is empty or app_id is empty"
                LogUtil.debug("adfurikun", message)
                notifyInitFail(message)
            }
        }
    }

    /**
     * Returns true only when options exist and all four ids pass isAdNetworkParamsValid; null
     * options or any exception while reading them give false.
     */
    override fun isCheckParams(options: Bundle?): Boolean {
        if (options != null) {
            try {
                return isAdNetworkParamsValid(options.getString("app_key")) &&
                        isAdNetworkParamsValid(options.getString("app_id")) &&
                        isAdNetworkParamsValid(options.getString("placement_id")) &&
                        isAdNetworkParamsValid(options.getString("unit_id"))
            } catch (e: Exception) {
                // nothing
            }
        }
        return false
    }

    override fun isPrepared(): Boolean {
        // Ready only after init has built the view and a load has delivered ad info; destroy
        // resets both.
        val isPrepared = bannerView != null && nativeAdInfo != null
        LogUtil.debug("adfurikun", "$logTag: try isPrepared: $isPrepared")
        return isPrepared
    }

    override fun play() {
        if (bannerView != null) {
            // Repeated play calls are ignored once mIsPlaying is set, so the viewable checker is
            // created only on the first call.
            if (!mIsPlaying) {
                mIsPlaying = true
                createViewableChecker()
            }
        } else {
            // Without a view, as after a failed init or after destroy, play reports
            // PLAYER_ITEM_PLAY_FAILURE.
            notifyMovieFailed(AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.PLAYER_ITEM_PLAY_FAILURE))
        }
    }

    override fun preload() {
        // Skips while mIsLoading is set, so overlapping preload calls do not start a second load.
        if (mIsLoading) {
            LogUtil.debug("adfurikun", "$logTag: preload - already loading... skip")
            return
        }
        bannerView?.also {
            // The base preload runs before the SDK load, and only when a view exists; without a
            // view the call only logs.
            super.preload()
            it.load()
        } ?: run {
            LogUtil.debug("adfurikun", "$logTag: preload - zone_id is null. can not init")
        }
    }

    override fun destroy() {
        // Releasing the view and clearing every field makes isPrepared false and forces the
        // listener to be rebuilt if init runs again.
        super.destroy()
        bannerView?.release()
        bannerView = null
        nativeAdInfo = null
        bannerAdListener = null
    }
}
