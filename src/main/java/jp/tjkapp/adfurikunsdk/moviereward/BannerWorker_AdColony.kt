/*
 * Serves AdColony banners and rectangles through the NativeAdWorker lifecycle. initWorker reads
 * app_id, zone_id and all_zones from the options bundle, builds AdColonyAppOptions from the
 * AdfurikunMovieOptions privacy flags and configures the SDK with the current activity. preload
 * asks AdColony for a view sized by isRectangle, and a lazily built listener stores the filled
 * view in adView and reports either success or no fill. isPrepared and getNativeAdView both read
 * adView, play requires it and destroy clears it.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import android.view.View
import com.adcolony.sdk.AdColony
import com.adcolony.sdk.AdColonyAdSize
import com.adcolony.sdk.AdColonyAdView
import com.adcolony.sdk.AdColonyAdViewListener
import com.adcolony.sdk.AdColonyAppOptions
import com.adcolony.sdk.AdColonyZone

open class BannerWorker_AdColony(adNetworkKey: String): BannerWorker() {
    override fun getAdNetworkKey(): String = adNetworkKey

    companion object {
    }

    /**
     * The key given to the constructor is reused in every load report and in the info objects
     * built on fill.
     */
    private val adNetworkKey: String = adNetworkKey
    override fun getAdNetworkName(): String = "AdColony"
    override fun isProvideTestMode(): Boolean = false

    /**
     * Set by initWorker; preload skips while it is null or blank, so no request is made before
     * init has read a zone.
     */
    private var zoneId: String? = null

    /**
     * Only read by init's emptiness check; init goes ahead if either this or zone_id is present.
     */
    private var allZones: Array<String>? = null

    /**
     * Non-null only after onRequestFilled; isPrepared tests it and getNativeAdView returns it.
     */
    private var adView: AdColonyAdView? = null

    private var adListener: AdColonyAdViewListener? = null

    /**
     * Built on the first call and reused for every later request, so all ad view callbacks go
     * through one object bound to this worker.
     */
    fun getAdListener(): AdColonyAdViewListener {
        if (adListener == null)
        {
            // Inside the anonymous listener "this" is the listener itself, so the worker is
            // captured here for the info objects.
            val self = this
            adListener = object : AdColonyAdViewListener() {
                override fun onClicked(ad: AdColonyAdView) {
                    super.onClicked(ad)
                    LogUtil.debug("adfurikun", logTag + ": onClicked")
                    notifyClick()
                }
                override fun onClosed(ad: AdColonyAdView) {
                    super.onClosed(ad)
                    LogUtil.debug("adfurikun", logTag + ": onClosed")
                }
                override fun onLeftApplication(ad: AdColonyAdView) {
                    super.onLeftApplication(ad)
                    LogUtil.debug("adfurikun", logTag + ": onLeftApplication")
                }
                override fun onOpened(ad: AdColonyAdView) {
                    super.onOpened(ad)
                    LogUtil.debug("adfurikun", logTag + ": onOpened")
                }
                // Replaces adView with the new view, then wraps its zone id in a rectangle or
                // banner info according to isRectangle before reporting success.
                override fun onRequestFilled(adColonyAdView: AdColonyAdView) {
                    LogUtil.debug("adfurikun", logTag + ": onRequestFilled")
                    adView = adColonyAdView
                    val info: AdfurikunNativeAdInfo = if (isRectangle()) {
                        AdfurikunRectangleAdInfo(self, adNetworkKey, adColonyAdView.zoneId)
                    } else {
                        AdfurikunBannerAdInfo(self, adNetworkKey, adColonyAdView.zoneId)
                    }
                    notifyLoadSuccess(info)
                }
                override fun onRequestNotFilled(zone: AdColonyZone) {
                    super.onRequestNotFilled(zone)
                    LogUtil.debug("adfurikun", logTag + ": onRequestNotFilled")
                    // No fill is reported twice: sendLoadFail with code 0, then notifyLoadFail
                    // with an AdNetworkError that carries null in place of a code.
                    sendLoadFail(adNetworkKey, 0, "no fill")
                    notifyLoadFail(AdNetworkError(adNetworkKey, null, "no fill"))
                }
            }
        }
        return adListener as AdColonyAdViewListener
    }

    /**
     * super.destroy runs first; the AdColony view is then destroyed and dropped, so isPrepared
     * returns false afterwards.
     */
    override fun destroy() {
        super.destroy()
        adView?.destroy()
        adView = null
    }


    override fun initWorker() {
        LogUtil.debug("adfurikun", logTag + ": init")
        // Without a current activity init does nothing at all: no configure call and no failure
        // notification.
        val activity = AdfurikunSdk.getCurrentActivity()
        if (activity != null) {
            val appId = getOptions()?.getString("app_id")
            if (appId != null) {
                allZones = getOptions()?.getStringArray("all_zones")
                zoneId = getOptions()?.getString("zone_id")
                // Init fails only when both zone sources are missing; a non-empty all_zones alone
                // is enough, though preload then has no zone_id to request.
                if ((allZones == null || allZones!!.isEmpty()) && (zoneId == null || zoneId!!.isNullOrBlank())) {
                    val failMessage = logTag + ": init is failed. zone_id & all_zones is empty"
                    LogUtil.debug_e("adfurikun", failMessage)
                    notifyInitFail(failMessage)
                } else {
                    val appOptions = AdColonyAppOptions()

                    // Privacy flags that are null are not passed to AdColony at all.
                    AdfurikunMovieOptions.also {
                        it.isChildDirected?.also { childDirected ->
                            appOptions.setPrivacyFrameworkRequired(
                                    AdColonyAppOptions.COPPA,
                                    childDirected
                            )
                        }
                        // The families flag marks the app child-directed and also sets COPPA
                        // unless isChildDirected is true. Example: isChildDirected false and
                        // families true sets COPPA to false first, then overwrites it with true.
                        it.isGoogleFamiliesPolicy?.also { enable ->
                            appOptions.setIsChildDirectedApp(enable)
                            if (it.isChildDirected != true) {
                                appOptions.setPrivacyFrameworkRequired(
                                        AdColonyAppOptions.COPPA,
                                        enable
                                )
                            }
                        }
                        // Any non-null consent value turns the GDPR requirement on; the consent
                        // string is "1" for true and "0" for false.
                        it.hasUserConsent?.also { enable ->
                            appOptions.setPrivacyFrameworkRequired(AdColonyAppOptions.GDPR, true)
                            appOptions.setPrivacyConsentString(AdColonyAppOptions.GDPR, if (enable) "1" else "0")
                        }
                    }

                    // The SDK-wide test mode wins when on; otherwise this worker's mIsTestMode
                    // decides.
                    appOptions.setTestModeEnabled(if (AdfurikunSdk.isAdNetworkTestMode()) true else mIsTestMode)
                    AdColony.configure(activity, appOptions, appId)
                }
                // The SDK version is read whenever app_id exists, even after the zone check has
                // failed.
                mSdkVersion = AdColony.getSDKVersion()
                LogUtil.debug("adfurikun", logTag + ": >>>>>> sdk_version:" + mSdkVersion)
            } else {
                val failMessage = logTag + ": init is failed. app_id is empty"
                LogUtil.debug_e("adfurikun", failMessage)
                notifyInitFail(failMessage)
            }
        }
    }

    /**
     * Requires both app_id and zone_id to pass isAdNetworkParamsValid, stricter than initWorker,
     * which accepts all_zones alone; a null bundle or any exception gives false.
     */
    override fun isCheckParams(options: Bundle?): Boolean {
        if (options == null) {
            return false
        }
        return try {
            isAdNetworkParamsValid(options.getString("app_id"))
                    && isAdNetworkParamsValid(options.getString("zone_id"))
        } catch (e: Exception) {
            false
        }
    }

    override fun getNativeAdView(): View? = adView


    override fun isPrepared(): Boolean {
        val prepared = adView != null
        LogUtil.debug("adfurikun", logTag + ": try isPrepared: " + prepared)
        return prepared
    }

    override fun play() {
        if (adView != null) {
            // Only a play made while mIsPlaying is false creates the viewable checker; repeated
            // calls do nothing.
            if (!mIsPlaying) {
                mIsPlaying = true
                createViewableChecker()
            }
        } else {
            // Playing before any view was filled reports PLAYER_ITEM_PLAY_FAILURE instead of
            // throwing.
            val error = AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.PLAYER_ITEM_PLAY_FAILURE)
            notifyMovieFailed(error)
        }
    }

    override fun preload() {
        // mIsLoading is set just before the request, so a second preload during a pending load is
        // skipped.
        if (mIsLoading) {
            LogUtil.debug("adfurikun", logTag + ": preload - already loading... skip")
            return
        }

        if (zoneId.isNullOrBlank()) {
            LogUtil.debug("adfurikun", logTag + ": preload - zone_id is null. can not init")
            return
        }
        // The base preload runs only after both guards pass, so skipped calls never reach it.
        super.preload()

        mIsLoading = true
        zoneId?.also {
            // The size follows isRectangle, MEDIUM_RECTANGLE or BANNER, matching the info type
            // chosen in onRequestFilled.
            AdColony.requestAdView(it, getAdListener(), if (isRectangle()) AdColonyAdSize.MEDIUM_RECTANGLE else AdColonyAdSize.BANNER)
        }

    }
}
