/*
 * Loads and shows Vungle banners through the worker's common flow. initWorker reads application_id
 * and placement_reference_id, passes the COPPA and consent settings to Vungle, and starts
 * Vungle.init when needed. preload resets the retry count and calls postPreload. postPreload waits
 * in 3 s steps until the SDK is ready, then loads a banner sized by isRectangle(). On success the
 * VungleBanner is fetched into banner, which isPrepared checks, getNativeAdView returns and play
 * renders. mIsLoading is shared by postPreload, its delayed retry and both load callbacks.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import android.view.View

import com.vungle.warren.AdConfig
import com.vungle.warren.BannerAdConfig
import com.vungle.warren.Banners
import com.vungle.warren.InitCallback
import com.vungle.warren.LoadAdCallback
import com.vungle.warren.PlayAdCallback
import com.vungle.warren.Vungle
import com.vungle.warren.VungleBanner
import com.vungle.warren.error.VungleException

open class BannerWorker_Vungle(private val adNetworkKey: String)
    : BannerWorker() {
    override fun getAdNetworkKey(): String = adNetworkKey
    /**
     * Set only in LoadAdCallback.onAdLoad from Banners.getBanner; a non-null value is all
     * isPrepared checks.
     */
    private var banner: VungleBanner? = null
    /**
     * Created in InitCallback.onSuccess with the back button not immediately enabled and immersive
     * mode on.
     */
    private var adConfig: AdConfig? = null
    /**
     * Read from the "placement_reference_id" option in initWorker; postPreload does nothing while
     * it is null.
     */
    private var placementReferenceId: String? = null

    override fun getAdNetworkName(): String {
            return "Vungle"
        }


    companion object{
    }


    private fun postPreload(){
        // While the SDK is not ready or a load is running, retry every 3 s. The worker gives up
        // once the retry count × 3000 ms reaches adnwTimeout seconds. For example, with adnwTimeout =
        // 30 the check fails at a retry count of 10, after 10 retries and about 30 s.
        if (!Vungle.isInitialized() || mIsLoading) {
            //まだ初期化できてない、またはロード中
            if (3000L * getRetryCount() >= adnwTimeout * 1000L) {
                LogUtil.detail("adfurikun", "$logTag: Retry Time Out")
                return
            } else {
                setRetryCount(getRetryCount() + 1)
                // The delayed retry clears mIsLoading before it re-enters postPreload, so on the
                // next pass only Vungle.isInitialized() can hold the load back.
                AdfurikunSdk.runOnMainThread(Runnable {
                    mIsLoading = false
                    postPreload()
                },
                    3000L
                )
                LogUtil.detail("adfurikun", "$logTag: !isInitialized() Retry")
                return
            }
        }

        // The field is copied into a local val, so the null check, the load request and the
        // callbacks all use one stable id.
        val localPlacementId = placementReferenceId
        if (localPlacementId != null) {
            // mIsLoading is set before the asynchronous request, which blocks overlapping loads;
            // both onAdLoad and onError clear it.
            super.preload()
            mIsLoading = true

            // The size follows isRectangle(). The same config object is passed to getBanner below,
            // so the fetched banner matches the size that was loaded.
            val currentBannerAdConfig = BannerAdConfig((
                if (isRectangle())
                    AdConfig.AdSize.VUNGLE_MREC
                else
                    AdConfig.AdSize.BANNER)
            )

            Banners.loadBanner(localPlacementId, currentBannerAdConfig, object : LoadAdCallback{
                override fun onAdLoad(placementReferenceId:String) {
                    mIsLoading = false
                    val currentVungle = this@BannerWorker_Vungle
                    // The banner is fetched with the same placement and config that were loaded.
                    // Its callback forwards only clicks to notifyClick, logs creativeId and
                    // onAdLeftApplication, and leaves the other events empty.
                    currentVungle.banner = Banners.getBanner(localPlacementId, currentBannerAdConfig, object : PlayAdCallback{
                        override fun creativeId(creativeId: String) {
                            LogUtil.debug("adfurikun", logTag + ": PlayAdCallback.creativeId, creativeId:" + creativeId)
                        }

                        override fun onAdEnd(placementReferenceId: String?, completed: Boolean, isCTAClicked: Boolean) {
                        }

                        override fun onAdEnd(placementReferenceId: String?) {
                        }

                        override fun onAdClick(id: String?) {
                            LogUtil.debug("adfurikun", logTag + ": PlayAdCallback.onAdClick")

                            currentVungle.notifyClick()
                        }

                        override fun onAdLeftApplication(id: String?) {
                            LogUtil.debug("adfurikun", logTag + ": PlayAdCallback.onAdLeftApplication")
                        }

                        override fun onAdRewarded(placementReferenceId: String?) {
                        }

                        override fun onAdViewed(id: String?) {
                        }

                        override fun onError(placementReferenceId: String?, throwable: VungleException?) {
                        }

                        override fun onAdStart(placementReferenceId: String?) {
                        }

                    })

                    val nativeAdInfo: AdfurikunNativeAdInfo
                    if (isRectangle()) {
                        nativeAdInfo = AdfurikunRectangleAdInfo(currentVungle, adNetworkKey, localPlacementId)
                    } else {
                        nativeAdInfo = AdfurikunBannerAdInfo(currentVungle, adNetworkKey, localPlacementId)
                    }
                    // Every Vungle banner is reported with the Image media type, whatever its
                    // creative.
                    nativeAdInfo.mediaTypeStatus = AdNetworkWorkerCommon.MediaType.Image.name
                    notifyLoadSuccess(nativeAdInfo)

                    LogUtil.debug("adfurikun", logTag + ": LoadAdCallback.onAdLoad placementReferenceId:" + placementReferenceId)
                }

                override fun onError(placementReferenceId: String?, throwable: VungleException?) {
                    mIsLoading = false
                    LogUtil.debug_e("adfurikun", logTag + ": LoadAdCallback.onError placementReferenceId:" + placementReferenceId)
                    LogUtil.debug_e("adfurikun", throwable.toString())
                    // A null throwable gives error code 0 and a null message.
                    notifyLoadFail(AdNetworkError(adNetworkKey, throwable?.exceptionCode ?: 0, throwable?.localizedMessage))
                }
            })
        }
    }




    override fun destroy() {
        super.destroy()

        // super.destroy() runs first; the ad is destroyed only when a banner was fetched.
        banner?.destroyAd()
    }

    override fun getNativeAdView(): View? {
        return banner
    }

    override fun initWorker() {
        LogUtil.debug("adfurikun", "$logTag: init")

        // Without an app context nothing is set up and no init failure is reported.
        val context = AdfurikunSdk.getAppContext()
        if (context != null) {
            val applicationId = getOptions()?.getString("application_id")
            if (applicationId != null) {
                //Vungleで必要になるパラメータを取得
                placementReferenceId = getOptions()?.getString("placement_reference_id")

                if(!placementReferenceId.isNullOrBlank()) {
                    // One try covers all the privacy calls, so a NoSuchMethodError in the COPPA
                    // call also skips the consent call. Init still goes on after the catch.
                    try {
                        //COPPA
                        var isDirected = AdfurikunMovieOptions.isChildDirected
                        val isFamiliesPolicy = AdfurikunMovieOptions.isGoogleFamiliesPolicy
                        // A Families Policy value only replaces isChildDirected when that is not
                        // true. For example, null or false with policy true gives true; true stays
                        // true; null with policy null sends no COPPA update.
                        if (isFamiliesPolicy != null && isDirected != true) {
                            isDirected = isFamiliesPolicy
                        }
                        if (isDirected != null) {
                            Vungle.updateUserCoppaStatus(isDirected)
                        }

                        val consent = AdfurikunMovieOptions.hasUserConsent
                        if (consent != null) {
                            // true maps to OPTED_IN and false to OPTED_OUT; the version string is
                            // passed as it stands.
                            Vungle.updateConsentStatus(if (consent) Vungle.Consent.OPTED_IN else Vungle.Consent.OPTED_OUT, "3.19.0")
                        }
                    } catch (e: NoSuchMethodError) {
                        //古いバージョンのSDKではメソッドが無い
                    }
                    // The stored network state is INITIALIZING only while Vungle.init is pending;
                    // each InitCallback path sets it back to NOTHING. When Vungle is already
                    // initialized, init is skipped entirely.
                    if (!Vungle.isInitialized()) {
                        FileUtil.saveAdnwState(mAppId, adNetworkKey, FileUtil.AdnwState.INITIALIZING)
                        Vungle.init(applicationId, context, object : InitCallback {
                            override fun onSuccess() {
                                FileUtil.saveAdnwState(mAppId, adNetworkKey, FileUtil.AdnwState.NOTHING)
                                LogUtil.debug("adfurikun", logTag + ": InitCallback.onSuccess")
                                adConfig = AdConfig()
                                adConfig?.let {
                                    it.setBackButtonImmediatelyEnabled(false)
                                    it.setImmersiveMode(true)
                                }
                            }

                            override fun onAutoCacheAdAvailable(placementId: String?) {
                                FileUtil.saveAdnwState(mAppId, adNetworkKey, FileUtil.AdnwState.NOTHING)
                                LogUtil.debug("adfurikun", logTag + ": InitCallback.onAutoCacheAdAvailable")
                            }

                            override fun onError(throwable: VungleException?) {
                                FileUtil.saveAdnwState(mAppId, adNetworkKey, FileUtil.AdnwState.NOTHING)
                                LogUtil.debug_e("adfurikun", logTag + ": InitCallback.onError, reason: " + throwable?.localizedMessage)
                            }
                        })
                    }
                }else{
                    LogUtil.debug("adfurikun", "$logTag: init is failed. placement_id is empty")
                    notifyInitFail("$logTag: init is failed. placement_id is empty")
                }
            }else{
                LogUtil.debug("adfurikun", "$logTag: init is failed. application_id is empty")
                notifyInitFail("$logTag: init is failed. application_id is empty")
            }
        }
    }

    override fun isProvideTestMode(): Boolean = false
    override fun isCheckParams(options: Bundle?): Boolean {
        var ret = false
        try{
            options?.let {
                // Both application_id and placement_reference_id must pass isAdNetworkParamsValid;
                // a null Bundle or any exception gives false.
                if (isAdNetworkParamsValid(it.getString("application_id"))
                    && isAdNetworkParamsValid(it.getString("placement_reference_id"))) {
                    ret = true
                }
            }
        }catch(_:Exception) {
        }
        return ret
    }

    override fun isPrepared(): Boolean {
            val ret = banner != null
            LogUtil.debug("adfurikun", "$logTag: try isPrepared: $ret")
            return ret
        }
    override fun play() {
        // renderAd and the viewable checker run once per playing state; without a fetched banner
        // the call reports PLAYER_ITEM_PLAY_FAILURE.
        if (banner != null) {
            if (!mIsPlaying) {
                mIsPlaying = true
                banner?.renderAd()
                createViewableChecker()
            }
        } else {
            notifyMovieFailed(
                AdfurikunMovieError(
                    AdfurikunMovieError.MovieErrorType.PLAYER_ITEM_PLAY_FAILURE
                )
            )
        }
    }

    override fun preload() {
        // Resetting the count gives every preload call the full adnwTimeout window for its
        // retries.
        setRetryCount(0)
        postPreload()
    }
}
