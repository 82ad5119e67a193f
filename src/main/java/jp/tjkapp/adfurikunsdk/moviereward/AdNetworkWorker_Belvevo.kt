package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.os.Bundle
import net.belvevo.listener.AdFullscreenInterstitialListener
import net.belvevo.sdk.rewardedad.BelvevoRewardedAd
import net.belvevo.sdk.rewardedad.BelvevoRewardedAdException
import net.belvevo.view.AdFullscreenInterstitial

class AdNetworkWorker_Belvevo(private val adNetworkKey: String) : AdNetworkWorker() {

    private var frameId = ""
    private var rewardedAd: net.belvevo.sdk.rewardedad.BelvevoRewardedAd? = null
    private var rewardedAdListener: BelvevoRewardedAd.Listener? = null
    private var interstitialAd: AdFullscreenInterstitial? = null
    private var interstitialAdListener: AdFullscreenInterstitialListener? = null

    override fun initWorker() {
        LogUtil.debug("adfurikun", getLogTag() + ": init")

        frameId = getOptions()?.getString("frame_id") ?: ""
        if (frameId.isBlank()) {
            val msg = getLogTag() + ": init is failed. frame_id is empty"
            LogUtil.debug_e("adfurikun", msg)
            notifyInitFail(msg)
        }
    }

    override fun isPrepared(): Boolean {
        val isPrepared = if (isInterstitial()) {
            interstitialAd != null && interstitialAd?.isLoaded ?: false
        } else {
            rewardedAd != null && rewardedAd?.isAvailable ?: false
        }
        LogUtil.debug("adfurikun", getLogTag() + ": try isPrepared: $isPrepared")
        return isPrepared
    }

    override fun getAdNetworkName(): String {
        return "Belvevo"
    }

    override fun getAdNetworkKey(): String {
        return adNetworkKey
    }

    override fun isProvideTestMode(): Boolean {
        return false
    }

    override fun isCheckParams(bundle: Bundle?): Boolean {
        if (bundle == null) {
            return false
        }
        return try {
            isAdNetworkParamsValid(bundle.getString("frame_id"))
        } catch (e: Exception) {
            false
        }
    }

    override fun play() {
        super.play()

        val activity = AdfurikunSdk.getCurrentActivity()
        if (activity != null) {
            if (isInterstitial()) {
                interstitialAd?.show()
            } else {
                rewardedAd?.show(activity)
            }
            setMIsPlaying(true)
        }
    }

    override fun preload() {
        if (getMIsLoading()) {
            LogUtil.debug("adfurikun", getLogTag() + ": preload - already loading... skip")
            return
        }

        if (frameId.isNotBlank()) {
            val activity = AdfurikunSdk.getCurrentActivity()
            if (activity != null) {
                if (isInterstitial()) {
                    val interstitialAd =
                        AdFullscreenInterstitial(activity, frameId, getInterstitialAdListener())
                    super.preload()
                    interstitialAd.load()
                    this.interstitialAd = interstitialAd
                } else {
                    getRewardedAdListener()?.also { listener ->
                        val rewardedAd = net.belvevo.sdk.rewardedad.BelvevoRewardedAd(frameId, listener)
                        super.preload()
                        rewardedAd.load(activity)
                        this.rewardedAd = rewardedAd
                    }
                }
            }
        }
    }

    override fun destroy() {
        super.destroy()

        this.rewardedAd = null
        this.rewardedAdListener = null
        this.interstitialAd?.dismiss()
        this.interstitialAd = null
        this.interstitialAdListener = null
    }

