/*
 * Loads one Fyber (Inneractive) banner or rectangle ad and exposes it as a view for the banner
 * framework. initWorker reads app_id and placement_id from the options, applies the child-directed
 * and consent flags, starts InneractiveAdManager and creates an ad spot with an ad-view unit
 * controller. preload sends a request for the stored placement through that spot. A successful
 * request reports the ad info and binds the ad into a new FrameLayout. play then only starts
 * viewability checking on that layout. The spot, layout and listeners are kept in fields until
 * destroy releases them.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout

import com.fyber.inneractive.sdk.external.InneractiveAdManager
import com.fyber.inneractive.sdk.external.InneractiveAdRequest
import com.fyber.inneractive.sdk.external.InneractiveAdSpot
import com.fyber.inneractive.sdk.external.InneractiveAdSpotManager
import com.fyber.inneractive.sdk.external.InneractiveAdViewEventsListener
import com.fyber.inneractive.sdk.external.InneractiveAdViewUnitController
import com.fyber.inneractive.sdk.external.InneractiveErrorCode
import com.fyber.inneractive.sdk.external.InneractiveUnitController
import com.fyber.inneractive.sdk.external.OnFyberMarketplaceInitializedListener

/**
 * Holds the state for one ad spot; callbacks from the SDK reach the base class through
 * notifyLoadSuccess, notifyLoadFail and notifyClick.
 */
open class BannerWorker_Fyber(private val adNetworkKey: String) : BannerWorker() {
    override fun getAdNetworkKey(): String = adNetworkKey

    companion object {
    }

    /**
     * Set only after a successful request binds the ad; getNativeAdView returns it and play
     * refuses to start while it is null.
     */
    private var bannerLayout: FrameLayout? = null
    /**
     * Empty until initWorker passes validation; preload builds each InneractiveAdRequest from it.
     */
    private var placementId = ""
    private var adSpot: InneractiveAdSpot? = null
    private var requestListener: InneractiveAdSpot.RequestListener? = null
    private var eventsListener: InneractiveAdViewEventsListener? = null

    private fun onFyberInitStatus(status: OnFyberMarketplaceInitializedListener.FyberInitStatus) {
        LogUtil.debug("adfurikun", "${logTag}: OnFyberMarketplaceInitializedListener.onFyberMarketplaceInitialized status: ${status.name}")
    }

    /**
     * Builds a new listener on every call, replacing the stored one, and returns the listener it
     * just stored. Only onAdClicked forwards anything (a click); the other events are logged.
     */
    private fun createEventsListener(): InneractiveAdViewEventsListener? {
        eventsListener = object : InneractiveAdViewEventsListener {
            override fun onAdWillCloseInternalBrowser(adSpot: InneractiveAdSpot?) {
                LogUtil.debug("adfurikun", "${logTag}: InneractiveAdViewEventsListener.onAdWillCloseInternalBrowser adSpotId: ${adSpot?.requestedSpotId}")
            }

            override fun onAdWillOpenExternalApp(adSpot: InneractiveAdSpot?) {
                LogUtil.debug("adfurikun", "${logTag}: InneractiveAdViewEventsListener.onAdWillOpenExternalApp adSpotId: ${adSpot?.requestedSpotId}")
            }

            override fun onAdImpression(adSpot: InneractiveAdSpot?) {
                LogUtil.debug("adfurikun", "${logTag}: InneractiveAdViewEventsListener.onAdImpression adSpotId: ${adSpot?.requestedSpotId}")
            }

            override fun onAdEnteredErrorState(adSpot: InneractiveAdSpot?, error: InneractiveUnitController.AdDisplayError?) {
                LogUtil.debug("adfurikun", "${logTag}: InneractiveAdViewEventsListener.onAdEnteredErrorState adSpotId: ${adSpot?.requestedSpotId}, message: ${error?.message}")
            }

            override fun onAdExpanded(adSpot: InneractiveAdSpot?) {
                LogUtil.debug("adfurikun", "${logTag}: InneractiveAdViewEventsListener.onAdExpanded adSpotId: ${adSpot?.requestedSpotId}")
            }

            override fun onAdResized(adSpot: InneractiveAdSpot?) {
                LogUtil.debug("adfurikun", "${logTag}: InneractiveAdViewEventsListener.onAdResized adSpotId: ${adSpot?.requestedSpotId}")
            }

            override fun onAdCollapsed(adSpot: InneractiveAdSpot?) {
                LogUtil.debug("adfurikun", "${logTag}: InneractiveAdViewEventsListener.onAdCollapsed adSpotId: ${adSpot?.requestedSpotId}")
            }

            override fun onAdClicked(adSpot: InneractiveAdSpot?) {
                LogUtil.debug("adfurikun", "${logTag}: InneractiveAdViewEventsListener.onAdClicked adSpotId: ${adSpot?.requestedSpotId}")
                notifyClick()
            }
        }
        return eventsListener
    }

