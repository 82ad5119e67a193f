/*
 * Connects the Belvevo SDK to the AdNetworkWorker lifecycle and serves either a rewarded ad or a
 * fullscreen interstitial, chosen by isInterstitial. initWorker reads frame_id from the options.
 * preload builds the matching SDK ad object with a cached listener and starts loading. The
 * listener callbacks turn SDK events into the base class notify calls, while isPrepared asks the
 * held ad object whether it can show and play shows it. destroy drops the ad objects and
 * listeners, so the next preload rebuilds them; isInterstitial must not change between preload and
 * play, because each path reads only its own field.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.os.Bundle
import net.belvevo.listener.AdFullscreenInterstitialListener
import net.belvevo.sdk.rewardedad.BelvevoRewardedAd
import net.belvevo.sdk.rewardedad.BelvevoRewardedAdException
import net.belvevo.view.AdFullscreenInterstitial

/**
 * adNetworkKey is returned by getAdNetworkKey and attached to every load-failure report and
 * AdNetworkError built below.
 */
class AdNetworkWorker_Belvevo(private val adNetworkKey: String) : AdNetworkWorker() {

    /**
     * Stays empty until initWorker finds a frame_id, and preload does nothing while it is blank.
     */
    private var frameId = ""
    private var rewardedAd: BelvevoRewardedAd? = null
    /**
     * Listeners are built once and reused by later preloads until destroy clears them.
     */
    private var rewardedAdListener: BelvevoRewardedAd.Listener? = null
    private var interstitialAd: AdFullscreenInterstitial? = null
    private var interstitialAdListener: AdFullscreenInterstitialListener? = null

    override fun initWorker() {
        LogUtil.debug("adfurikun", logTag + ": init")

        // Missing options and a missing key both yield "", so a blank or whitespace-only frame_id
        // reports an init failure and later preloads are skipped.
        frameId = getOptions()?.getString("frame_id") ?: ""
        if (frameId.isBlank()) {
            val msg = logTag + ": init is failed. frame_id is empty"
            LogUtil.debug_e("adfurikun", msg)
            notifyInitFail(msg)
        }
    }

    override fun isPrepared(): Boolean {
        // Only the ad for the current mode is checked, so with isInterstitial true a loaded
        // rewardedAd still gives false.
        val isPrepared = if (isInterstitial) {
            interstitialAd != null && interstitialAd?.isLoaded ?: false
        } else {
            rewardedAd != null && rewardedAd?.isAvailable ?: false
        }
        LogUtil.debug("adfurikun", logTag + ": try isPrepared: $isPrepared")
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

    /**
     * A null bundle, or any exception thrown during validation, counts as invalid parameters.
     */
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
        // super.play() runs even when no activity is available, in which case nothing is shown and
        // mIsPlaying is left unchanged.
        super.play()

        val activity = AdfurikunSdk.getCurrentActivity()
        if (activity != null) {
            if (isInterstitial) {
                interstitialAd?.show()
            } else {
                rewardedAd?.show(activity)
            }
            mIsPlaying = true
        }
    }

