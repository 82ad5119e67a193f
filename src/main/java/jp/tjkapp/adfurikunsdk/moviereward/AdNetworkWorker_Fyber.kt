/*
 * Adapts the Fyber Marketplace (Inneractive) SDK to the AdNetworkWorker lifecycle for full-screen
 * video ads. initWorker reads app_id and placement_id from the options, applies the child,
 * family-policy and GDPR flags, and initializes the SDK. preload builds a new ad spot whose
 * fullscreen unit controller holds a video content controller, then requests an ad for the stored
 * placement. play attaches lazily built listeners to that controller and shows it on the current
 * activity. SDK callbacks become the base class's notify calls, and dismissal or destroy releases
 * the spot, controllers and cached listeners, so the next preload starts from new objects.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle

import com.fyber.inneractive.sdk.external.InneractiveAdManager
import com.fyber.inneractive.sdk.external.InneractiveAdRequest
import com.fyber.inneractive.sdk.external.InneractiveAdSpot
import com.fyber.inneractive.sdk.external.InneractiveAdSpot.RequestListener
import com.fyber.inneractive.sdk.external.InneractiveAdSpotManager
import com.fyber.inneractive.sdk.external.InneractiveErrorCode
import com.fyber.inneractive.sdk.external.InneractiveFullScreenAdRewardedListener
import com.fyber.inneractive.sdk.external.InneractiveFullscreenAdEventsListener
import com.fyber.inneractive.sdk.external.InneractiveFullscreenUnitController
import com.fyber.inneractive.sdk.external.InneractiveFullscreenVideoContentController
import com.fyber.inneractive.sdk.external.InneractiveUnitController.AdDisplayError
import com.fyber.inneractive.sdk.external.OnFyberMarketplaceInitializedListener
import com.fyber.inneractive.sdk.external.VideoContentListener

internal open class AdNetworkWorker_Fyber(private val adNetworkKey: String) :
    AdNetworkWorker() {

    /**
     * Created in preload and destroyed in releaseResources; isPrepared reads its isReady flag, so
     * it reports false after a release until another preload runs.
     */
    private var adSpot: InneractiveAdSpot? = null
    /**
     * Added to the unit controller in preload; play attaches the video content listener to it, and
     * if it is null no video listener is attached.
     */
    private var videoController: InneractiveFullscreenVideoContentController? = null

    /**
     * Null means the matching getter below will build a new listener; releaseResources nulls all
     * four, so listeners created after a release are fresh objects.
     */
    private var requestListener: RequestListener? = null
    private var eventsListener: InneractiveFullscreenAdEventsListener? = null
    private var videoContentListener: VideoContentListener? = null
    private var rewardedListener: InneractiveFullScreenAdRewardedListener? = null
    /**
     * Set in initWorker from the placement_id option after validation, and read by preload when it
     * builds the ad request.
     */
    private var placementId = ""

    /**
     * Builds the listener on first access and returns the same object until releaseResources
     * clears the field.
     */
    private val eventsListenerInstance: InneractiveFullscreenAdEventsListener
        get() {
            if (eventsListener == null) {
                eventsListener = object : InneractiveFullscreenAdEventsListener {
                    override fun onAdImpression(adSpot: InneractiveAdSpot?) {
                        LogUtil.debug("adfurikun", "${logTag}: InneractiveFullscreenAdEventsListener" +
                                ".onAdImpression adSpotId: ${adSpot?.requestedSpotId}")
                        // The impression is what counts as the start of playback.
                        notifyStartPlaying()
                    }

                    override fun onAdClicked(adSpot: InneractiveAdSpot?) {
                        LogUtil.debug("adfurikun", "${logTag}: InneractiveFullscreenAdEventsListener" +
                                ".onAdClicked adSpotId: ${adSpot?.requestedSpotId}")
                    }

                    override fun onAdWillOpenExternalApp(adSpot: InneractiveAdSpot?) {
                        LogUtil.debug("adfurikun", "${logTag}: InneractiveFullscreenAdEventsListener" +
                                ".onAdWillOpenExternalApp adSpotId: ${adSpot?.requestedSpotId}")
                    }

                    override fun onAdWillCloseInternalBrowser(adSpot: InneractiveAdSpot?) {
                        LogUtil.debug("adfurikun", "${logTag}: InneractiveFullscreenAdEventsListener" +
                                ".onAdWillCloseInternalBrowser adSpotId: ${adSpot?.requestedSpotId}")
                    }

                    override fun onAdDismissed(adSpot: InneractiveAdSpot?) {
                        LogUtil.debug("adfurikun", "${logTag}: InneractiveFullscreenAdEventsListener" +
                                ".onAdDismissed adSpotId: ${adSpot?.requestedSpotId}")
                        // Close is reported before the release; the release destroys the spot, so
                        // isPrepared returns false afterwards and a new preload is needed.
                        notifyAdClose()
                        clearPlayingState()
                        releaseResources()
                    }

                    override fun onAdEnteredErrorState(
                        adSpot: InneractiveAdSpot?,
                        error: AdDisplayError?
                    ) {
                        LogUtil.debug("adfurikun", "${logTag}: InneractiveFullscreenAdEventsListener" +
                                ".onAdEnteredErrorState adSpotId: ${adSpot?.requestedSpotId}, " +
                                "message: ${error?.message}")
                        // Reports the failure and clears the playing state but keeps the spot,
                        // which stays until the next preload or destroy releases it.
                        notifyFailedPlaying(errorMessage = error?.message)
                        clearPlayingState()
                    }
                }
            }
            return eventsListener as InneractiveFullscreenAdEventsListener
        }

    private val requestListenerInstance: RequestListener
        get() {
            if (requestListener == null) {
                requestListener = object : RequestListener {
                    override fun onInneractiveSuccessfulAdRequest(adSpot: InneractiveAdSpot?) {
                        LogUtil.debug("adfurikun", "${logTag}: RequestListener" +
                                ".onInneractiveSuccessfulAdRequest adSpotId: " +
                                adSpot?.requestedSpotId)
                        // Only signals success; later readiness checks go through adSpot.isReady
                        // in isPrepared.
                        notifyPrepareSuccess()
                    }

                    override fun onInneractiveFailedAdRequest(
                        adSpot: InneractiveAdSpot?,
                        errorCode: InneractiveErrorCode?
                    ) {
                        LogUtil.debug("adfurikun", "${logTag}: RequestListener" +
                                ".onInneractiveFailedAdRequest adSpotId: ${adSpot?.requestedSpotId}, " +
                                "errorCode: ${errorCode?.name}")
                        // The failure is reported both through sendLoadFail and through
                        // notifyLoadFail; both carry the error code name, which is null when no
                        // code is given.
                        sendLoadFail(getAdNetworkKey(), errorMessage = errorCode?.name, isCallback = true)
                        notifyLoadFail(AdNetworkError(getAdNetworkKey(), errorMessage = errorCode?.name))
                    }
                }
            }
            return requestListener as RequestListener
        }

    private val rewardedListenerInstance: InneractiveFullScreenAdRewardedListener
        get() {
            if (rewardedListener == null) {
                // The reward callback only logs; play attaches it only when checkRewardedTiming
                // returns true.
                rewardedListener =
                    InneractiveFullScreenAdRewardedListener { spot ->
                        LogUtil.debug("adfurikun", "${logTag}: InneractiveFullScreenAdRewardedListener" +
                                ".onAdRewarded adSpotId: ${spot?.requestedSpotId}")
                    }
            }

            return rewardedListener as InneractiveFullScreenAdRewardedListener
        }

    private val videoContentListenerInstance: VideoContentListener
        get() {
            if (videoContentListener == null) {
                videoContentListener = object : VideoContentListener {
                    // Progress updates are ignored.
                    override fun onProgress(totalDurationInMsec: Int, positionInMsec: Int) {
                        // nop
                    }

                    override fun onPlayerError() {
                        LogUtil.debug("adfurikun", "${logTag}: VideoContentListener.onPlayerError")
                        notifyFailedPlaying()
                    }

                    override fun onCompleted() {
                        LogUtil.debug("adfurikun", "${logTag}: VideoContentListener.onCompleted")
                        // Completion of the video is reported separately from dismissal, which
                        // onAdDismissed handles.
                        notifyFinishPlaying()
                    }
                }
            }
            return videoContentListener as VideoContentListener
        }

    override fun isProvideTestMode(): Boolean {
        return false
    }

    /**
     * The video controller is destroyed before the spot; because the fields are nulled and
     * accessed with safe calls, a second call does nothing.
     */
    private fun releaseResources() {
        videoController?.destroy()
        videoController = null
        adSpot?.destroy()
        adSpot = null
        requestListener = null
        eventsListener = null
        videoContentListener = null
        rewardedListener = null
    }

    /**
     * The base class is torn down first, then the Fyber objects and listeners are released.
     */
    override fun destroy() {
        super.destroy()
        releaseResources()
    }

    override fun getAdNetworkKey(): String {
        return adNetworkKey
    }

    override fun initWorker() {
        LogUtil.debug("adfurikun", "${logTag}: fyber init")

        // With no application context the whole initialization is skipped and no init failure is
        // reported.
        AdfurikunSdk.getAppContext()?.let { context ->
            val appId = getOptions()?.getString("app_id")
            val spotId = getOptions()?.getString("placement_id")

            // isNullOrBlank treats null, empty and whitespace-only values alike, so an app_id of "
            // " fails here.
            if (appId.isNullOrBlank() || spotId.isNullOrBlank()) {
                val logStr = "${logTag}: init is failed. app_id or spot_id is empty"
                LogUtil.debug("adfurikun", logStr)

                notifyInitFail(logStr)

                return
            }

            // The null check above smart-casts spotId to a non-null String.
            placementId = spotId

            // Only true changes the SDK; false or null leaves its COPPA state untouched.
            AdfurikunMovieOptions.isChildDirected?.let {
                if (it) {
                    InneractiveAdManager.currentAudienceAppliesToCoppa()
                }
            }

            // Only the family-policy call is guarded; any exception from it is swallowed and
            // initialization continues.
            try {
                AdfurikunMovieOptions.isGoogleFamiliesPolicy?.let {
                    if (it) {
                        InneractiveAdManager.currentAudienceIsAChild()
                    }
                }
            } catch (e: Exception) {
                // エラーの場合は対応しない
            }

            // A set value, true or false, is passed as GDPR consent; null clears any stored
            // consent data instead.
            AdfurikunMovieOptions.hasUserConsent?.let {
                InneractiveAdManager.setGdprConsent(it)
            } ?: run {
                InneractiveAdManager.clearGdprConsentData()
            }

            // The callback only logs the status; this method sends no success notification.
            InneractiveAdManager.initialize(context, appId, OnFyberMarketplaceInitializedListener {
                LogUtil.debug("adfurikun",
                    "${logTag}: OnFyberMarketplaceInitializedListener" +
                            ".onFyberMarketplaceInitialized status: ${it.name}")
            })
        }
    }

    /**
     * True only when both app_id and placement_id pass isAdNetworkParamsValid; a null bundle or
     * any exception gives false.
     */
    override fun isCheckParams(options: Bundle?): Boolean {
        return try {
            options?.run {
                val appId = getString("app_id")
                val placementId = getString("placement_id")
                isAdNetworkParamsValid(appId)
                        && isAdNetworkParamsValid(placementId)
            } ?: let {
                false
            }

        } catch (e: Exception) {
            false
        }
    }

    override fun isPrepared(): Boolean {
        // Comparing with true turns a missing spot into false.
        val isPrepared = adSpot?.isReady == true

        LogUtil.debug("adfurikun", logTag + ": try isPrepared: " + isPrepared)

        return isPrepared
    }

    override fun play() {
        super.play()

        // With no current activity, or a selected controller that is not fullscreen, nothing is
        // shown and mIsPlaying stays unchanged even though super.play() has already run.
        AdfurikunSdk.getCurrentActivity()?.let { activity ->
            val unitController = adSpot?.selectedUnitController as?
                    InneractiveFullscreenUnitController
            unitController?.let { it ->
                it.eventsListener = eventsListenerInstance
                // The reward listener is attached only when the rewarded timing check passes.
                if (checkRewardedTiming()) {
                    it.rewardedListener = rewardedListenerInstance
                }

                // The video listener goes on the content controller created in preload, not on the
                // unit controller.
                videoController?.eventsListener = videoContentListenerInstance

                it.show(activity)
                // Marked as playing right after show is called, before any impression callback
                // arrives.
                mIsPlaying = true
            }
        }
    }

    override fun preload() {
        // Skips a second request while one is still loading, leaving the current spot in place.
        if (mIsLoading) {
            LogUtil.detail("adfurikun", "${logTag} : preload() already loading. skip")
            return
        }

        // Drops the previous spot, controllers and cached listeners so every request starts from
        // new objects.
        releaseResources()
        adSpot = InneractiveAdSpotManager.get().createSpot()
        val controller = InneractiveFullscreenUnitController()
        videoController = InneractiveFullscreenVideoContentController()
        // The video controller must be attached to the unit controller, which is then added to the
        // spot before the ad is requested.
        controller.addContentController(videoController)

        adSpot?.let {
            // The base preload runs only when a spot was created.
            super.preload()
            it.addUnitController(controller)
            val request = InneractiveAdRequest(placementId)
            it.setRequestListener(requestListenerInstance)
            // The outcome arrives asynchronously through requestListenerInstance.
            it.requestAd(request)
        }
    }

    override fun getAdNetworkName(): String {
        return "Fyber"
    }

    /**
     * The companion object is empty.
     */
    companion object
}
