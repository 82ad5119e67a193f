/*
 * Wraps the AdColony SDK as one ad network worker. initWorker reads app_id, zone_id and all_zones
 * from the options bundle, builds the privacy and test-mode settings, and configures the SDK
 * against the current activity. preload requests an interstitial for zone_id through one cached
 * listener; its callbacks store the filled ad, report prepare success or load failure, and report
 * the start, finish or failure of playback. isPrepared holds only while a stored ad has not
 * expired and nothing is playing, and play then shows that ad. Both preload and destroy discard
 * the stored ad first, so at most one ad is held at a time.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import com.adcolony.sdk.AdColony
import com.adcolony.sdk.AdColonyAppOptions
import com.adcolony.sdk.AdColonyInterstitial
import com.adcolony.sdk.AdColonyInterstitialListener
import com.adcolony.sdk.AdColonyZone

class AdNetworkWorker_AdColony constructor(
    private val adNetworkKey: String
) : AdNetworkWorker() {
    /**
     * Set only in onRequestFilled and cleared by destroyInterstitial; null means no ad is loaded.
     */
    private var adInterstitial: AdColonyInterstitial? = null
    private var adListener: AdColonyInterstitialListener? = null
    /**
     * Used both as the request zone and as the filter that decides which listener callbacks belong
     * to this worker.
     */
    private var zoneId: String? = null
    /**
     * Read at init only for the emptiness check below.
     */
    private var allZones: Array<String>? = null

    override fun getAdNetworkKey(): String {
        return adNetworkKey
    }

    override fun getAdNetworkName(): String {
        return "AdColony"
    }

    override fun initWorker() {
        LogUtil.debug("adfurikun", "$logTag: init")
        val activity = AdfurikunSdk.getCurrentActivity()
        if (activity != null) {
            getOptions()?.let {
                it.getString("app_id")?.let { appId ->
                    allZones = getOptions()?.getStringArray("all_zones")
                    zoneId = getOptions()?.getString("zone_id")
                    if (allZones.isNullOrEmpty() && zoneId.isNullOrBlank()) {
                        val errMsg = "$logTag: init is failed. zone_id & all_zones is empty"
                        LogUtil.debug_e("adfurikun", errMsg)
                        notifyInitFail(errMsg)
                    } else {
                        val appOptions = AdColonyAppOptions()

                        // coppa の値を参照する
                        AdfurikunMovieOptions.isChildDirected?.let { coppaValue ->
                            appOptions.setPrivacyFrameworkRequired(AdColonyAppOptions.COPPA, coppaValue)
                        }
                        // familiesPolicy の値を参照する
                        AdfurikunMovieOptions.isGoogleFamiliesPolicy?.let { familiesPolicyValue ->
                            appOptions.setIsChildDirectedApp(familiesPolicyValue)
                            // Families policy also sets COPPA unless isChildDirected is true. For
                            // example, isChildDirected true with families false leaves COPPA true,
                            // while isChildDirected false with families true overwrites COPPA to
                            // true.
                            if (AdfurikunMovieOptions.isChildDirected != true) {
                                appOptions.setPrivacyFrameworkRequired(AdColonyAppOptions.COPPA, familiesPolicyValue)
                            }
                        }
                        // gdpr の値を参照する
                        AdfurikunMovieOptions.hasUserConsent?.let { gdprValue ->
                            appOptions.setPrivacyFrameworkRequired(AdColonyAppOptions.GDPR, true)
                            // GDPR is marked as required whenever hasUserConsent is set at all,
                            // and consent true maps to "1" and false to "0".
                            appOptions.setPrivacyConsentString(AdColonyAppOptions.GDPR, if (gdprValue) "1" else "0")
                        }
                        // Test mode is on if either the SDK-wide flag or this worker's flag is
                        // set.
                        appOptions.setTestModeEnabled(AdfurikunSdk.isAdNetworkTestMode() || mIsTestMode)
                        AdColony.configure(activity, appOptions, appId)
                    }
                    // The version is recorded in both branches, including after the zone check has
                    // already reported an init failure.
                    mSdkVersion = AdColony.getSDKVersion()
                    LogUtil.debug("adfurikun", "$logTag: >>>>>> sdk_version:$mSdkVersion")
                    return
                }
            }

            // Reached only when the options or app_id are null, because the configured path
            // returns above.
            val errMsg = "$logTag: init is failed. app_id is empty"
            LogUtil.debug_e("adfurikun", errMsg)
            notifyInitFail(errMsg)
        }
    }

    override fun isProvideTestMode(): Boolean {
        return false
    }

    /**
     * Only app_id and zone_id are required, and any exception thrown while reading the bundle
     * counts as invalid.
     */
    override fun isCheckParams(adNetworkParams: Bundle?): Boolean {
        try {
            adNetworkParams?.run {
                if (isAdNetworkParamsValid(getString("app_id"))) {
                    if (isAdNetworkParamsValid(getString("zone_id"))) {
                        return true
                    }
                }
            }
        } catch (ignored: Exception) {
            return false
        }
        return false
    }

    override fun isPrepared(): Boolean {
        // The expression isExpired == false is false when adInterstitial is null, so a missing ad
        // counts as not prepared.
        val isPrepared = adInterstitial?.isExpired == false && !mIsPlaying
        LogUtil.debug("adfurikun", "$logTag: try isPrepared: $isPrepared")

        return isPrepared
    }

    override fun play() {
        super.play()
        // Set before show so that isPrepared turns false at once and stays false until onClosed
        // calls clearPlayingState.
        mIsPlaying = true
        adInterstitial?.show()
    }

    override fun preload() {
        if (mIsLoading) {
            LogUtil.debug("adfurikun", "$logTag: preload - already loading... skip")
            return
        }
        // The old ad is destroyed before the zone check, so even a preload that is skipped leaves
        // no ad held.
        destroyInterstitial()
        val zone = zoneId
        if (zone.isNullOrBlank()) {
            LogUtil.debug("adfurikun", "$logTag: preload - zone_id is null. can not init")
            return
        }

        // super.preload runs only once a request is actually about to be made.
        super.preload()
        AdColony.requestInterstitial(zone, getAdListener())
    }

    override fun destroy() {
        super.destroy()
        destroyInterstitial()
    }

    // 読み込み済みの広告を破棄する
    private fun destroyInterstitial() {
        adInterstitial?.destroy()
        adInterstitial = null
    }

    fun getAdListener(): AdColonyInterstitialListener {
        // The listener is created once and reused, so every request shares the same callbacks and
        // the same zone filter.
        adListener?.let { return it }
        adListener = object : AdColonyInterstitialListener() {
            override fun onClicked(ad: AdColonyInterstitial?) {
                LogUtil.detail("adfurikun", "$logTag: adListener.onClicked")
            }

            override fun onClosed(adColonyInterstitial: AdColonyInterstitial?) {
                // The result of cancel() decides between finish and failure, and a null ad counts
                // as failure; close and the clearing of playing state are reported in either case.
                if (adColonyInterstitial?.cancel() == true) {
                    LogUtil.detail("adfurikun", "$logTag: adListener.onClosed Success")
                    notifyFinishPlaying()
                } else {
                    LogUtil.detail("adfurikun", "$logTag: adListener.onClosed Failed")
                    notifyFailedPlaying()
                }
                notifyAdClose()
                clearPlayingState()
            }

            override fun onExpiring(ad: AdColonyInterstitial?) {
                LogUtil.detail("adfurikun", "$logTag: adListener.onExpiring")
            }

            override fun onOpened(ad: AdColonyInterstitial?) {
                LogUtil.detail("adfurikun", "$logTag: adListener.onOpened")
                // The play-notified flag limits notifyStartPlaying to one call per playback, even
                // if onOpened fires again.
                if (!isPlayNotified()) {
                    setPlayNotified(true)
                    notifyStartPlaying()
                }
            }

            override fun onRequestFilled(adColonyInterstitial: AdColonyInterstitial) {
                // A fill for any other zone is ignored, so only an ad whose zoneID matches is
                // stored and reported as prepared.
                if (!zoneId.isNullOrBlank() && zoneId == adColonyInterstitial.zoneID) {
                    LogUtil.detail("adfurikun", "$logTag: adListener.onRequestFilled")
                    adInterstitial = adColonyInterstitial
                    notifyPrepareSuccess()
                }
            }

            override fun onRequestNotFilled(zone: AdColonyZone?) {
                // The same zone filter applies here; a miss is both sent as a load fail with the
                // callback flag and reported to the listener.
                if (!zoneId.isNullOrBlank() && zoneId == zone?.zoneID) {
                    LogUtil.detail("adfurikun", "$logTag: adListener.onRequestNotFilled")
                    sendLoadFail(adNetworkKey, isCallback = true)
                    notifyLoadFail(AdNetworkError(adNetworkKey))
                }
            }
        }
        return adListener as AdColonyInterstitialListener
    }

    companion object
}
