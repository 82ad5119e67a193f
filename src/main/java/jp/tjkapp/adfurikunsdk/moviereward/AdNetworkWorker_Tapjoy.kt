/*
 * Connects the ad framework to Tapjoy's limited-connect SDK so that it can load and show rewarded
 * video. initWorker reads sdk_key and placement_id from the options and applies privacy flags. It
 * then connects, unless a limited connection already exists. The placement is created either in
 * the connect-success callback or right away when already connected. preload requests content and
 * retries every 300 ms while the placement is still null, until the timeout budget runs out.
 * Placement and video listener callbacks clear mIsLoading and turn Tapjoy events into prepare,
 * load-failure, play and close notifications.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import com.tapjoy.TJActionRequest
import com.tapjoy.TJConnectListener
import com.tapjoy.TJError
import com.tapjoy.TJPlacement
import com.tapjoy.TJPlacementListener
import com.tapjoy.TJPlacementVideoListener
import com.tapjoy.TJPrivacyPolicy
import com.tapjoy.TJStatus
import com.tapjoy.Tapjoy

class AdNetworkWorker_Tapjoy(private val adNetworkKey: String) : AdNetworkWorker() {

    /**
     * Null until a connect callback or the already-connected branch creates it, and reset to null
     * when connect fails. Because it is filled asynchronously, preload can run before it exists,
     * which is why requestContentWithRetry polls for it.
     */
    private var placement: TJPlacement? = null

    override fun getAdNetworkKey(): String
    {
        return adNetworkKey
    }
    override fun getAdNetworkName(): String
    {
        return "Tapjoy"
    }

    override fun isProvideTestMode(): Boolean
    {
        return true
    }

    override fun initWorker()
    {
        LogUtil.debug("adfurikun", "${logTag}: init")

        // With no current activity nothing runs at all, and no init-failure notice is sent either.
        AdfurikunSdk.getCurrentActivity()?.let {
            getOptions()?.getString("sdk_key")?.let sdk_key@{ sdkKey ->
                getOptions()?.getString("placement_id")?.let placement_id@{ placementId ->
                    val option = AdfurikunMovieOptions
                    Tapjoy.setDebugEnabled(AdfurikunSdk.isAdNetworkTestMode())
                    TJPrivacyPolicy.getInstance().run {
                        // Each nullable Boolean maps to TRUE or FALSE, and null maps to UNKNOWN.
                        setBelowConsentAge(option.isChildDirected?.let { if (it) TJStatus.TRUE else TJStatus.FALSE} ?: TJStatus.UNKNOWN)
                        // Both this flag and the consent flag below are derived from
                        // hasUserConsent. For example, hasUserConsent = false gives FALSE for
                        // both.
                        setSubjectToGDPR(option.hasUserConsent?.let { if (it) TJStatus.TRUE else TJStatus.FALSE} ?: TJStatus.UNKNOWN)
                        setUserConsent(option.hasUserConsent?.let { if (it) TJStatus.TRUE else TJStatus.FALSE} ?: TJStatus.UNKNOWN)
                    }
                    Tapjoy.setActivity(it)
                    // Connects only once. When a limited connection already exists, the placement
                    // is built synchronously instead of waiting for a callback.
                    if (!Tapjoy.isLimitedConnected())
                    {
                        // INITIALIZING is stored before connecting, and both connect callbacks put
                        // the state back to NOTHING.
                        FileUtil.saveAdnwState(mAppId, getAdNetworkKey(), FileUtil.AdnwState.INITIALIZING)
                        Tapjoy.limitedConnect(it.applicationContext, sdkKey, object : TJConnectListener
                        {
                            // called when Tapjoy.limitedConnect call succeed.
                            override fun onConnectSuccess()
                            {
                                FileUtil.saveAdnwState(mAppId, getAdNetworkKey(), FileUtil.AdnwState.NOTHING)
                                LogUtil.detail("adfurikun", "${logTag}: connect Success")
                                // Assigned from the callback, so a preload already waiting in the
                                // retry loop finds the placement on its next 300 ms tick.
                                placement = createPlacement(placementId)
                            }
                            // called when Tapjoy.limitedConnect call fails.
                            override fun onConnectFailure()
                            {
                                FileUtil.saveAdnwState(mAppId, getAdNetworkKey(), FileUtil.AdnwState.NOTHING)
                                LogUtil.detail("adfurikun", "${logTag}: connect Failure")
                                placement = null
                            }
                        })
                    }
                    else
                    {
                        if (placement == null)
                        {
                            placement = createPlacement(placementId)
                        }
                    }
                    // Resets the counter so that the timeout window of the next preload starts
                    // from zero.
                    setRetryCount(0)
                    // Overrides the debug setting made above, now also enabling it when this
                    // worker's own test mode is on.
                    Tapjoy.setDebugEnabled(AdfurikunSdk.isAdNetworkTestMode() || mIsTestMode)
                    mSdkVersion = Tapjoy.getVersion()

                    LogUtil.debug("adfurikun", "${logTag}: >>>>>> sdk_version:${mSdkVersion}")
                } ?: run {
                    val msg = "${logTag}: init is failed. placement_id is empty"
                    LogUtil.debug_e("adfurikun", msg)
                    notifyInitFail(msg)
                }
            } ?: run {
                val msg = "${logTag}: init is failed. sdk_key is empty"
                LogUtil.debug_e("adfurikun", msg)
                notifyInitFail(msg)
            }
        }
    }

    /**
     * True only when the bundle is non-null and both keys pass isAdNetworkParamsValid. A null
     * bundle, a failing check or any thrown exception gives false.
     */
    override fun isCheckParams(options: Bundle?): Boolean
    {
        try {
            options?.let {
                if (isAdNetworkParamsValid(it.getString("sdk_key")) &&
                    isAdNetworkParamsValid(it.getString("placement_id"))) {
                    return true
                }
            }
        } catch (e: Exception) {
        }

        return false
    }

    override fun isPrepared(): Boolean
	{
        try {
            // A null placement counts as not ready. A placement that is playing also reports false
            // even when its content is ready.
            val isPrepared = placement?.isContentReady == true && !mIsPlaying
            LogUtil.debug("adfurikun", "${logTag}: try isPrepared: $isPrepared, isContentReady:${placement?.isContentReady}")
            return isPrepared
        } catch (e: Exception) {
        }

        return false
    }

    override fun preload()
    {
        setRetryCount(0)
        requestContentWithRetry()
    }

    override fun play()
    {
        super.play()
        placement?.run {
            // A new video listener is attached on every play. Start, error and complete map to the
            // start, failed and finish notifications.
            setVideoListener(object : TJPlacementVideoListener {
                // called when Tapjoy video display starts.
                override fun onVideoStart(placement: TJPlacement)
                {
                    LogUtil.debug("adfurikun", "${logTag}: Video Start: ${placement.name}")

                    notifyStartPlaying()
                }

                // called when Tapjoy video playback encounters an error.
                override fun onVideoError(placement: TJPlacement, errorMessage: String)
                {
                    LogUtil.debug("adfurikun", "${logTag}: Video Error: Message=$errorMessage")

                    // Tapjoy supplies only a message here, so the error code is passed as 0.
                    notifyFailedPlaying(0, errorMessage)
                }

                // called when Tapjoy video has been watched till the end.
                override fun onVideoComplete(placement: TJPlacement)
                {
                    LogUtil.debug("adfurikun", "${logTag}: Video Complete: ${placement.name}")

                    notifyFinishPlaying()
                }
            })

            // Set before showContent so that isPrepared returns false from this point on.
            mIsPlaying = true
            showContent()
        }
    }

    /**
     * When the placement exists, content is requested once unless a load is already running. When
     * it is null, the method reschedules itself every 300 ms while retryCount × 300 < adnwTimeout
     * × 1000. For example, with adnwTimeout 3, counts 0 to 9 retry (2700 < 3000), and count 10
     * gives 3000, which ends in a load failure.
     */
    private fun requestContentWithRetry()
    {
        placement?.let {
            if (!mIsLoading) {
                super.preload()
                it.requestContent()
                LogUtil.detail("adfurikun", "${logTag}: Request Content")
            } else {
                LogUtil. detail("adfurikun", "${logTag}: content already loading... skip")
            }
        } ?: if (getRetryCount() * 300L < adnwTimeout * 1000L) {
            setRetryCount(getRetryCount() + 1)
            AdfurikunSdk.runOnMainThread(Runnable {
                // Cleared before each retry so that a placement appearing later is not skipped as
                // "already loading".
                mIsLoading = false
                requestContentWithRetry()
            }, 300)
            LogUtil.detail("adfurikun", "${logTag}: mPlacement is null. Retry")
        } else {
            LogUtil.detail("adfurikun", "${logTag}: Retry Time Out")
            notifyLoadFail(AdNetworkError(getAdNetworkKey()))
        }
    }
    private fun createPlacement(placementId: String): TJPlacement?
    {
        val listener = object : TJPlacementListener {

            // Available content only means a download is pending. Prepare success is reported
            // later, from onContentReady.
            override fun onRequestSuccess(placement: TJPlacement) {
                mIsLoading = false
                if (placement.isContentAvailable) {
                    LogUtil.detail("adfurikun", "${logTag}: onRequestSuccess: placement request success. ad available for placement. stand-by wait for requestContent...")
                } else {
                    LogUtil.detail("adfurikun", "${logTag}: onRequestSuccess: placement request success. but no ad available for this placement")
                    // No ad for the placement is reported as a load failure with code 0 and no
                    // message.
                    sendLoadFail(getAdNetworkKey(), 0, null, true)
                    notifyLoadFail(AdNetworkError(getAdNetworkKey()))
                }
            }

            override fun onRequestFailure(placement: TJPlacement, error: TJError) {
                mIsLoading = false
                LogUtil.detail("adfurikun", "${logTag}: onRequestFailure: placement request failed. Message: ${error.message}")
                // Tapjoy's error code and message are passed to both the failure report and the
                // notification.
                sendLoadFail(getAdNetworkKey(), error.code, error.message, true)
                notifyLoadFail(AdNetworkError(getAdNetworkKey(), error.code, error.message))
            }

            override fun onContentDismiss(placement: TJPlacement) {
                LogUtil.detail("adfurikun", "${logTag}: Content Dismiss: ${placement.name}")
                notifyAdClose()
                // Runs after notifyAdClose, so the close notice goes out before the playing state
                // is cleared.
                clearPlayingState()
            }

            override fun onContentShow(placement: TJPlacement)
            {
                LogUtil.detail("adfurikun", "${logTag}: Content Show: ${placement.name}")
            }

            override fun onContentReady(placement: TJPlacement) {
                try {
                    // Cleared first, so loading ends even if a notification below throws, since
                    // the catch swallows the exception.
                    mIsLoading = false
                    if (placement.isContentReady) {
                        LogUtil.detail("adfurikun", "${logTag}: onContentReady: ad download success. isContentReady=true ${placement.name}")
                        notifyPrepareSuccess()
                    } else {
                        LogUtil.detail("adfurikun", "${logTag}: onContentReady: ad download failed. isContentReady=false ${placement.name}")
                        sendLoadFail(getAdNetworkKey(), 0, null, true)
                        notifyLoadFail(AdNetworkError(getAdNetworkKey()))
                    }
                }
                catch (e: Exception){}
            }

            // Reward, click and purchase callbacks are only logged. Completion is reported through
            // onVideoComplete instead.
            override fun onRewardRequest(
                placement: TJPlacement,
                actionRequest: TJActionRequest,
                itemId: String,
                quantity: Int
            ) {
                LogUtil.detail("adfurikun", "${logTag}: Content Reward Request: ${placement.name}")
            }

            override fun onClick(placement: TJPlacement) {
                LogUtil.detail("adfurikun", "${logTag}: Content onClick: ${placement.name}")
            }

            override fun onPurchaseRequest(
                placement: TJPlacement,
                actionRequest: TJActionRequest,
                itemId: String
            ) {
                LogUtil.detail("adfurikun", "${logTag}: Content Purchase Request: ${placement.name}")
            }
        }

        // When getLimitedPlacement returns null, apply is skipped and null is stored, so preload
        // keeps polling until its timeout. Each placement created here is tagged with the
        // mediation name and adapter version.
        return Tapjoy.getLimitedPlacement(placementId, listener)?.apply {
            setMediationName("adfully")
            setAdapterVersion("1.0.0")
        }
    }

    companion object
}
