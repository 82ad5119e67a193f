/*
 * Adapts the Nend video ad SDK to the AdNetworkWorker base class. initWorker builds an
 * interstitial or rewarded Nend video from the api_key and adspot_id options, preload loads it,
 * and play shows it on the current activity. The inner NendAdListener turns SDK callbacks into the
 * base class notify calls and records the loaded video's type. That type decides when the finish
 * is reported: rewarded ads on onRewarded, normal interstitials on playback completion, and
 * playable interstitials on close. initWorker must run first, because preload and play do nothing
 * while video is null.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import net.nend.android.NendAdInterstitialVideo
import net.nend.android.NendAdRewardItem
import net.nend.android.NendAdRewardedActionListener
import net.nend.android.NendAdRewardedVideo
import net.nend.android.NendAdVideo
import net.nend.android.NendAdVideoActionListener
import net.nend.android.NendAdVideoPlayingStateListener
import net.nend.android.NendAdVideoType

class AdNetworkWorker_Nend(private val mAdNetworkKey: String) : AdNetworkWorker() {
    
    private var video: NendAdVideo? = null
    /**
     * Set in onLoaded and null until the first load, so neither the NORMAL nor the PLAYABLE branch
     * fires before then.
     */
    private var videoType: NendAdVideoType? = null
    private var playingStateListener: NendAdVideoPlayingStateListener? = null

    /**
     * Builds the listener on first use and reuses it afterwards. Its onCompleted reports the
     * finish only for interstitials, because rewarded ads report it in onRewarded.
     */
    private fun getPlayingStateListener(): NendAdVideoPlayingStateListener {
        if (playingStateListener == null) {
            playingStateListener = object : NendAdVideoPlayingStateListener {
                override fun onStarted(nendAdVideo: NendAdVideo) {
                    LogUtil.detail("adfurikun", logTag + ": NendAdVideoPlayingStateListener onStarted")
                }

                override fun onStopped(nendAdVideo: NendAdVideo) {
                    LogUtil.detail("adfurikun", logTag + ": NendAdVideoPlayingStateListener onStopped")
                }

                override fun onCompleted(nendAdVideo: NendAdVideo) {
                    LogUtil.detail("adfurikun", logTag + ": NendAdVideoPlayingStateListener onCompleted")
                    if (isInterstitial) {
                        notifyFinishPlaying()
                    }
                }
            }
        }
        return playingStateListener!!
    }

    override fun destroy() {
        super.destroy()

        // After the release, video is null, so preload and play do nothing until initWorker builds
        // a new ad.
        video?.releaseAd()
        video = null
    }

    override fun getAdNetworkKey(): String {
        return mAdNetworkKey
    }

    override fun isCheckParams(options: Bundle?): Boolean {
        var ret = false
        if (options != null) {
            try {
                // API KEY
                val apiKey = options.getString("api_key")
                val result = isAdNetworkParamsValid(apiKey)
                if (result) {
                    // adspot_id must parse as an Int: "123" passes, while "abc" or a missing value
                    // fails. initWorker depends on this when it calls toInt, and any exception
                    // leaves ret false.
                    ret = options.getString("adspot_id")?.toIntOrNull() != null
                }
            } catch (e: Exception) {
            }
        }
        return ret
    }

    override fun initWorker() {
        LogUtil.debug("adfurikun", logTag + ": init")
        // Without an app context no ad is created and no init failure is reported.
        AdfurikunSdk.getAppContext()?.let { context ->
            val apiKey = getOptions()?.getString("api_key")
            val adSpotId = getOptions()?.getString("adspot_id")
            // Only blank values are caught here. A non-numeric adspot_id would make toInt below
            // throw, which isCheckParams is there to rule out.
            if (apiKey.isNullOrBlank() || adSpotId.isNullOrBlank()) {
                val errMsg = logTag + ": init is failed. api_key or spot_id is empty"
                LogUtil.debug("adfurikun", errMsg)
                notifyInitFail(errMsg)
                return
            }

            // isInterstitial picks the ad class, and each new ad gets its own NendAdListener.
            if (isInterstitial) {
                video = NendAdInterstitialVideo(context, adSpotId.toInt(), apiKey)
                    .apply { setActionListener(NendAdListener()) }
            } else {
                video = NendAdRewardedVideo(context, adSpotId.toInt(), apiKey)
                    .apply { setActionListener(NendAdListener()) }
            }
            video?.setMediationName("adfurikun")
        }
    }

    override fun isPrepared(): Boolean {
        val prepared = video?.run {
            // An ad that is showing is not reported as prepared, even though it is still loaded.
            isLoaded && !mIsPlaying
        } ?: false
        LogUtil.debug("adfurikun", logTag + ": try isPrepared: " + prepared)
        return prepared
    }

    override fun preload() {
        // The mIsLoading guard stops duplicate loads, and super.preload runs only when a load
        // actually starts.
        if (mIsLoading) {
            LogUtil.detail("adfurikun", logTag + " : preload() already loading. skip")
            return
        }

        video?.let {
            if (!it.isLoaded) {
                super.preload()
                it.loadAd()
            }
        }
    }

    override fun play() {
        super.play()

        AdfurikunSdk.getCurrentActivity()?.let { activity ->
            video?.let { video ->
                if (AdfurikunMovieOptions.soundStatus == AdfurikunSdk.Sound.ENABLE) {
                    if (video is NendAdInterstitialVideo) {
                        video.setMuteStartPlaying(false)
                    }
                } else if (AdfurikunMovieOptions.soundStatus == AdfurikunSdk.Sound.DISABLE) {
                    if (video is NendAdInterstitialVideo) {
                        video.setMuteStartPlaying(true)
                    }
                }

                // The playing-state listener is attached only for NORMAL videos, while PLAYABLE
                // interstitials report their finish in onClosed.
                if (NendAdVideoType.NORMAL == videoType) {
                    video.playingState().setPlayingStateListener(getPlayingStateListener())
                }

                // Set before showAd so that isPrepared returns false during the show;
                // clearPlayingState resets it on close or play failure.
                mIsPlaying = true
                video.showAd(activity)
            }
        }
    }

    override fun getAdNetworkName(): String {
        return "Nend"
    }

    override fun isProvideTestMode(): Boolean {
        return false
    }

    private inner class NendAdListener: NendAdVideoActionListener, NendAdRewardedActionListener {
        override fun onLoaded(ad: NendAdVideo) {
            LogUtil.detail("adfurikun", logTag + ": NendAdVideoListener onLoaded")
            // If reading the type throws, videoType keeps its previous value and the load still
            // counts as a success.
            try {
                videoType = ad.type
            } catch (e: Exception) {}
            notifyPrepareSuccess()
        }

        override fun onFailedToLoad(ad: NendAdVideo, errorCode: Int) {
            LogUtil.detail("adfurikun", logTag + ": NendAdVideoListener onFailedToLoad")
            // The error code is both sent and passed to the base class as an AdNetworkError.
            sendLoadFail(mAdNetworkKey, errorCode, isCallback = true)
            notifyLoadFail(AdNetworkError(mAdNetworkKey, errorCode))
        }

        override fun onShown(ad: NendAdVideo) {
            LogUtil.detail("adfurikun", logTag + ": NendAdVideoListener onShown")
            notifyStartPlaying()
        }

        override fun onFailedToPlay(ad: NendAdVideo) {
            LogUtil.detail("adfurikun", logTag + ": NendAdVideoListener onFailedToPlay")
            notifyFailedPlaying()
            clearPlayingState()
        }

        override fun onAdClicked(ad: NendAdVideo) {
            LogUtil.detail("adfurikun", logTag + ": NendAdVideoListener onAdClicked")
        }

        override fun onInformationClicked(ad: NendAdVideo) {
            LogUtil.detail("adfurikun", logTag + ": NendAdVideoListener InformationClicked")
        }

        override fun onClosed(ad: NendAdVideo) {
            LogUtil.detail("adfurikun", logTag + ": NendAdVideoListener onClosed")
            if (isInterstitial) {
                // Playable interstitials have no playing-state listener, so closing the ad is
                // their finish.
                if (NendAdVideoType.PLAYABLE == videoType) {
                    notifyFinishPlaying()
                }
            }
            notifyAdClose()
            clearPlayingState()
        }

        override fun onRewarded(
            ad: NendAdVideo,
            nendAdRewardItem: NendAdRewardItem
        ) {
            LogUtil.detail("adfurikun", logTag + ": NendAdRewardedListener onRewarded")
            // For rewarded ads the reward callback is the only place that reports the finish.
            notifyFinishPlaying()
        }
    }

    companion object

}
