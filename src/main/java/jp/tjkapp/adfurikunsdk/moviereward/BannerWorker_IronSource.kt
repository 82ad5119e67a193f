/*
 * Loads IronSource demand-only banners and rectangles for a configured instance id and hands the
 * resulting layout to the banner framework. initWorker starts the demand-only SDK with the app
 * key, applies privacy metadata and stamps the worker with a global counter. The banner layout is
 * kept in one companion-level weak reference that every IronSource banner worker shares. Each
 * preload destroys any banner held there and creates, listens to and loads a new one. Its listener
 * handles only callbacks for this worker's instance id, and destroy releases the shared banner
 * only for the most recently initialized worker.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import android.view.View

import com.ironsource.mediationsdk.ISBannerSize
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyBannerLayout
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyBannerListener
import com.ironsource.mediationsdk.logger.IronSourceError

import java.lang.ref.WeakReference

open class BannerWorker_IronSource(private val adNetworkKey: String) : BannerWorker() {
    override fun getAdNetworkKey(): String = adNetworkKey

    companion object {
        /**
         * Increased on each initWorker that finds an app key; its current value identifies the
         * newest worker.
         */
        private var instanceCounter = 0L
        /**
         * Weak, so the reference alone does not keep the layout alive; play, isPrepared and
         * getNativeAdView all treat a cleared reference as having no ad.
         */
        private var bannerLayoutRef: WeakReference<ISDemandOnlyBannerLayout> = WeakReference(null)
    }

    /**
     * Used for loading, destroying and filtering callbacks; while it is null or blank every
     * listener callback is ignored.
     */
    private var instanceId: String? = null

    // Only the most recently initialized worker releases the shared banner
    private var loadId = 0L

    /**
     * Reset at the start of each preload and set only after the matching load callback, so a
     * layout created but not yet filled does not count as ready.
     */
    private var isAdLoaded = false

    /**
     * Without a current activity nothing happens and no failure is reported; with an activity but
     * no app_key, notifyInitFail is sent.
     */
    override fun initWorker() {
        LogUtil.debug("adfurikun", "${logTag}: init")
        AdfurikunSdk.getCurrentActivity()?.let { activity ->
            getOptions()?.getString("app_key")?.let { appKey ->
                instanceCounter++
                loadId = instanceCounter
                instanceId = getOptions()?.getString("instance_id")

                // Demand-only mode is started for rewarded video, interstitial and banner units
                // together.
                IronSource.initISDemandOnly(
                    activity.applicationContext,
                    appKey,
                    IronSource.AD_UNIT.REWARDED_VIDEO,
                    IronSource.AD_UNIT.INTERSTITIAL,
                    IronSource.AD_UNIT.BANNER
                )

                AdfurikunMovieOptions.let { options ->
                    options.isChildDirected?.let { child ->
                        IronSource.setMetaData("is_child_directed", child.toString())
                    }
                    // The families flag sets device-id opt-out and, unless child-directed is
                    // already true, also the child flag: isChildDirected null and family true
                    // writes "true", while isChildDirected true keeps "true" whatever family is.
                    options.isGoogleFamiliesPolicy?.let { family ->
                        IronSource.setMetaData("is_deviceid_optout", family.toString())
                        if (options.isChildDirected != true) {
                            IronSource.setMetaData("is_child_directed", family.toString())
                        }
                    }
                    options.hasUserConsent?.let { consent ->
                        IronSource.setConsent(consent)
                    }
                }
                LogUtil.debug("adfurikun", "${logTag}: init success")
            } ?: run {
                val message = logTag + ": init is failed. app_key is empty"
                LogUtil.debug_e("adfurikun", message)
                notifyInitFail(message)
            }
        }
    }

    /**
     * Needs both a live layout and a completed load; a second call while already playing does
     * nothing.
     */
    override fun play() {
        if (bannerLayoutRef.get() == null || !isAdLoaded) {
            notifyMovieFailed(AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.PLAYER_ITEM_PLAY_FAILURE))
            return
        }
        if (mIsPlaying) return

        mIsPlaying = true
        createViewableChecker()
    }

    override fun preload() {
        // Prevents overlapping loads from replacing the shared banner while a load is in flight.
        if (mIsLoading) {
            LogUtil.debug("adfurikun", "${logTag}: preload - already loading... skip")
            return
        }

        // Returns before super.preload and before setting mIsLoading, so a missing activity leaves
        // the worker idle.
        val activity = AdfurikunSdk.getCurrentActivity() ?: return

        super.preload()
        mIsLoading = true
        // Any banner still referenced is destroyed using this worker's instance id before a new
        // one is created.
        if (null != bannerLayoutRef.get()) {
            IronSource.destroyISDemandOnlyBanner(instanceId)
        }
        // Clearing the reference and the loaded flag makes play and isPrepared report not ready
        // until the new load succeeds.
        bannerLayoutRef = WeakReference(null)
        isAdLoaded = false
        val bannerLayout = IronSource.createBannerForDemandOnly(
            activity,
            if (isRectangle()) {
                ISBannerSize.RECTANGLE
            } else {
                ISBannerSize.BANNER
            }
        )
        bannerLayout.setBannerDemandOnlyListener(object : ISDemandOnlyBannerListener {
            override fun onBannerAdLoaded(instanceId: String?) {
                // Events are handled only when they carry this worker's non-blank instance id; the
                // same check appears in every callback.
                if (!this@BannerWorker_IronSource.instanceId.isNullOrBlank()
                    && instanceId == this@BannerWorker_IronSource.instanceId) {
                    LogUtil.debug("adfurikun", "${logTag}: ISDemandOnlyBannerListener.onBannerAdLoaded instanceId: $instanceId")
                    val adInfo =
                        if (isRectangle()) {
                            AdfurikunRectangleAdInfo(this@BannerWorker_IronSource, adNetworkKey, this@BannerWorker_IronSource.instanceId)
                        } else {
                            AdfurikunBannerAdInfo(this@BannerWorker_IronSource, adNetworkKey, this@BannerWorker_IronSource.instanceId)
                        }
                    notifyLoadSuccess(adInfo)
                    isAdLoaded = true
                }
            }

            override fun onBannerAdShown(instanceId: String?) {
                if (!this@BannerWorker_IronSource.instanceId.isNullOrBlank()
                    && instanceId == this@BannerWorker_IronSource.instanceId) {
                    LogUtil.debug("adfurikun", "${logTag}: ISDemandOnlyBannerListener.onBannerAdShown instanceId: $instanceId")
                }
            }

            override fun onBannerAdClicked(instanceId: String?) {
                if (!this@BannerWorker_IronSource.instanceId.isNullOrBlank()
                    && instanceId == this@BannerWorker_IronSource.instanceId) {
                    LogUtil.debug("adfurikun", "${logTag}: ISDemandOnlyBannerListener.onBannerAdClicked instanceId: $instanceId")
                    notifyClick()
                }
            }

            override fun onBannerAdLeftApplication(instanceId: String?) {
                if (!this@BannerWorker_IronSource.instanceId.isNullOrBlank()
                    && instanceId == this@BannerWorker_IronSource.instanceId) {
                    LogUtil.debug("adfurikun", "${logTag}: ISDemandOnlyBannerListener.onBannerAdLeftApplication instanceId: $instanceId")
                }
            }

            override fun onBannerAdLoadFailed(instanceId: String?, error: IronSourceError?) {
                if (!this@BannerWorker_IronSource.instanceId.isNullOrBlank()
                    && instanceId == this@BannerWorker_IronSource.instanceId) {
                    LogUtil.debug(
                        "adfurikun",
                        "${logTag}: ISDemandOnlyBannerListener.onBannerAdLoadFailed instanceId: $instanceId, errorCode: ${error?.errorCode}, errorMessage: ${error?.errorMessage}"
                    )
                    // A missing error is reported as code 0 with an empty message, both to the
                    // load-fail report and to the listener.
                    sendLoadFail(adNetworkKey, error?.errorCode ?: 0, error?.errorMessage ?: "")
                    notifyLoadFail(
                        AdNetworkError(
                            adNetworkKey,
                            error?.errorCode ?: 0,
                            error?.errorMessage ?: ""
                        )
                    )
                }
            }
        })

        bannerLayoutRef = WeakReference(bannerLayout)
        IronSource.loadISDemandOnlyBanner(activity, bannerLayoutRef.get(), instanceId)
    }

    override fun destroy() {
        super.destroy()
        // Example: workers A and B initialize in turn and get loadId 1 and 2, leaving the counter
        // at 2; A.destroy leaves the shared banner alone, B.destroy removes its listener, destroys
        // it and clears the reference.
        if (instanceCounter == loadId) {
            bannerLayoutRef.get()?.let {
                it.removeBannerListener()
                IronSource.destroyISDemandOnlyBanner(instanceId)
            }
            bannerLayoutRef = WeakReference(null)
        }
    }

    override fun getAdNetworkName(): String = "IronSource"

    override fun getNativeAdView(): View? = bannerLayoutRef.get()

    /**
     * Both app_key and instance_id must pass isAdNetworkParamsValid; any exception counts as
     * invalid.
     */
    override fun isCheckParams(options: Bundle?): Boolean {
        if (options == null) return false
        return try {
            isAdNetworkParamsValid(options.getString("app_key"))
                    && isAdNetworkParamsValid(options.getString("instance_id"))
        } catch (ex: Exception) {
            false
        }
    }

    override fun isProvideTestMode(): Boolean = false

    override fun isPrepared(): Boolean {
        return (bannerLayoutRef.get() != null && isAdLoaded).also {
            LogUtil.debug("adfurikun", "${logTag}: try isPrepared: $it")
        }
    }
}
