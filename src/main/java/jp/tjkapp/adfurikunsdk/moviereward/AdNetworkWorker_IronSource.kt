/*
 * Adapts the IronSource demand-only SDK to the AdNetworkWorker lifecycle. initWorker reads app_key
 * and instance_id from the options bundle, initializes IronSource and forwards privacy flags.
 * preload and play then choose the interstitial or rewarded-video path from isInterstitial,
 * register a lazily built listener, and load or show the ad for instanceId. IronSource callbacks
 * come back through those listeners, which drop events for other instance IDs and turn matching
 * ones into the base class notify calls. pausedActivityName links notifyActivityCreated and
 * notifyActivityDestroyed, so an IronSource.onPause issued during playback is matched by onResume
 * when that activity class is destroyed.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.os.Bundle
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyInterstitialListener
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyRewardedVideoListener
import com.ironsource.mediationsdk.logger.IronSourceError

/**
 * adNetworkKey is returned by getAdNetworkKey and goes into every load-failure report sent from
 * the listeners.
 */
open class AdNetworkWorker_IronSource internal constructor(private val adNetworkKey: String) : AdNetworkWorker() {

    companion object {
        private const val NETWORK_NAME = "IronSource"
    }

    /**
     * Set only in initWorker from the "instance_id" option and passed to every load, show and
     * readiness call; while it is null or blank, every listener callback below does nothing.
     */
    private var instanceId: String? = null
    /**
     * Class name of the activity on which IronSource.onPause was called during playback; non-null
     * means a pause still waits for its matching onResume.
     */
    private var pausedActivityName: String? = null
    private var interstitialListener: ISDemandOnlyInterstitialListener? = null
    /**
     * Built on first access and then reused, so the repeated registrations in preload and play all
     * hand IronSource the same object.
     */
    private val mInterstitialListener: ISDemandOnlyInterstitialListener
        get() {
            if (interstitialListener == null) {
                interstitialListener = object: ISDemandOnlyInterstitialListener {
                    override fun onInterstitialAdClicked(instanceId: String?) {
                        // Every callback opens with this guard: the SDK passes the instance ID
                        // with each event, and events for any other instance, or any event before
                        // instanceId is set, are ignored. A click is only logged.
                        if (!this@AdNetworkWorker_IronSource.instanceId.isNullOrBlank() && this@AdNetworkWorker_IronSource.instanceId == instanceId) {
                            LogUtil.debug("adfurikun", logTag + ": ISDemandOnlyInterstitialListener.onInterstitialAdClicked instanceId: " + instanceId)
                        }
                    }

                    override fun onInterstitialAdClosed(instanceId: String?) {
                        if (!this@AdNetworkWorker_IronSource.instanceId.isNullOrBlank() && this@AdNetworkWorker_IronSource.instanceId == instanceId) {
                            LogUtil.debug("adfurikun", logTag + ": ISDemandOnlyInterstitialListener.onInterstitialAdClosed instanceId: " + instanceId)
                            // Interstitials have no reward event, so the close is where finish is
                            // reported, followed by close and then the playing-state reset.
                            notifyFinishPlaying()
                            notifyAdClose()
                            clearPlayingState()
                        }
                    }

                    override fun onInterstitialAdLoadFailed(instanceId: String?, ironSourceError: IronSourceError?) {
                        if (!this@AdNetworkWorker_IronSource.instanceId.isNullOrBlank() && this@AdNetworkWorker_IronSource.instanceId == instanceId) {
                            LogUtil.debug("adfurikun", logTag + ": ISDemandOnlyInterstitialListener.onInterstitialAdLoadFailed instanceId: " + instanceId
                                    + ", errorCode: " + ironSourceError?.errorCode + ", errorMessage: " + ironSourceError?.errorMessage)
                            // A null error is reported as code 0 with an empty message, both to
                            // sendLoadFail and to the AdNetworkError given to notifyLoadFail.
                            sendLoadFail(getAdNetworkKey(),
                                ironSourceError?.errorCode ?: 0,
                                ironSourceError?.errorMessage ?: "",
                                true
                            )
                            notifyLoadFail(AdNetworkError(getAdNetworkKey(),
                                ironSourceError?.errorCode ?: 0,
                                ironSourceError?.errorMessage ?: ""
                            ))
                        }
                    }

                    override fun onInterstitialAdOpened(instanceId: String?) {
                        if (!this@AdNetworkWorker_IronSource.instanceId.isNullOrBlank() && this@AdNetworkWorker_IronSource.instanceId == instanceId) {
                            LogUtil.debug("adfurikun", logTag + ": ISDemandOnlyInterstitialListener.onInterstitialAdOpened instanceId: " + instanceId)
                            // Opening the ad marks the start of playback.
                            notifyStartPlaying()
                        }
                    }

                    override fun onInterstitialAdReady(instanceId: String?) {
                        if (!this@AdNetworkWorker_IronSource.instanceId.isNullOrBlank() && this@AdNetworkWorker_IronSource.instanceId == instanceId) {
                            LogUtil.debug("adfurikun", logTag + ": ISDemandOnlyInterstitialListener.onInterstitialAdReady instanceId: " + instanceId)
                            // A ready interstitial counts as a successful prepare; isPrepared
                            // later asks IronSource directly for the same instanceId.
                            notifyPrepareSuccess()
                        }
                    }

                    override fun onInterstitialAdShowFailed(instanceId: String?, ironSourceError: IronSourceError?) {
                        if (!this@AdNetworkWorker_IronSource.instanceId.isNullOrBlank() && this@AdNetworkWorker_IronSource.instanceId == instanceId) {
                            LogUtil.debug("adfurikun", logTag + ": ISDemandOnlyInterstitialListener.onInterstitialAdShowFailed instanceId: " + instanceId
                                    + ", errorCode: " + ironSourceError?.errorCode + ", errorMessage: " + ironSourceError?.errorMessage)
                            // A failed show reports the SDK error with the same defaults, code 0
                            // and an empty message when the error is null.
                            notifyFailedPlaying(ironSourceError?.errorCode ?: 0,
                                ironSourceError?.errorMessage ?: ""
                            )
                        }
                    }
                }
            }
            // The non-null assertion holds because the branch above assigns the field whenever it
            // is missing.
            return interstitialListener!!
        }

