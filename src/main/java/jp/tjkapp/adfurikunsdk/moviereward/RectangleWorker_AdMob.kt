/*
 * Adapts a Google Mobile Ads banner to the rectangle worker lifecycle. initWorker reads the ad
 * unit id from the options and writes child-directed and content-rating settings into the global
 * MobileAds request configuration. It then builds one of two banner wrappers, chosen by
 * Util.isAdMobHighVersion, and wires it to a lazily created listener that forwards load success,
 * load failure and clicks to the notify methods. initWorker must run before preload, isPrepared
 * and getNativeAdView, which read only the wrapper that matches the version flag. destroy releases
 * both wrappers and both listeners.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import android.view.View
import com.five_corp.ad.FiveAd
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration

/**
 * Google AdMob Rectangle
 */
open class RectangleWorker_AdMob(private val adNetworkKey: String) : RectangleWorker() {
    override fun getAdNetworkKey(): String = adNetworkKey

    /**
     * Set in initWorker before the activity check, so it is valid even when init returns early; it
     * decides which of the two banner fields every later method reads.
     */
    private var adMobHighVersion = false
    private var lowerBanner: AdMobLowerBanner? = null
    private var lowerBannerListener: AdMobLowerBannerListener? = null
    private var highBanner: AdMobHighBanner? = null
    private var highBannerListener: AdMobHighBannerListener? = null

    private var adUnitId:String? = null

    /**
     * Builds the listener on first access and caches it in highBannerListener; after destroy
     * clears that field, the next access builds a fresh one.
     */
    private val highBannerListenerImpl: AdMobHighBannerListener?
        get() {
            if (highBannerListener == null) {
                highBannerListener = object : AdMobHighBannerListener {

                    override fun onLoadSuccess() {
                        LogUtil.debug("adfurikun", "${logTag} HighBannerListener.onLoadSuccess")
                        // adUnitId cannot be blank here, since a banner and its listener are only
                        // created after the non-blank check in initWorker.
                        notifyLoadSuccess(AdfurikunRectangleAdInfo(this@RectangleWorker_AdMob,adNetworkKey, adUnitId))
                    }

                    override fun onLoadFail(errorCode: Int, message: String) {
                        LogUtil.debug("adfurikun", "${logTag} HighBannerListener.onLoadFail errorCode=$errorCode, message=$message")
                        notifyLoadFail(AdNetworkError(adNetworkKey, errorCode, message))
                    }

                    override fun onClick() {
                        LogUtil.debug("adfurikun", "${logTag} HighBannerListener.onClick")
                        notifyClick()
                    }
                }
            }
            return highBannerListener
        }

    private val lowerBannerListenerImpl: AdMobLowerBannerListener?
        get() {
            if (lowerBannerListener == null) {
                lowerBannerListener = object : AdMobLowerBannerListener {

                    override fun onLoadSuccess() {
                        LogUtil.debug("adfurikun", "${logTag} LowerBannerListener.onLoadSuccess")
                        notifyLoadSuccess(AdfurikunRectangleAdInfo(this@RectangleWorker_AdMob,adNetworkKey, adUnitId))
                    }

                    // The lower listener's failure callback carries no message, so the error is
                    // built from the code alone.
                    override fun onLoadFail(errorCode: Int) {
                        LogUtil.debug("adfurikun", "${logTag} LowerBannerListener.onLoadFail errorCode=$errorCode")
                        notifyLoadFail(AdNetworkError(adNetworkKey, errorCode))
                    }

                    override fun onClick() {
                        LogUtil.debug("adfurikun", "${logTag} LowerBannerListener.onClick")
                        notifyClick()
                    }
                }
            }
            return lowerBannerListener
        }

    override fun initWorker() {
        LogUtil.debug("adfurikun", "${logTag}: init")

        adMobHighVersion = Util.isAdMobHighVersion()

        // With no current activity no banner is created, so isPrepared stays false and preload
        // does nothing.
        if(AdfurikunSdk.getCurrentActivity() == null){
            return
        }

        adUnitId = getOptions()?.getString(KEY_AD_UNIT_ID)
        if(!adUnitId.isNullOrBlank()){
            var hasFamilyPolicyForG = false

            // Starts from the current global configuration so that settings not touched here are
            // kept; the result applies to every MobileAds request in the process once set at the
            // end.
            val requestConfiguration = MobileAds.getRequestConfiguration().toBuilder()
            val isChildDirected = AdfurikunMovieOptions.isChildDirected
            if(isChildDirected != null){
                requestConfiguration.setTagForChildDirectedTreatment(if(isChildDirected) RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE else RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_FALSE)
            }else{
                requestConfiguration.setTagForChildDirectedTreatment(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_UNSPECIFIED)
            }

            // A families policy value overrides the child-directed tag unless isChildDirected is
            // true. For example, isChildDirected = false with the policy true first sets the tag
            // to FALSE, then overwrites it with TRUE and sets the rating to "G". With the policy
            // false, the tag becomes FALSE and the rating becomes the empty string.
            val googleFamiliesPolicy = AdfurikunMovieOptions.isGoogleFamiliesPolicy
            if(googleFamiliesPolicy != null){
                // ChildDirected = true ならなにもしない
                if(AdfurikunMovieOptions.isChildDirected != true){
                    requestConfiguration.setTagForChildDirectedTreatment(if(googleFamiliesPolicy) RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE else RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_FALSE)
                }

                val maxAdContentRating = if(googleFamiliesPolicy) "G" else ""
                requestConfiguration.setMaxAdContentRating(maxAdContentRating)
                hasFamilyPolicyForG = true
            }

            // With no families policy the rating is reset to the empty string. A null
            // isChildDirected is tagged UNSPECIFIED again, repeating the earlier branch.
            if(!hasFamilyPolicyForG){
                if(AdfurikunMovieOptions.isChildDirected == null){
                    requestConfiguration.setTagForChildDirectedTreatment(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_UNSPECIFIED)
                }
                requestConfiguration.setMaxAdContentRating("")
            }

            MobileAds.setRequestConfiguration(requestConfiguration.build())


            // Only one wrapper exists per worker; the other field stays null, and the pause,
            // resume and destroy methods skip it.
            if (adMobHighVersion) {
                val banner = AdMobHighBanner()
                banner.setListener(highBannerListenerImpl)
                highBanner = banner
            } else {
                val banner = AdMobLowerBanner()
                banner.setListener(lowerBannerListenerImpl)
                lowerBanner = banner
            }
        }else{
            LogUtil.debug_e("adfurikun", "${logTag}: init is failed. ad_unit_id is empty")
        }
    }