    private fun getRewardedAdListener(): BelvevoRewardedAd.Listener? {
        if (rewardedAdListener == null) {
            rewardedAdListener = object : BelvevoRewardedAd.Listener {
                override fun onLoaded(mediationRewardedAd: net.belvevo.sdk.rewardedad.BelvevoRewardedAd) {
                    LogUtil.detail("adfurikun", "${getLogTag()}: BelvevoRewardedAd.Listener.onLoaded")
                    notifyPrepareSuccess()
                }

                override fun onOpened(mediationRewardedAd: net.belvevo.sdk.rewardedad.BelvevoRewardedAd) {
                    LogUtil.detail("adfurikun", "${getLogTag()}: BelvevoRewardedAd.Listener.onOpened")
                }

                override fun onClosed(mediationRewardedAd: net.belvevo.sdk.rewardedad.BelvevoRewardedAd) {
                    LogUtil.detail("adfurikun", "${getLogTag()}: BelvevoRewardedAd.Listener.onClosed")
                    notifyAdClose()
                    afterAdClosed()
                }

                override fun onClicked(mediationRewardedAd: net.belvevo.sdk.rewardedad.BelvevoRewardedAd) {
                    LogUtil.detail("adfurikun", "${getLogTag()}: BelvevoRewardedAd.Listener.onClicked")
                }

                override fun onLoadFailed(
                    mediationRewardedAd: net.belvevo.sdk.rewardedad.BelvevoRewardedAd,
                    exception: net.belvevo.sdk.rewardedad.BelvevoRewardedAdException
                ) {
                    LogUtil.detail(
                        "adfurikun",
                        "${getLogTag()}: BelvevoRewardedAd.Listener.onLoadFailed code: ${exception.code}"
                    )
                    sendLoadFail(adNetworkKey, exception.code, isRetry = true)
                    notifyLoadFailed(AdNetworkError(adNetworkKey, exception.code))
                }

                override fun onStarted(mediationRewardedAd: net.belvevo.sdk.rewardedad.BelvevoRewardedAd) {
                    LogUtil.detail("adfurikun", "${getLogTag()}: BelvevoRewardedAd.Listener.onStarted")
                    notifyStartPlaying()
                }

                override fun onShouldReward(mediationRewardedAd: net.belvevo.sdk.rewardedad.BelvevoRewardedAd) {
                    LogUtil.detail("adfurikun", "${getLogTag()}: BelvevoRewardedAd.Listener.onShouldReward")
                    notifyFinishPlaying()
                }

                override fun onPlaybackFailed(
                    mediationRewardedAd: net.belvevo.sdk.rewardedad.BelvevoRewardedAd,
                    exception: net.belvevo.sdk.rewardedad.BelvevoRewardedAdException
                ) {
                    LogUtil.detail(
                        "adfurikun",
                        "${getLogTag()}: BelvevoRewardedAd.Listener.onPlaybackFailed code: ${exception.code}"
                    )
                    notifyFailedPlaying(exception.code)
                }
            }
        }
        return rewardedAdListener
    }

    private fun getInterstitialAdListener(): AdFullscreenInterstitialListener {
        if (interstitialAdListener == null) {
            interstitialAdListener = object : AdFullscreenInterstitialListener() {

                override fun onShowAd() {
                    super.onShowAd()
                    LogUtil.detail(
                        "adfurikun",
                        "${getLogTag()}: AdFullscreenInterstitialListener.onShowAd"
                    )
                    notifyStartPlaying()
                }

                override fun onTapAd() {
                    super.onTapAd()
                    LogUtil.detail(
                        "adfurikun",
                        "${getLogTag()}: AdFullscreenInterstitialListener.onTapAd"
                    )
                }

                override fun onReceiveAd() {
                    super.onReceiveAd()
                    LogUtil.detail(
                        "adfurikun",
                        "${getLogTag()}: AdFullscreenInterstitialListener.onReceiveAd"
                    )
                    notifyPrepareSuccess()
                }

                override fun onLoadFailure(exception: Exception) {
                    super.onLoadFailure(exception)
                    LogUtil.detail(
                        "adfurikun",
                        "${getLogTag()}: AdFullscreenInterstitialListener.onLoadFailure"
                    )
                    sendLoadFail(adNetworkKey, isRetry = true)
                    notifyLoadFailed(AdNetworkError(adNetworkKey))
                }

                override fun onShowFailure(exception: Exception) {
                    super.onShowFailure(exception)
                    LogUtil.detail(
                        "adfurikun",
                        "${getLogTag()}: AdFullscreenInterstitialListener.onShowFailure"
                    )
                    notifyFailedPlaying()
                }

                override fun onCancelDisplayRate() {
                    super.onCancelDisplayRate()
                    LogUtil.detail(
                        "adfurikun",
                        "${getLogTag()}: AdFullscreenInterstitialListener.onCancelDisplayRate"
                    )
                }

                override fun onCloseAd() {
                    super.onCloseAd()
                    LogUtil.detail("adfurikun", "${getLogTag()}: AdFullscreenInterstitialListener.onCloseAd")
                    notifyFinishPlaying()
                    notifyAdClose()
                    afterAdClosed()
                }
            }
        }
        return interstitialAdListener!!
    }

    companion object
}