    private var rewardedVideoListener: ISDemandOnlyRewardedVideoListener? = null
    /**
     * Same lazy, build-once pattern as the interstitial listener, but for the rewarded-video
     * callbacks.
     */
    private val mRewardedVideoListener: ISDemandOnlyRewardedVideoListener
        get() {
            if (rewardedVideoListener == null) {
                rewardedVideoListener = object: ISDemandOnlyRewardedVideoListener {
                    override fun onRewardedVideoAdClicked(instanceId: String?) {
                        if (!this@AdNetworkWorker_IronSource.instanceId.isNullOrBlank() && this@AdNetworkWorker_IronSource.instanceId == instanceId) {
                            LogUtil.debug("adfurikun", logTag + ": ISDemandOnlyRewardedVideoListener.onRewardedVideoAdClicked instanceId: " + instanceId)
                        }
                    }

                    override fun onRewardedVideoAdClosed(instanceId: String?) {
                        if (!this@AdNetworkWorker_IronSource.instanceId.isNullOrBlank() && this@AdNetworkWorker_IronSource.instanceId == instanceId) {
                            LogUtil.debug("adfurikun", logTag + ": ISDemandOnlyRewardedVideoListener.onRewardedVideoAdClosed instanceId: " + instanceId)
                            // No finish is reported on close, since completion comes from
                            // onRewardedVideoAdRewarded; a viewer who closes before the reward
                            // triggers close without finish.
                            notifyAdClose()
                            clearPlayingState()
                        }
                    }

                    override fun onRewardedVideoAdLoadFailed(instanceId: String?, ironSourceError: IronSourceError?) {
                        if (!this@AdNetworkWorker_IronSource.instanceId.isNullOrBlank() && this@AdNetworkWorker_IronSource.instanceId == instanceId) {
                            LogUtil.debug("adfurikun", logTag + ": ISDemandOnlyRewardedVideoListener.onRewardedVideoAdLoadFailed instanceId: " + instanceId
                                    + ", errorCode: " + ironSourceError?.errorCode + ", errorMessage: " + ironSourceError?.errorMessage)
                            sendLoadFail(getAdNetworkKey(),
                                ironSourceError?.errorCode ?: 0,
                                ironSourceError?.errorMessage ?: "",
                                true
                            )
                            notifyLoadFail(AdNetworkError(getAdNetworkKey(),
                                ironSourceError?.errorCode ?: 0,
                                ironSourceError?.errorMessage ?: ""
                            ))
                        }
                    }

                    override fun onRewardedVideoAdLoadSuccess(instanceId: String?) {
                        if (!this@AdNetworkWorker_IronSource.instanceId.isNullOrBlank() && this@AdNetworkWorker_IronSource.instanceId == instanceId) {
                            LogUtil.debug("adfurikun", logTag + ": ISDemandOnlyRewardedVideoListener.onRewardedVideoAdLoadSuccess instanceId: " + instanceId)
                            // A loaded rewarded video counts as a successful prepare.
                            notifyPrepareSuccess()
                        }
                    }

                    override fun onRewardedVideoAdOpened(instanceId: String?) {
                        if (!this@AdNetworkWorker_IronSource.instanceId.isNullOrBlank() && this@AdNetworkWorker_IronSource.instanceId == instanceId) {
                            LogUtil.debug("adfurikun", logTag + ": ISDemandOnlyRewardedVideoListener.onRewardedVideoAdOpened instanceId: " + instanceId)
                            notifyStartPlaying()
                        }
                    }

                    override fun onRewardedVideoAdRewarded(instanceId: String?) {
                        if (!this@AdNetworkWorker_IronSource.instanceId.isNullOrBlank() && this@AdNetworkWorker_IronSource.instanceId == instanceId) {
                            LogUtil.debug("adfurikun", logTag + ": ISDemandOnlyRewardedVideoListener.onRewardedVideoAdRewarded instanceId: " + instanceId)
                            // The reward event is what marks the video as fully watched.
                            notifyFinishPlaying()
                        }
                    }

                    override fun onRewardedVideoAdShowFailed(instanceId: String?, ironSourceError: IronSourceError?) {
                        if (!this@AdNetworkWorker_IronSource.instanceId.isNullOrBlank() && this@AdNetworkWorker_IronSource.instanceId == instanceId) {
                            LogUtil.debug("adfurikun", logTag + ": ISDemandOnlyRewardedVideoListener.onRewardedVideoAdShowFailed instanceId: " + instanceId
                                    + ", errorCode: " + ironSourceError?.errorCode + ", errorMessage: " + ironSourceError?.errorMessage)
                            notifyFailedPlaying(ironSourceError?.errorCode ?: 0,
                                ironSourceError?.errorMessage ?: ""
                            )
                        }
                    }
                }
            }
            return rewardedVideoListener!!
        }

