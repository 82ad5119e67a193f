/*
 * Adapts the Vungle SDK to the AdNetworkWorker lifecycle so that initWorker, preload, isPrepared
 * and play drive Vungle's init, load and play calls. initWorker reads application_id and
 * placement_reference_id from the options Bundle, applies the child-directed and consent settings,
 * builds the shared AdConfig, and starts Vungle.init once per process. preload then polls until
 * the SDK reports it is initialized, and loads the single placement held by this worker. Every
 * Vungle callback carries a placement id and is acted on only when it matches this worker's own
 * non-blank id, so events for other placements are ignored.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Context
import android.os.Bundle
import com.vungle.warren.AdConfig
import com.vungle.warren.InitCallback
import com.vungle.warren.LoadAdCallback
import com.vungle.warren.PlayAdCallback
import com.vungle.warren.Vungle
import com.vungle.warren.error.VungleException

/**
 * One worker instance serves one Vungle placement, and adNetworkKey is returned unchanged by
 * getAdNetworkKey for error reports and state files.
 */
internal open class AdNetworkWorker_Vungle(private val adNetworkKey: String) : AdNetworkWorker() {

    /**
     * Set only by initWorker, and null or blank until then. Load, play and callback handling are
     * all keyed on this value.
     */
    private var placementReferenceId: String? = null

    /**
     * Built in initWorker and reused by every load and play call; play changes its muted flag in
     * place before each playback.
     */
    private var adConfig: AdConfig? = null

    /**
     * Has three outcomes: skip while a load is in progress, load when Vungle is initialized, or
     * schedule another attempt on the main thread. No load is issued while placementReferenceId is
     * null.
     */
    private fun loadAdWithRetry() {
        when {
            mIsLoading -> LogUtil.detail(TAG, logTag + " : preload() already loading. skip")
            Vungle.isInitialized() -> {
                placementReferenceId?.let { placementId ->
                    super.preload()
                    Vungle.loadAd(placementId, adConfig, object : LoadAdCallback {
                        override fun onAdLoad(placementReferenceId: String?) {
                            LogUtil.debug(TAG, logTag + ": LoadAdCallback.onAdLoad placementReferenceId:" + placementReferenceId)
                            // Yields false when this worker has no usable id, so a callback cannot
                            // be accepted for a null or blank placement.
                            val isSame = this@AdNetworkWorker_Vungle.placementReferenceId.let {
                                if (it.isNullOrBlank()) {
                                    false
                                } else {
                                    it == placementReferenceId
                                }
                            }

                            if (isSame) {
                                notifyPrepareSuccess()
                            }
                        }

                        override fun onError(placementReferenceId: String?, throwable: VungleException?) {
                            LogUtil.debug_e(TAG, logTag + ": LoadAdCallback.onError placementReferenceId:" + placementReferenceId)
                            LogUtil.debug_e(TAG, throwable.toString())

                            val isSame = this@AdNetworkWorker_Vungle.placementReferenceId.let {
                                if (it.isNullOrBlank()) {
                                    false
                                } else {
                                    it == placementReferenceId
                                }
                            }

                            if (isSame) {
                                // A missing throwable is reported as code 0 with a null message.
                                // The same code and message go to both the listener notification
                                // and sendLoadFail.
                                notifyLoadFail(AdNetworkError(this@AdNetworkWorker_Vungle.getAdNetworkKey(), throwable?.exceptionCode ?: 0,
                                        throwable?.localizedMessage))
                                sendLoadFail(this@AdNetworkWorker_Vungle.getAdNetworkKey(), throwable?.exceptionCode ?: 0, throwable?.localizedMessage, true)
                            }
                        }
                    })
                }
            }
            else -> {
                // Retries every 3 seconds until the timeout (in seconds) is reached
                if (getRetryCount() * 3000L < adnwTimeout * 1000L) {
                    // Example with adnwTimeout 10: the counts 0, 1, 2 and 3 give 0, 3000, 6000 and
                    // 9000 ms, all under 10000, so four retries are scheduled. At count 4, 12000
                    // ms is not under 10000 and the retries stop.
                    setRetryCount(getRetryCount() + 1)
                    AdfurikunSdk.runOnMainThread(Runnable {
                        // Clears the flag before re-entering, because a true mIsLoading would make
                        // the first branch of loadAdWithRetry skip the retry.
                        mIsLoading = false
                        loadAdWithRetry()
                    }, 3000L)
                    LogUtil.detail(TAG, "${logTag}: !isInitialized() Retry")
                } else {
                    LogUtil.detail(TAG, "${logTag}: Retry Time Out")
                }
            }
        }
    }