    /**
     * Created once and reused by every preload until destroy clears it, so repeated requests on
     * the spot share the same callbacks.
     */
    private fun getRequestListener(): InneractiveAdSpot.RequestListener? {
        if (requestListener == null) {
            requestListener = object : InneractiveAdSpot.RequestListener {
                override fun onInneractiveSuccessfulAdRequest(adSpot: InneractiveAdSpot?) {
                    LogUtil.debug("adfurikun", "${logTag}: RequestListener.onInneractiveSuccessfulAdRequest adSpotId: ${adSpot?.requestedSpotId}")
                    // Chooses the info type from the worker's format: a rectangle worker reports
                    // AdfurikunRectangleAdInfo, any other reports AdfurikunBannerAdInfo; both
                    // carry the spot id the SDK echoes back.
                    val adInfo =
                        if (!isRectangle()) {
                            AdfurikunBannerAdInfo(this@BannerWorker_Fyber, adNetworkKey, adSpot?.requestedSpotId)
                        } else {
                            AdfurikunRectangleAdInfo(this@BannerWorker_Fyber, adNetworkKey, adSpot?.requestedSpotId)
                        }
                    adInfo.mediaTypeStatus = AdNetworkWorkerCommon.MediaType.Image.name
                    notifyLoadSuccess(adInfo)
                    // Load success is reported before the view exists; if no activity is current,
                    // nothing is bound and bannerLayout keeps its earlier value, so play fails
                    // while that value is null.
                    AdfurikunSdk.getCurrentActivity()?.let { activity ->
                        // The view is bound through the worker's own ad spot
                        (this@BannerWorker_Fyber.adSpot?.selectedUnitController as? InneractiveAdViewUnitController)?.let {
                            createEventsListener()?.let { listener ->
                                it.setEventsListener(listener)
                            }
                            // A fresh container is made for every successful load, so
                            // getNativeAdView returns the view from the latest request.
                            bannerLayout = FrameLayout(activity)
                            it.bindView(bannerLayout)
                        }
                    }
                }

                // The error code name becomes the message for both the load-fail report and the
                // listener notification; a null code yields a null message.
                override fun onInneractiveFailedAdRequest(
                    adSpot: InneractiveAdSpot?,
                    errorCode: InneractiveErrorCode?
                ) {
                    LogUtil.debug("adfurikun", "${logTag}: RequestListener.onInneractiveFailedAdRequest adSpotId: ${adSpot?.requestedSpotId}, errorCode: ${errorCode?.name}")
                    sendLoadFail(adNetworkKey, errorMessage = errorCode?.name)
                    notifyLoadFail(AdNetworkError(adNetworkKey, errorMessage = errorCode?.name))
                }
            }
        }
        return requestListener
    }

    /**
     * If there is no app context the method returns silently without a failure notice; missing
     * ids, by contrast, produce notifyInitFail. In both cases adSpot stays null, so preload does
     * nothing.
     */
    override fun initWorker() {
        LogUtil.debug("adfurikun", "${logTag}: fyber init")
        val appContext = AdfurikunSdk.getAppContext() ?: return
        val appId = getOptions()?.getString("app_id")
        val placementId = getOptions()?.getString("placement_id")
        if (appId.isNullOrBlank() || placementId.isNullOrBlank()) {
            val message = "${logTag}: init is failed. app_id or placement_id is empty"
            LogUtil.debug("adfurikun", message)
            notifyInitFail(message)
            return
        }

        // Assigns the field, which the local of the same name shadows, so preload can use the id.
        this.placementId = placementId
        AdfurikunMovieOptions.let { options ->
            if (options.isChildDirected == true) {
                InneractiveAdManager.currentAudienceAppliesToCoppa()
            }
            try {
                if (options.isGoogleFamiliesPolicy == true) {
                    InneractiveAdManager.currentAudienceIsAChild()
                }
            } catch (ignored: Exception) {
            }
            // A known consent value is passed on; when hasUserConsent is null any earlier GDPR
            // consent data is cleared.
            options.hasUserConsent?.let {
                InneractiveAdManager.setGdprConsent(it)
            } ?: InneractiveAdManager.clearGdprConsentData()
        }
        InneractiveAdManager.initialize(appContext, appId) {
            onFyberInitStatus(it)
        }

        // One spot per worker, with a single ad-view unit controller; the success callback later
        // reads this controller to bind the view.
        adSpot = InneractiveAdSpotManager.get().createSpot().apply {
            addUnitController(InneractiveAdViewUnitController())
        }
    }

    override fun preload() {
        // super.preload runs only when a spot exists, so an uninitialized worker produces no load
        // state at all.
        adSpot?.let { spot ->
            super.preload()
            val adRequest = InneractiveAdRequest(placementId)
            spot.requestListener = getRequestListener()
            spot.requestAd(adRequest)
        }
    }

    /**
     * Clearing the listeners makes the next getRequestListener call build a new one.
     */
    override fun destroy() {
        super.destroy()
        adSpot?.destroy()
        bannerLayout = null
        requestListener = null
        eventsListener = null
    }

    override fun getAdNetworkName(): String = "Fyber"

    override fun getNativeAdView(): View? = bannerLayout

    /**
     * placement_id must parse as an Int: "12345" passes, "abc" or a missing key fails. Any
     * exception during the check counts as invalid.
     */
    override fun isCheckParams(options: Bundle?): Boolean {
        if (options == null) return false
        return try {
            isAdNetworkParamsValid(options.getString("app_id"))
                    && options.getString("placement_id")?.toIntOrNull() != null
        } catch (ex: Exception) {
            false
        }
    }

    override fun isProvideTestMode(): Boolean = false

    /**
     * Readiness comes from the spot alone, not from whether a view was bound.
     */
    override fun isPrepared(): Boolean {
        return (adSpot?.isReady == true).also {
            LogUtil.debug("adfurikun", "${logTag}: try isPrepared: $it")
        }
    }

    override fun play() {
        if (bannerLayout == null) {
            notifyMovieFailed(AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.PLAYER_ITEM_PLAY_FAILURE))
            return
        }
        // A second play while one is running is ignored, so only one viewability checker is
        // created per display.
        if (mIsPlaying) return

        mIsPlaying = true
        createViewableChecker()
    }
}