    override fun getAdNetworkName(): String {
        return NETWORK_NAME
    }

    override fun getAdNetworkKey(): String {
        return adNetworkKey
    }

    override fun initWorker() {
        LogUtil.debug("adfurikun", "$logTag: init")

        // With no current activity, init returns without calling notifyInitFail, and instanceId
        // stays null.
        val currentActivity = AdfurikunSdk.getCurrentActivity() ?: return

        // Only a missing app_key fails init here. instance_id is read without a check, so if it is
        // absent, instanceId stays null.
        val appKey = getOptions()?.getString("app_key")
        if (appKey == null) {
            val errorMessage = "$logTag: init is failed. app_key is empty"
            LogUtil.debug_e("adfurikun", errorMessage)
            notifyInitFail(errorMessage)
            return
        }

        instanceId = getOptions()?.getString("instance_id")

        // Initializes with the application context for rewarded video, interstitial and banner
        // units together.
        IronSource.initISDemandOnly(currentActivity.applicationContext, appKey, IronSource.AD_UNIT.REWARDED_VIDEO, IronSource.AD_UNIT.INTERSTITIAL, IronSource.AD_UNIT.BANNER)

        // Limit Ad Tracking設定
        AdfurikunMovieOptions.isChildDirected?.let {
            IronSource.setMetaData("is_child_directed", it.toString())
        }
        // The families flag sets the device-ID opt-out, and it also sets is_child_directed unless
        // isChildDirected is true. For example, isChildDirected=false with families=true first
        // writes "false" and then overwrites it with "true", while isChildDirected=true keeps
        // "true".
        AdfurikunMovieOptions.isGoogleFamiliesPolicy?.let {
            IronSource.setMetaData("is_deviceid_optout", it.toString())
            if (AdfurikunMovieOptions.isChildDirected != true) {
                IronSource.setMetaData("is_child_directed", it.toString())
            }
        }
        AdfurikunMovieOptions.hasUserConsent?.let {
            // Consent is forwarded only when the app has set it; null leaves IronSource's own
            // default.
            IronSource.setConsent(it)
        }

        LogUtil.debug("adfurikun", "$logTag: init success")
    }