    /**
     * Fails through notifyInitFail when there is no application_id or no placement id. Vungle.init
     * itself runs only if the SDK is not yet initialized, while the placement id and adConfig are
     * set on every call.
     */
    override fun initWorker() {
        LogUtil.debug(TAG, logTag + " : Vungle init")

        // With no app context, nothing happens and no failure is notified.
        AdfurikunSdk.getAppContext()?.let { context ->
            getOptions()?.let { bundle ->
                bundle.getString("application_id")?.let { applicationId ->

                    getOptions()?.let {
                        // A missing key gives null here, which the blank check below turns into an
                        // init failure.
                        placementReferenceId = it.getString("placement_reference_id")
                    } ?: kotlin.run {
                        placementReferenceId = null
                    }

                    if (placementReferenceId.isNullOrBlank()) {
                        val msg = "${logTag}: init is failed. placement_id is empty"
                        LogUtil.debug(TAG, msg)
                        notifyInitFail(msg)
                    } else {
                        // Catching NoSuchMethodError lets initialization continue when the linked
                        // Vungle SDK lacks these privacy methods.
                        try {
                            /** Setting child_directed*/
                            /** nullが設定されればCOPPA非対応とする*/
                            AdfurikunMovieOptions.isChildDirected.let { isChildDirected ->
                                AdfurikunMovieOptions.isGoogleFamiliesPolicy?.also { isGoogleFamiliesPolicy ->
                                    Vungle.updateUserCoppaStatus(if (isChildDirected == true) true else isGoogleFamiliesPolicy)
                                } ?: kotlin.run { isChildDirected?.let { Vungle.updateUserCoppaStatus(it) } }
                            }
                            /** Setting user_consent*/
                            AdfurikunMovieOptions.hasUserConsent?.also {
                                // Consent is sent only when hasUserConsent is non-null: true maps
                                // to OPTED_IN and false maps to OPTED_OUT.
                                Vungle.updateConsentStatus(if (it) Vungle.Consent.OPTED_IN else Vungle.Consent.OPTED_OUT, "3.19.0")
                            }
                        } catch (_: NoSuchMethodError) {
                        }

                        // Every worker builds its adConfig, also when the SDK is already initialized
                        // and init is skipped: the back button is not enabled at once and ads play in
                        // immersive mode.
                        adConfig = AdConfig()
                        adConfig?.setBackButtonImmediatelyEnabled(false)
                        adConfig?.setImmersiveMode(true)
                        if (!Vungle.isInitialized()) {
                            // The persisted state is set to INITIALIZING before the call and reset
                            // to NOTHING by each of the three InitCallback outcomes, whether it
                            // succeeded or not.
                            FileUtil.saveAdnwState(mAppId, getAdNetworkKey(), FileUtil.AdnwState.INITIALIZING)

                            Vungle.init(applicationId, context, object : InitCallback {
                                override fun onAutoCacheAdAvailable(placementId: String?) {
                                    FileUtil.saveAdnwState(mAppId, getAdNetworkKey(), FileUtil.AdnwState.NOTHING)
                                    LogUtil.debug(TAG, logTag + ": InitCallback.onAutoCacheAdAvailable")
                                }

                                override fun onError(throwable: VungleException?) {
                                    FileUtil.saveAdnwState(mAppId, getAdNetworkKey(), FileUtil.AdnwState.NOTHING)
                                    LogUtil.debug_e(TAG, logTag + ": InitCallback.onError, reason: " + throwable?.localizedMessage)
                                }

                                override fun onSuccess() {
                                    FileUtil.saveAdnwState(mAppId, getAdNetworkKey(), FileUtil.AdnwState.NOTHING)
                                    LogUtil.debug(TAG, logTag + ": InitCallback.onSuccess")
                                }
                            })
                        }
                    }
                } ?: kotlin.run {
                    val msg = "${logTag}: init is failed. application_id is empty"
                    LogUtil.debug(TAG, msg)
                    notifyInitFail(msg)
                }
            } ?: kotlin.run {
                val msg = "${logTag}: init is failed. application_id is empty"
                LogUtil.debug(TAG, msg)
                notifyInitFail(msg)
            }
        }
    }

    /**
     * Returns true only when both application_id and placement_reference_id pass
     * isAdNetworkParamsValid. Null options or any exception give false.
     */
    override fun isCheckParams(options: Bundle?): Boolean {
        var ret = false
        try {
            ret = options?.let { opts ->
                isAdNetworkParamsValid(opts.getString("application_id"))
                        && isAdNetworkParamsValid(opts.getString("placement_reference_id"))
            } == true
        } catch (ignored: Exception) {
        }
        return ret
    }


    override fun getAdNetworkName(): String {
        return "Vungle"
    }

    override fun getAdNetworkKey(): String {
        return adNetworkKey
    }

    /**
     * Reports that this network offers no test mode.
     */
    override fun isProvideTestMode(): Boolean {
        return false
    }