    override fun preload() {
        // A second preload made while one is still loading is ignored instead of starting another
        // load.
        if (mIsLoading) {
            LogUtil.debug("adfurikun", logTag + ": preload - already loading... skip")
            return
        }

        if (frameId.isNotBlank()) {
            val activity = AdfurikunSdk.getCurrentActivity()
            if (activity != null) {
                if (isInterstitial) {
                    // Each preload creates a new ad object that replaces the old reference, and
                    // super.preload() runs before load() so the base class handling comes before
                    // any load callback.
                    val interstitialAd =
                        AdFullscreenInterstitial(activity, frameId, getInterstitialAdListener())
                    super.preload()
                    interstitialAd.load()
                    this.interstitialAd = interstitialAd
                } else {
                    // The getter is declared nullable but always returns a listener, so this block
                    // runs whenever the rewarded path is taken.
                    getRewardedAdListener()?.also { listener ->
                        val rewardedAd = BelvevoRewardedAd(frameId, listener)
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
        // The interstitial is dismissed before its reference is dropped, while the rewarded ad is
        // only released.
        this.interstitialAd?.dismiss()
        this.interstitialAd = null
        this.interstitialAdListener = null
    }

    /**
     * Creates the rewarded listener on first use and caches it, so every BelvevoRewardedAd built
     * by preload shares one callback object.
     */
    private fun getRewardedAdListener(): BelvevoRewardedAd.Listener? {
        if (rewardedAdListener == null) {
            rewardedAdListener = object : BelvevoRewardedAd.Listener {
                override fun onLoaded(mediationRewardedAd: BelvevoRewardedAd) {
                    LogUtil.detail("adfurikun", "${logTag}: BelvevoRewardedAd.Listener.onLoaded")
                    notifyPrepareSuccess()
                }

                override fun onOpened(mediationRewardedAd: BelvevoRewardedAd) {
                    LogUtil.detail("adfurikun", "${logTag}: BelvevoRewardedAd.Listener.onOpened")
                }

                override fun onClosed(mediationRewardedAd: BelvevoRewardedAd) {
                    LogUtil.detail("adfurikun", "${logTag}: BelvevoRewardedAd.Listener.onClosed")
                    // notifyAdClose is sent before clearPlayingState, so the close is reported
                    // while the playing state is still set.
                    notifyAdClose()
                    clearPlayingState()
                }

                override fun onClicked(mediationRewardedAd: BelvevoRewardedAd) {
                    LogUtil.detail("adfurikun", "${logTag}: BelvevoRewardedAd.Listener.onClicked")
                }

                override fun onLoadFailed(
                    mediationRewardedAd: BelvevoRewardedAd,
                    exception: BelvevoRewardedAdException
                ) {
                    LogUtil.detail(
                        "adfurikun",
                        "${logTag}: BelvevoRewardedAd.Listener.onLoadFailed code: ${exception.code}"
                    )
                    // A load failure is reported twice, first through sendLoadFail with the SDK
                    // code and then through notifyLoadFail with an error carrying the same code.
                    sendLoadFail(adNetworkKey, exception.code, isCallback = true)
                    notifyLoadFail(AdNetworkError(adNetworkKey, exception.code))
                }

                override fun onStarted(mediationRewardedAd: BelvevoRewardedAd) {
                    LogUtil.detail("adfurikun", "${logTag}: BelvevoRewardedAd.Listener.onStarted")
                    notifyStartPlaying()
                }

                override fun onShouldReward(mediationRewardedAd: BelvevoRewardedAd) {
                    LogUtil.detail("adfurikun", "${logTag}: BelvevoRewardedAd.Listener.onShouldReward")
                    // On the rewarded path, finishing playback is signalled only by the reward
                    // callback, not by onClosed.
                    notifyFinishPlaying()
                }

                override fun onPlaybackFailed(
                    mediationRewardedAd: BelvevoRewardedAd,
                    exception: BelvevoRewardedAdException
                ) {
                    LogUtil.detail(
                        "adfurikun",
                        "${logTag}: BelvevoRewardedAd.Listener.onPlaybackFailed code: ${exception.code}"
                    )
                    // Playback failure forwards the SDK code but neither closes the ad nor clears
                    // the playing state here.
                    notifyFailedPlaying(exception.code)
                }
            }
        }
        return rewardedAdListener
    }

    /**
     * Builds the interstitial listener once, and each override calls the SDK base method first and
     * then logs.
     */
    private fun getInterstitialAdListener(): AdFullscreenInterstitialListener {
        if (interstitialAdListener == null) {
            interstitialAdListener = object : AdFullscreenInterstitialListener() {

                override fun onShowAd() {
                    super.onShowAd()
                    LogUtil.detail(
                        "adfurikun",
                        "${logTag}: AdFullscreenInterstitialListener.onShowAd"
                    )
                    notifyStartPlaying()
                }

                override fun onTapAd() {
                    super.onTapAd()
                    LogUtil.detail(
                        "adfurikun",
                        "${logTag}: AdFullscreenInterstitialListener.onTapAd"
                    )
                }

                override fun onReceiveAd() {
                    super.onReceiveAd()
                    LogUtil.detail(
                        "adfurikun",
                        "${logTag}: AdFullscreenInterstitialListener.onReceiveAd"
                    )
                    notifyPrepareSuccess()
                }

                override fun onLoadFailure(exception: Exception) {
                    super.onLoadFailure(exception)
                    LogUtil.detail(
                        "adfurikun",
                        "${logTag}: AdFullscreenInterstitialListener.onLoadFailure"
                    )
                    // The interstitial failure carries no code, because the exception is not
                    // passed on to either report.
                    sendLoadFail(adNetworkKey, isCallback = true)
                    notifyLoadFail(AdNetworkError(adNetworkKey))
                }

                override fun onShowFailure(exception: Exception) {
                    super.onShowFailure(exception)
                    LogUtil.detail(
                        "adfurikun",
                        "${logTag}: AdFullscreenInterstitialListener.onShowFailure"
                    )
                    notifyFailedPlaying()
                }

                // A display-rate cancel is only logged and reaches no notify call.
                override fun onCancelDisplayRate() {
                    super.onCancelDisplayRate()
                    LogUtil.detail(
                        "adfurikun",
                        "${logTag}: AdFullscreenInterstitialListener.onCancelDisplayRate"
                    )
                }

                override fun onCloseAd() {
                    super.onCloseAd()
                    LogUtil.detail("adfurikun", "${logTag}: AdFullscreenInterstitialListener.onCloseAd")
                    // The interstitial has no reward callback, so closing reports finish, then
                    // close, then clears the playing state.
                    notifyFinishPlaying()
                    notifyAdClose()
                    clearPlayingState()
                }
            }
        }
        // The field is assigned just above whenever it was null, so the non-null assertion holds.
        return interstitialAdListener!!
    }

    companion object
}