    override fun getAdNetworkName(): String {
        // Key 6060 reports the name Google Ads Manager; every other key reports AdMob.
        return if ("6060" == adNetworkKey) "Google Ads Manager" else "AdMob"
    }

    /**
     * Returns false for null options and for any exception thrown while reading or validating the
     * ad unit id.
     */
    override fun isCheckParams(options: Bundle?): Boolean {
        try {
            if (options != null) {
                return isAdNetworkParamsValid(options.getString(KEY_AD_UNIT_ID))
            }
        } catch (ignored: Exception) {
        }
        return false
    }

    /**
     * Returns false before init, after destroy, or when the wrapper for the current version flag
     * was never created.
     */
    override fun isPrepared(): Boolean {
        if (adMobHighVersion) {
            if (highBanner != null) {
                return highBanner!!.isPrepared()
            }
        } else {
            if (lowerBanner != null) {
                return lowerBanner!!.isPrepared()
            }
        }
        return false
    }

    override fun play() {
        super.play()
        createViewableChecker()
    }

    override fun preload() {
        super.preload()
        // Stays false unless the options contain what DfpFiveCustomEventAdapter.isContainsValue
        // looks for and FiveAd is already initialized; any exception during the check also leaves
        // it false.
        var useFiveCustomEvent = false
        val options = getOptions()
        try {
            if (options != null && DfpFiveCustomEventAdapter.isContainsValue(options) && FiveAd.isInitialized()) {
                useFiveCustomEvent = true
            }
        } catch (ignored: Exception) {
        }

        // Both branches pass the same arguments, including the current activity, the adapter
        // class, the options and the stored consent, to whichever wrapper initWorker created.
        if (adMobHighVersion) {
            if (highBanner != null) {
                highBanner!!.load(
                    AdfurikunSdk.getCurrentActivity(),
                    adUnitId,
                    true,
                    useFiveCustomEvent,
                    DfpFiveCustomEventAdapter::class.java,
                    getOptions(),
                    AdfurikunMovieOptions.hasUserConsent
                )
            }
        } else {
            if (lowerBanner != null) {
                lowerBanner!!.load(
                    AdfurikunSdk.getCurrentActivity(),
                    adUnitId,
                    true,
                    useFiveCustomEvent,
                    DfpFiveCustomEventAdapter::class.java,
                    getOptions(),
                    AdfurikunMovieOptions.hasUserConsent
                )
            }
        }
    }

    /**
     * Returns null when no wrapper exists for the current version flag.
     */
    override fun getNativeAdView(): View? {
        if (adMobHighVersion) {
            if (highBanner != null) {
                return highBanner!!.getBannerView()
            }
        } else {
            if (lowerBanner != null) {
                return lowerBanner!!.getBannerView()
            }
        }
        return null
    }

    /**
     * Calls both wrappers rather than checking the version flag, relying on the unused one being
     * null.
     */
    override fun pause() {
        super.pause()

        if (lowerBanner != null) {
            lowerBanner!!.pause()
        }

        if (highBanner != null) {
            highBanner!!.pause()
        }
    }

    override fun resume() {
        super.resume()

        if (lowerBanner != null) {
            lowerBanner!!.resume()
        }

        if (highBanner != null) {
            highBanner!!.resume()
        }
    }

    /**
     * Clearing the fields makes isPrepared return false and getNativeAdView return null
     * afterwards; clearing the listeners lets the lazy getters build new ones if init runs again.
     */
    override fun destroy() {
        super.destroy()

        if (highBanner != null) {
            highBanner!!.destroy()
            highBanner = null
        }

        if (lowerBanner != null) {
            lowerBanner!!.destroy()
            lowerBanner = null
        }

        highBannerListener = null
        lowerBannerListener = null
    }

    override fun isProvideTestMode(): Boolean {
        return true
    }

    companion object {
        /**
         * The same key is read in initWorker and validated in isCheckParams.
         */
        const val KEY_AD_UNIT_ID = "ad_unit_id"
    }
}