    /**
     * True only when a placement id exists, the SDK is initialized and Vungle says that placement
     * can play. Each result is logged.
     */
    override fun isPrepared(): Boolean {
        return (placementReferenceId?.let { placement ->
            Vungle.isInitialized() && Vungle.canPlayAd(placement)
        } == true)
                .also { LogUtil.debug(TAG, logTag + ": try isPrepared: " + it) }
    }

    /**
     * Does nothing beyond super.play() when no placement id is set.
     */
    override fun play() {
        super.play()
        placementReferenceId?.let {
            /** Setting sound enabled status*/
            if (AdfurikunMovieOptions.soundStatus == AdfurikunSdk.Sound.ENABLE) {
                adConfig?.setMuted(false)
            } else if (AdfurikunMovieOptions.soundStatus == AdfurikunSdk.Sound.DISABLE) {
                adConfig?.setMuted(true)
            }
            // Marked before playAd, so the flag is already true when Vungle delivers its first
            // callback.
            mIsPlaying = true
            Vungle.playAd(it, adConfig, object : PlayAdCallback {
                override fun creativeId(creativeId: String?) {
                    LogUtil.debug(TAG, logTag + ": PlayAdCallback.creativeId, creativeId:" + creativeId)
                }

                override fun onAdClick(id: String?) {
                    LogUtil.debug(TAG, logTag + ": PlayAdCallback.onAdClick")
                }

                // Only logs. The single-argument onAdEnd below does the matching and
                // notifications.
                override fun onAdEnd(placementReferenceId: String?, completed: Boolean, isCTAClicked: Boolean) {
                    LogUtil.debug(TAG, logTag + ": PlayAdCallback.onAdEnd, completed:" + completed + ", isCTAClicked:" + isCTAClicked)
                }

                // This variant drives closing, while the three-argument onAdEnd only logs. Finish
                // is notified first, if allowed, then close, then clearPlayingState.
                override fun onAdEnd(placementReferenceId: String?) {
                    LogUtil.debug(TAG, logTag + ": PlayAdCallback.onAdEnd")

                    val isSame = this@AdNetworkWorker_Vungle.placementReferenceId.let {
                        if (it.isNullOrBlank()) {
                            false
                        } else {
                            it == placementReferenceId
                        }
                    }

                    if (isSame) {
                        if (shouldNotifyFinish()) {
                            notifyFinishPlaying()
                        }
                        notifyAdClose()
                        clearPlayingState()
                    }
                }

                override fun onAdLeftApplication(id: String?) {
                    LogUtil.debug(TAG, logTag + ": PlayAdCallback.onAdLeftApplication")
                }

                // Notifies finish as soon as a matching reward arrives, while onAdEnd decides
                // separately whether to notify it again through shouldNotifyFinish.
                override fun onAdRewarded(placementReferenceId: String?) {
                    LogUtil.debug(TAG, logTag + ": PlayAdCallback.onAdRewarded")

                    val isSame = this@AdNetworkWorker_Vungle.placementReferenceId.let {
                        if (it.isNullOrBlank()) {
                            false
                        } else {
                            it == placementReferenceId
                        }
                    }

                    if (isSame) {
                        notifyFinishPlaying()
                    }
                }

                // Start is reported only for this worker's placement. Example: with the stored id
                // P1, an onAdStart for P2 is only logged.
                override fun onAdStart(placementReferenceId: String?) {
                    LogUtil.debug(TAG, logTag + ": PlayAdCallback.onAdStart")

                    val isSame = this@AdNetworkWorker_Vungle.placementReferenceId.let {
                        if (it.isNullOrBlank()) {
                            false
                        } else {
                            it == placementReferenceId
                        }
                    }

                    if (isSame) {
                        notifyStartPlaying()
                    }
                }

                override fun onAdViewed(id: String?) {
                    LogUtil.debug(TAG, logTag + ": PlayAdCallback.onAdViewed")
                }

                // Unlike the load error path, this reports no error code or message. It calls only
                // notifyFailedPlaying when the placement matches.
                override fun onError(placementReferenceId: String?, throwable: VungleException?) {
                    LogUtil.debug(TAG, logTag + ": PlayAdCallback.onError, reason: " + throwable?.localizedMessage)

                    val isSame = this@AdNetworkWorker_Vungle.placementReferenceId.let {
                        if (it.isNullOrBlank()) {
                            false
                        } else {
                            it == placementReferenceId
                        }
                    }

                    if (isSame) {
                        notifyFailedPlaying()
                    }
                }
            })
        }
    }

    companion object {
        private const val TAG = "adfurikun"
    }

    /**
     * Resetting the counter gives each preload call the full adnwTimeout budget of three-second
     * retries before loadAdWithRetry gives up.
     */
    override fun preload() {
        setRetryCount(0)
        loadAdWithRetry()
    }
}
