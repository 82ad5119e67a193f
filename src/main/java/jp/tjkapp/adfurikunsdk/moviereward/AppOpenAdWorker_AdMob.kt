/*
 * Loads and shows app-open ads with the Google Mobile Ads SDK for one network key. initWorker
 * reads ad_unit_id and writes the child-directed and content-rating options into the MobileAds
 * request configuration. preload starts AppOpenAd.load with a reusable callback that stores the ad
 * and reports the result through the base notify methods. play attaches a reusable full-screen
 * callback and shows the stored ad. appOpenAd is the shared state: isPrepared reports it, and
 * dismissal or a failed show clears it, so each loaded ad is shown once.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.android.gms.ads.appopen.AppOpenAd.AppOpenAdLoadCallback

class AppOpenAdWorker_AdMob(private val adNetworkKey: String) : AppOpenAdWorker() {
    override fun getAdNetworkName(): String = "AdMob"

    override fun getAdNetworkKey(): String = adNetworkKey

    /**
     * Read in initWorker. If null, preload passes "" to the load call.
     */
    private var adUnitId: String? = null
    private var appOpenAd: AppOpenAd? = null
    private var loadCallback: AppOpenAdLoadCallback? = null
    private var fullScreenCallback: FullScreenContentCallback? = null

    override fun destroy() {
        super.destroy()
        appOpenAd = null
        loadCallback = null
        fullScreenCallback = null
    }

    override fun isProvideTestMode(): Boolean = false

    override fun initWorker() {
        LogUtil.debug("adfurikun", "$logTag: init")

        adUnitId = getOptions()?.getString("ad_unit_id")

        // Starting from the current configuration keeps settings this code does not touch.
        // MobileAds.setRequestConfiguration applies to every request in the process, not only to
        // this worker.
        val admobConfig = MobileAds.getRequestConfiguration().toBuilder()
        with(AdfurikunMovieOptions) {
            // also returns its receiver, so the comparison with null is true only when
            // isChildDirected is null. true or false maps to TAG_TRUE or TAG_FALSE, and null maps
            // to UNSPECIFIED.
            if (isChildDirected?.also {
                    admobConfig.setTagForChildDirectedTreatment( if (it) RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE else RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_FALSE )
                } == null) { admobConfig.setTagForChildDirectedTreatment( RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_UNSPECIFIED ) }

            // When set, the families flag overrides the tag unless isChildDirected is true, and it
            // sets rating "G" only when enabled. Example: child=false and families=true gives tag
            // TRUE and rating G. child=true and families=false keeps tag TRUE and leaves the
            // rating unspecified.
            if (isGoogleFamiliesPolicy?.also { enable ->
                    with(if (enable) RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE else RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_FALSE) {
                        if (isChildDirected != true) {
                            admobConfig.setTagForChildDirectedTreatment(this)
                        }
                        admobConfig.setMaxAdContentRating( if (enable) MAX_AD_CONTENT_RATING_G else MAX_AD_CONTENT_RATING_UNSPECIFIED )
                    }
                } == null) {
                // With no families flag, the rating is cleared, and the tag is reset only when
                // isChildDirected is also null.
                if (isChildDirected == null) admobConfig.setTagForChildDirectedTreatment( RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_UNSPECIFIED )
                admobConfig.setMaxAdContentRating( MAX_AD_CONTENT_RATING_UNSPECIFIED )
            }
        }

        MobileAds.setRequestConfiguration(admobConfig.build())

        // Init still completes after this error, and a later preload sends the blank id.
        if (adUnitId.isNullOrBlank()) {
            val message = "$logTag: init is failed. ad_unit_id is empty"
            LogUtil.debug("adfurikun", message)
            AdfurikunEventTracker.sendSevereError(null, message, mGetInfo)
        }
    }

    override fun isCheckParams(options: Bundle?): Boolean =
            try {
                // Gives false for null options, an invalid id, or any exception thrown while
                // checking.
                options != null && isAdNetworkParamsValid(options.getString("ad_unit_id"))
            } catch (e: Exception) { false }


    override fun isPrepared(): Boolean {
            LogUtil.debug("adfurikun", "$logTag: try isPrepared: ${appOpenAd != null}")
            // Overrides the base, which always reports true, so the worker is ready only while a
            // loaded ad is held.
            return appOpenAd != null
        }

    override fun play() {
        super.play()

        val currentActivity = AdfurikunSdk.getCurrentActivity()
        // Returns without notifying anyone, and mIsPlaying stays unchanged.
        if (appOpenAd == null) return
        if (currentActivity == null) return

        mIsPlaying = true
        // Reset so a dismissal after an earlier failed attempt still sends the finish
        // notification.
        mIsFailedPlaying = false

        // The callback is attached before show so no show event is missed.
        appOpenAd?.fullScreenContentCallback = getOrCreateFullScreenCallback()
        appOpenAd?.show(currentActivity)
    }

    override fun preload() {
        if (mIsLoading) {
            LogUtil.debug("adfurikun", "$logTag: preload - already loading... skip")
            return
        }

        // super.preload runs only after these checks pass, so the lookup event and start time are
        // recorded only when a load is actually requested.
        val context = AdfurikunSdk.getAppContext() ?: return
        val callback = getOrCreateLoadCallback() ?: return
        super.preload()

        val request = AdRequest.Builder().build()
        AppOpenAd.load(context, adUnitId ?: "", request, AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, callback)
    }



    //region Private
    private fun getOrCreateLoadCallback() : AppOpenAdLoadCallback? {
        // Created once and reused for every later load.
        if (loadCallback == null) {
            loadCallback = object : AppOpenAdLoadCallback() {
                override fun onAdLoaded(ad: AppOpenAd) {
                    LogUtil.debug("adfurikun", "$logTag: AppOpenAdLoadCallback.onAdLoaded")
                    this@AppOpenAdWorker_AdMob.appOpenAd = ad
                    notifyLoadSuccess()
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                    LogUtil.debug("adfurikun", "$logTag: AppOpenAdLoadCallback.onAdFailedToLoad code: ${error.code}")
                    notifyLoadError(error.code, error.message)
                    // Cleared after the error is reported, so isPrepared turns false.
                    appOpenAd = null
                }
            }
        }
        return loadCallback
    }

    private fun getOrCreateFullScreenCallback(): FullScreenContentCallback? {
        if (fullScreenCallback == null) {
            fullScreenCallback = object : FullScreenContentCallback() {

                override fun onAdClicked() {
                    LogUtil.debug("adfurikun", "$logTag: FullScreenContentCallback.onAdClicked")
                }

                override fun onAdDismissedFullScreenContent() {
                    LogUtil.debug("adfurikun", "$logTag: FullScreenContentCallback.onAdDismissedFullScreenContent")
                    // Cleared first so the dismissed ad cannot be shown again.
                    appOpenAd = null
                    // notifyPlayFail sets mIsFailedPlaying, so a failed show sends the close but
                    // not the finish.
                    if (!mIsFailedPlaying) {
                        notifyFinishPlaying()
                    }
                    notifyAdClose()
                }

                override fun onAdFailedToShowFullScreenContent(error: AdError) {
                    LogUtil.debug("adfurikun", "$logTag: FullScreenContentCallback.onAdFailedToShowFullScreenContent code: ${error.code}")
                    appOpenAd = null
                    notifyPlayFail(error.code, error.message)
                }

                override fun onAdImpression() {
                    LogUtil.debug("adfurikun", "$logTag: FullScreenContentCallback.onAdImpression")
                    // The impression callback, not onAdShowedFullScreenContent, triggers the
                    // impression event and onStartPlaying.
                    notifyPlaySuccess()
                }

                override fun onAdShowedFullScreenContent() {
                    LogUtil.debug("adfurikun", "$logTag: FullScreenContentCallback.onAdShowedFullScreenContent")
                }
            }
        }
        return fullScreenCallback
    }
    //endregion Private

    companion object {
        /**
         * Passed as the maximum content rating when the families policy is enabled.
         */
        private const val MAX_AD_CONTENT_RATING_G = "G"
        private const val MAX_AD_CONTENT_RATING_UNSPECIFIED = ""
    }
}
