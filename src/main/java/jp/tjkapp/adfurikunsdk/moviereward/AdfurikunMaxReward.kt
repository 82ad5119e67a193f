/*
 * Adapts AdfurikunMovieReward to AppLovin MAX's rewarded adapter. MAX calls initialize,
 * loadRewardedAd and showRewardedAd, and the adapter forwards load and play to a single movie
 * reward object created on the first valid load. That object's events come back through
 * adfurikunListener and become calls on whichever MaxRewardedAdapterListener load or show stored
 * last. The finished flag links the playback-complete event to the close, where the reward is
 * paid. onDestroy detaches and drops both the movie reward and the MAX listener.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import com.applovin.mediation.adapter.MaxAdapter
import com.applovin.mediation.adapter.MaxAdapterError
import com.applovin.mediation.adapter.MaxRewardedAdapter
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters
import com.applovin.mediation.adapters.MediationAdapterBase
import com.applovin.sdk.AppLovinSdk

@Suppress("unused")
class AdfurikunMaxReward(sdk: AppLovinSdk): MediationAdapterBase(sdk), MaxRewardedAdapter {
    private var movieReward: AdfurikunMovieReward? = null
    /**
     * Taken from MAX's third-party placement ID and overwritten on each load.
     */
    private var appId: String? = null
    private var rewardListener: MaxRewardedAdapterListener? = null
    /**
     * True from onFinishedPlaying until the next onAdClose.
     */
    private var finished = false

    override fun getSdkVersion(): String {
        return AdfurikunSdk.getVersion()
    }

    override fun getAdapterVersion(): String {
        return "1.0.0"
    }

    override fun initialize(
        initializationParameters: MaxAdapterInitializationParameters?,
        activity: Activity?,
        onCompletionListener: MaxAdapter.OnCompletionListener?
    ) {
        LogUtil.debug("adfurikun", "AdfurikunMaxReward: initialize")
        // Success is reported right after initLocal, with no wait for a result.
        AdfurikunSdk.initLocal(activity)
        onCompletionListener?.onCompletion(MaxAdapter.InitializationStatus.INITIALIZED_SUCCESS, null)
    }

    override fun loadRewardedAd(
        parameters: MaxAdapterResponseParameters?,
        activity: Activity?,
        listener: MaxRewardedAdapterListener?
    ) {
        appId = parameters?.thirdPartyAdPlacementId
        // The latest listener gets the callbacks.
        rewardListener = listener
        if (appId.isNullOrBlank()) {
            LogUtil.debug("adfurikun", "AdfurikunMaxReward: loadRewardedAd appId is invalid")
            listener?.onRewardedAdLoadFailed(MaxAdapterError.BAD_REQUEST)
            return
        } else {
            LogUtil.debug("adfurikun", "AdfurikunMaxReward: loadRewardedAd appId=$appId")
            // The first valid load fixes the app ID and activity. Later loads reuse this object
            // even if the placement ID differs.
            movieReward = movieReward ?: AdfurikunMovieReward(appId, activity).apply {
                setAdfurikunMovieRewardListener(adfurikunListener)
            }
            movieReward?.load()
        }
    }

    override fun onDestroy() {
        movieReward?.removeAdfurikunMovieRewardListener()
        movieReward = null
        rewardListener = null
    }

    override fun showRewardedAd(
        parameters: MaxAdapterResponseParameters?,
        activity: Activity?,
        listener: MaxRewardedAdapterListener?
    ) {
        LogUtil.debug("adfurikun", "AdfurikunMaxReward: showRewardedAd")
        // Replaces the load listener, so playback and close callbacks go to the show listener.
        rewardListener = listener
        // If no movie reward exists (no valid load yet, or after onDestroy), nothing is played and
        // the listener is not called.
        movieReward?.let {
            if (it.isPrepared()) {
                // Non-empty local extra parameters are passed to play; otherwise the plain play()
                // is used.
                if (parameters?.localExtraParameters?.isNotEmpty() == true) {
                    it.play(parameters.localExtraParameters)
                } else {
                    it.play()
                }
            } else {
                // An unprepared ad is reported through the load-failed callback with AD_NOT_READY.
                listener?.onRewardedAdLoadFailed(MaxAdapterError.AD_NOT_READY)
            }
        }
    }

    private val adfurikunListener = object : AdfurikunMovieRewardListener() {
        override fun onPrepareSuccess(isManualMode: Boolean) {
            LogUtil.debug("adfurikun", "AdfurikunMaxReward: AdfurikunListener.onPrepareSuccess")
            rewardListener?.onRewardedAdLoaded()
        }
        override fun onPrepareFailure(error: AdfurikunMovieError?) {
            LogUtil.debug("adfurikun", "AdfurikunMaxReward: AdfurikunListener.onPrepareFailure")
            rewardListener?.onRewardedAdLoadFailed(MaxAdapterError.INTERNAL_ERROR)
        }
        // A start of playback maps to both video-started and displayed on the MAX side.
        override fun onStartPlaying(data: MovieRewardData) {
            LogUtil.debug("adfurikun", "AdfurikunMaxReward: AdfurikunListener.onStartPlaying appId=${data.adfurikunAppId}")
            rewardListener?.apply {
                onRewardedAdVideoStarted()
                onRewardedAdDisplayed()
            }
        }
        override fun onFinishedPlaying(data: MovieRewardData) {
            LogUtil.debug("adfurikun", "AdfurikunMaxReward: AdfurikunListener.onFinishedPlaying appId=${data.adfurikunAppId}")
            finished = true
            rewardListener?.onRewardedAdVideoCompleted()
        }
        override fun onFailedPlaying(data: MovieRewardData, error: AdfurikunMovieError?) {
            LogUtil.debug("adfurikun", "AdfurikunMaxReward: AdfurikunListener.onFailedPlaying appId=${data.adfurikunAppId}")
            // A playback failure maps to display-failed with INTERNAL_ERROR and leaves finished
            // unchanged.
            rewardListener?.onRewardedAdDisplayFailed(MaxAdapterError.INTERNAL_ERROR)
        }
        override fun onAdClose(data: MovieRewardData) {
            LogUtil.debug("adfurikun", "AdfurikunMaxReward: AdfurikunListener.onAdClose appId=${data.adfurikunAppId}")
            rewardListener?.apply {
                // The reward is granted on close, only after onFinishedPlaying.
                if (finished) onUserRewarded(getReward())
                onRewardedAdHidden()
            }
            // Reset after every close, even with no listener, so the next show starts without a
            // reward.
            finished = false
        }
    }
}
