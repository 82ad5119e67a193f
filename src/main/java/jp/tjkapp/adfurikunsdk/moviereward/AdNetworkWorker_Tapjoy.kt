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

class AdNetworkWorker_Tapjoy(private val adNetworkKey: String) : jp.tjkapp.adfurikunsdk.moviereward.AdNetworkWorker() {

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
        LogUtil.debug("adfurikun", "${getLogTag()}: init")

        AdfurikunSdk.getCurrentActivity()?.let {
            getParamBundle()?.getString("sdk_key")?.let sdk_key@{ sdkKey ->
                getParamBundle()?.getString("placement_id")?.let placement_id@{ placementId ->
                    val option = AdfurikunMovieOptions
                    Tapjoy.setDebugEnabled(AdfurikunSdk.isAdNetworkTestMode())
                    TJPrivacyPolicy.getInstance().run {
                        setBelowConsentAge(option.isChildDirected?.let { if (it) TJStatus.TRUE else TJStatus.FALSE} ?: TJStatus.UNKNOWN)
                        setSubjectToGDPR(option.hasUserConsent?.let { if (it) TJStatus.TRUE else TJStatus.FALSE} ?: TJStatus.UNKNOWN)
                        setUserConsent(option.hasUserConsent?.let { if (it) TJStatus.TRUE else TJStatus.FALSE} ?: TJStatus.UNKNOWN)
                    }
                    Tapjoy.setActivity(it)
                    if (!Tapjoy.isLimitedConnected())
                    {
                        FileUtil.saveAdnwState(getSdkName(), getAdNetworkKey(), FileUtil.AdnwState.INITIALIZING)
                        Tapjoy.limitedConnect(it.applicationContext, sdkKey, object : TJConnectListener
                        {
                            // called when Tapjoy.limitedConnect call succeed.
                            override fun onConnectSuccess()
                            {
                                FileUtil.saveAdnwState(getSdkName(), getAdNetworkKey(), FileUtil.AdnwState.NOTHING)
                                LogUtil.detail("adfurikun", "${getLogTag()}: connect Success")
                                placement = createPlacement(placementId)
                            }
                            // called when Tapjoy.limitedConnect call fails.
                            override fun onConnectFailure()
                            {
                                FileUtil.saveAdnwState(getSdkName(), getAdNetworkKey(), FileUtil.AdnwState.NOTHING)
                                LogUtil.detail("adfurikun", "${getLogTag()}: connect Failure")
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
                    setRetryCount(0)
                    Tapjoy.setDebugEnabled(AdfurikunSdk.isAdNetworkTestMode() || getMIsTestMode())
                    setMSdkVersion(Tapjoy.getVersion())

                    LogUtil.debug("adfurikun", "${getLogTag()}: >>>>>> sdk_version:${getMSdkVersion()}")
                } ?: run {
                    val msg = "${getLogTag()}: init is failed. placement_id is empty"
                    LogUtil.debug_e("adfurikun", msg)
                    failInit(msg)
                }
            } ?: run {
                val msg = "${getLogTag()}: init is failed. sdk_key is empty"
                LogUtil.debug_e("adfurikun", msg)
                failInit(msg)
            }
        }
    }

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
            val isPrepared = placement?.isContentReady == true && !getMIsPlaying()
            LogUtil.debug("adfurikun", "${getLogTag()}: try isPrepared: $isPrepared, isContentReady:${placement?.isContentReady}")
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
            setVideoListener(object : TJPlacementVideoListener {
                // called when Tapjoy video display starts.
                override fun onVideoStart(placement: TJPlacement)
                {
                    LogUtil.debug("adfurikun", "${getLogTag()}: Video Start: ${placement.name}")

                    notifyVideoStart()
                }

                // called when Tapjoy video playback encounters an error.
                override fun onVideoError(placement: TJPlacement, errorMessage: String)
                {
                    LogUtil.debug("adfurikun", "${getLogTag()}: Video Error: Message=$errorMessage")

                    notifyPlayError(0, errorMessage)
                }

                // called when Tapjoy video has been watched till the end.
                override fun onVideoComplete(placement: TJPlacement)
                {
                    LogUtil.debug("adfurikun", "${getLogTag()}: Video Complete: ${placement.name}")

                    notifyPlayComplete()
                }
            })

            setMIsPlaying(true)
            showContent()
        }
    }

    private fun requestContentWithRetry()
    {
        placement?.let {
            if (!getMIsLoading()) {
                super.preload()
                it.requestContent()
                LogUtil.detail("adfurikun", "${getLogTag()}: Request Content")
            } else {
                LogUtil. detail("adfurikun", "${getLogTag()}: content already loading... skip")
            }
        } ?: if (getRetryCount() * 300L < getRetryTimeOut() * 1000L) {
            setRetryCount(getRetryCount() + 1)
            AdfurikunSdk.runOnMainThread(Runnable {
                setMIsLoading(false)
                requestContentWithRetry()
            }, 300)
            LogUtil.detail("adfurikun", "${getLogTag()}: mPlacement is null. Retry")
        } else {
            LogUtil.detail("adfurikun", "${getLogTag()}: Retry Time Out")
        }
    }
    private fun createPlacement(placementId: String): TJPlacement?
    {
        val listener = object : TJPlacementListener {

            override fun onRequestSuccess(placement: TJPlacement) {
                setMIsLoading(false)
                if (placement.isContentAvailable) {
                    LogUtil.detail("adfurikun", "${getLogTag()}: onRequestSuccess: placement request success. ad available for placement. stand-by wait for requestContent...")
                } else {
                    LogUtil.detail("adfurikun", "${getLogTag()}: onRequestSuccess: placement request success. but no ad available for this placement")
                    sendLoadFail(getAdNetworkKey(), 0, null, true)
                }
            }

            override fun onRequestFailure(placement: TJPlacement, error: TJError) {
                setMIsLoading(false)
                LogUtil.detail("adfurikun", "${getLogTag()}: onRequestFailure: placement request failed. Message: ${error.message}")
                notifyLoadFail(getAdNetworkKey(), error.code, error.message, true)
            }

            override fun onContentDismiss(placement: TJPlacement) {
                LogUtil.detail("adfurikun", "${getLogTag()}: Content Dismiss: ${placement.name}")
                notifyAdClose()
                onContentDismissed()
            }

            override fun onContentShow(placement: TJPlacement)
            {
                LogUtil.detail("adfurikun", "${getLogTag()}: Content Show: ${placement.name}")
            }

            override fun onContentReady(placement: TJPlacement) {
                try {
                    setMIsLoading(false)
                    if (placement.isContentReady) {
                        LogUtil.detail("adfurikun", "${getLogTag()}: onContentReady: ad download success. isContentReady=true ${placement.name}")
                        notifyPrepareSuccess()
                    } else {
                        LogUtil.detail("adfurikun", "${getLogTag()}: onContentReady: ad download failed. isContentReady=false ${placement.name}")
                        sendLoadFail(getAdNetworkKey(), 0, null, true)
                        notifyLoadError(AdNetworkError(getAdNetworkKey()))
                    }
                }
                catch (e: Exception){}
            }

            override fun onRewardRequest(
                placement: TJPlacement,
                actionRequest: TJActionRequest,
                itemId: String,
                quantity: Int
            ) {
                LogUtil.detail("adfurikun", "${getLogTag()}: Content Reward Request: ${placement.name}")
            }

            override fun onClick(placement: TJPlacement) {
                LogUtil.detail("adfurikun", "${getLogTag()}: Content onClick: ${TJPlacement.dismissContent()}")
            }

            override fun onPurchaseRequest(
                placement: TJPlacement,
                actionRequest: TJActionRequest,
                itemId: String
            ) {
                LogUtil.detail("adfurikun", "${getLogTag()}: Content Purchase Request: ${placement.name}")
            }
        }

        return Tapjoy.getLimitedPlacement(placementId, listener)?.apply {
            setMediationName("adfully")
            setAdapterVersion("1.0.0")
        }
    }

    companion object
}