    /**
     * Both app_key and instance_id must pass isAdNetworkParamsValid. A null bundle or any
     * exception while reading it gives false.
     */
    override fun isCheckParams(adNetworkParams: Bundle?): Boolean {
        return try {
            if (adNetworkParams == null) {
                return false
            }
            if (isAdNetworkParamsValid(adNetworkParams.getString("app_key"))
                    && isAdNetworkParamsValid(adNetworkParams.getString("instance_id"))) {
                true
            } else false
        } catch (e: Exception) {
            false
        }
    }

    override fun isPrepared(): Boolean {
        // Readiness is checked for the same ad type that preload loaded, chosen by isInterstitial.
        val isPrepared = if (isInterstitial) {
            IronSource.isISDemandOnlyInterstitialReady(instanceId)
        } else {
            IronSource.isISDemandOnlyRewardedVideoAvailable(instanceId)
        }
        LogUtil.debug("adfurikun", "$logTag: try isPrepared: $isPrepared")
        return isPrepared
    }

    /**
     * This adapter offers no test mode.
     */
    override fun isProvideTestMode(): Boolean {
        return false
    }

    // for lifecycle
    override fun notifyActivityCreated(activity: Activity?) {
        super.notifyActivityCreated(activity)

        if (activity == null) {
            return
        }

        // Runs only while an ad plays and no pause is already recorded, so a second created
        // activity does not overwrite the first recorded name.
        if (mIsPlaying) {
            // 一時停止が正常になされていない場合は、onPause処理を実施したActivityに合わせるようにする
            if (pausedActivityName.isNullOrBlank()) {
                pausedActivityName = activity.javaClass.name
                IronSource.onPause(activity)
            }
        }
    }

    override fun notifyActivityDestroyed(activity: Activity?) {
        super.notifyActivityDestroyed(activity)

        // check AdSDK closed or not
        val activityName = activity?.javaClass?.name ?: ""
        // Resumes only when the destroyed activity has the recorded class name. A null activity
        // maps to an empty name, which never matches because a blank recorded name fails the first
        // check.
        if (!pausedActivityName.isNullOrBlank() && (pausedActivityName == activityName)) {
            IronSource.onResume(activity)
            pausedActivityName = null
        }
    }

    override fun play() {
        super.play()

        // The playing flag is set before the show so the lifecycle hooks above see it, and a stale
        // pause name from an earlier playback is cleared so a new one can be recorded.
        mIsPlaying = true
        pausedActivityName = null

        // The listener is registered before the show call so callbacks from this show reach it.
        if (isInterstitial) {
            IronSource.setISDemandOnlyInterstitialListener(mInterstitialListener)
            IronSource.showISDemandOnlyInterstitial(instanceId)
        } else {
            IronSource.setISDemandOnlyRewardedVideoListener(mRewardedVideoListener)
            IronSource.showISDemandOnlyRewardedVideo(instanceId)
        }
    }

    override fun preload() {
        // A load already in progress is not restarted; this check comes before the activity lookup
        // and before super.preload().
        if (mIsLoading) {
            LogUtil.debug("adfurikun", "$logTag: preload - already loading... skip")
            return
        }

        // Without a current activity, preload returns before super.preload(), so no load is
        // started.
        val currentActivity = AdfurikunSdk.getCurrentActivity() ?: return

        super.preload()

        // The listener is set before loading so the ready or failure callback for this load is
        // received.
        if (isInterstitial) {
            IronSource.setISDemandOnlyInterstitialListener(mInterstitialListener)
            IronSource.loadISDemandOnlyInterstitial(currentActivity, instanceId)
        } else {
            IronSource.setISDemandOnlyRewardedVideoListener(mRewardedVideoListener)
            IronSource.loadISDemandOnlyRewardedVideo(currentActivity, instanceId)
        }
    }
}
