/*
 * Wraps the AmoAd interstitial video SDK as an ad network worker. initWorker reads sid and tag
 * from the options, enables AmoAd logging in test mode, and creates one shared video object whose
 * listener is wired to the worker's notify calls. preload posts the load to the main-thread
 * handler, which loads only if the video is not already loaded; onLoad then reports prepare
 * success or load failure. play shows the loaded video using the app context, and onShown,
 * onComplete, onFailed and onDismissed report start, finish, failure and close. destroy dismisses
 * the video and drops it, and only initWorker creates a new one.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Context
import android.os.Bundle
import com.amoad.AMoAdInterstitialVideo
import com.amoad.AMoAdLogger
import com.amoad.AdResult

open class AdNetworkWorker_AmoAd constructor(private val adNetworkKey: String): AdNetworkWorker() {
    private var interstitialVideo : AMoAdInterstitialVideo? = null

    private var sid: String? = null
    override fun getAdNetworkKey(): String {
        return adNetworkKey
    }

    override fun getAdNetworkName(): String {
        return "AmoAd"
    }

    override fun initWorker() {
        LogUtil.debug("adfurikun", "$logTag: init")

        AdfurikunSdk.getAppContext()?.let {
            var tag: String? = getOptions()?.getString("tag")

            // The literal string "null" coming from the options is treated as no tag.
            if (tag == "null") {
                tag = null
            }
            sid = getOptions()?.getString("sid")

            // Only sid is required; tag may remain null.
            if (sid.isNullOrBlank()) {
                val errMsg = "$logTag: init is failed. sid is empty"
                LogUtil.debug("adfurikun", errMsg)
                notifyInitFail(errMsg)
                return
            }

            AMoAdLogger.getInstance().setEnabled(AdfurikunSdk.isAdNetworkTestMode())

            createVideo(it, sid, tag)

            mSdkVersion = "5.2.22"
            LogUtil.debug("adfurikun", "$logTag: >>>>>> sdk_version:$mSdkVersion")
        }
    }

    override fun isProvideTestMode(): Boolean {
        return false
    }

    override fun isCheckParams(adNetworkParams: Bundle?): Boolean {
        try {
            adNetworkParams?.run {
                // The result depends solely on sid, since tag is optional.
                return isAdNetworkParamsValid(getString("sid"))
            }
        } catch (ignored: Exception) {
            return false
        }
        return false
    }

    override fun isPrepared(): Boolean {
        // The check isLoaded == true makes a null video count as not prepared.
        val isPrepared = interstitialVideo?.isLoaded == true
                && !mIsPlaying
        LogUtil.debug("adfurikun", "$logTag: try isPrepared: $isPrepared")

        return isPrepared
    }

    override fun play() {
        super.play()

        // Without an app context, play neither marks the worker as playing nor shows the video.
        AdfurikunSdk.getAppContext()?.let {
            mIsPlaying = true
            interstitialVideo?.show(it)
        }
    }

    override fun preload() {
        if (mIsLoading) {
            LogUtil.detail("adfurikun", "$logTag : preload() already loading. skip")
        } else {
            // The load is posted to the main thread, so super.preload and load run later on that
            // thread rather than on the caller's.
            AdfurikunSdk.getMainThreadHandler()?.post {
                preloadOnMainThread()
            }
        }
    }

    private fun preloadOnMainThread() {
        AdfurikunSdk.getAppContext()?.let { context ->
            interstitialVideo?.let {
                // A video that is already loaded is not reloaded, and success is not reported a
                // second time.
                if (!it.isLoaded) {
                    super.preload()
                    it.load(context)
                }
            }
        }
    }

    override fun destroy() {
        super.destroy()

        AdfurikunSdk.getAppContext()?.let {
            // The video is dismissed and cleared only when an app context is available.
            interstitialVideo?.dismiss(it)
            interstitialVideo = null
        }
    }

    private fun createVideo(context: Context, sId: String?, tag: String?) {
        // sharedInstance may return null, which leaves interstitialVideo null, so preload, play
        // and isPrepared all do nothing.
        interstitialVideo = AMoAdInterstitialVideo.sharedInstance(context, sId, tag)?.apply {
            // The video can be cancelled unless isCancelDisabled returns true.
            setCancellable(!isCancelDisabled())
            setListener(object : AMoAdInterstitialVideo.Listener {
                override fun onStart(ad: AMoAdInterstitialVideo) {
                    LogUtil.detail("adfurikun", "$logTag AMoAdInterstitialVideo.Listener() onStart")
                }

                override fun onComplete(ad: AMoAdInterstitialVideo) {
                    LogUtil.detail("adfurikun", "$logTag AMoAdInterstitialVideo.Listener() onComplete")
                    // Finish is reported once per playback, guarded by the play-notified flag,
                    // which is set only after the notification is sent.
                    if (!isPlayNotified()) {
                        notifyFinishPlaying()
                        setPlayNotified(true)
                    }
                }

                override fun onClick(ad: AMoAdInterstitialVideo) {
                    LogUtil.detail("adfurikun", "$logTag AMoAdInterstitialVideo.Listener() onClick")
                }

                override fun onFailed(ad: AMoAdInterstitialVideo) {
                    LogUtil.detail("adfurikun", "$logTag AMoAdInterstitialVideo.Listener() onFailed")
                    // A failure counts as a playback failure only while playing; load failures
                    // arrive through onLoad instead.
                    if (mIsPlaying) {
                        notifyFailedPlaying()
                        clearPlayingState()
                    }
                }

                override fun onShown(ad: AMoAdInterstitialVideo) {
                    LogUtil.detail("adfurikun", "$logTag AMoAdInterstitialVideo.Listener() onShown")
                    // Start is reported on every onShown call, without the play-notified guard
                    // that onComplete uses.
                    notifyStartPlaying()
                }

                override fun onDismissed(ad: AMoAdInterstitialVideo) {
                    LogUtil.detail("adfurikun", "$logTag AMoAdInterstitialVideo.Listener() onDismissed")
                    notifyAdClose()
                    clearPlayingState()
                }

                override fun onLoad(ad: AMoAdInterstitialVideo, result: AdResult) {
                    LogUtil.debug("adfurikun", "$logTag: AMoAdInterstitialVideo.Listener().onLoad : ${result.name}")
                    // Success reports prepare success; Failure and Empty report the load failure
                    // twice, both times carrying the result name; any other result is ignored.
                    when (result) {
                        AdResult.Success -> notifyPrepareSuccess()
                        AdResult.Failure, AdResult.Empty -> {
                            sendLoadFail(adNetworkKey, errorMessage = "onLoad : ${result.name}", isCallback = true)
                            notifyLoadFail(AdNetworkError(adNetworkKey, errorMessage = "onLoad : ${result.name}"))
                        }
                        else -> {}
                    }
                }
            })
        }
    }

    companion object
}
