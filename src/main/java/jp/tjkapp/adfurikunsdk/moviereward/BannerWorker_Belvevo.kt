/*
 * Shows a Belvevo banner through the worker's common load, play and destroy flow. initWorker must
 * run first, because preload and play only act once an AdBanner exists. preload clears adReceived
 * and asks the banner to load. The shared listener then reports the result: onReceiveAd builds the
 * ad info keyed by frame_id and reports success, and onFailure reports "no fill". destroy releases
 * the banner, empties the layout and drops the listener, so a later initWorker starts from
 * scratch.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout

import net.belvevo.listener.AdBannerListener
import net.belvevo.view.AdBanner

/**
 * Belvevo banner worker. The AdBanner is built at init from the current Activity and wrapped in a
 * FrameLayout, which is the view handed out.
 */
open class BannerWorker_Belvevo(private val adNetworkKey: String)
    :BannerWorker(){
    override fun getAdNetworkKey(): String = adNetworkKey

    private var adBanner: AdBanner? = null
    private var frameLayout: FrameLayout? = null
    private var adBannerListener: AdBannerListener? = null
    /**
     * True from onReceiveAd until the next preload; isPrepared needs both this flag and a non-null
     * adBanner.
     */
    private var adReceived = false
    /**
     * Read from the "frame_id" option in initWorker, or "" when that option is absent; it is also
     * used as the id of the ad info built on success.
     */
    private var frameId = ""

    override fun getAdNetworkName(): String = "Belvevo"

    override fun isProvideTestMode(): Boolean = false

    /**
     * Builds the listener lazily and returns the same one on later calls; destroy clears it, so
     * only a fresh initWorker builds a new one.
     */
    private fun getAdBannerListener(): AdBannerListener?{
        if (adBannerListener == null){
            adBannerListener = object : AdBannerListener() {
                override fun onFailure(banner: AdBanner?, e: Exception?) {
                    super.onFailure(banner, e)
                    LogUtil.detail("adfurikun", "$logTag: AdBannerListener.onFailure")
                    //NG
                    sendLoadFail(this@BannerWorker_Belvevo.adNetworkKey, errorMessage = "no fill")
                    notifyLoadFail(AdNetworkError(adNetworkKey, errorMessage = "no fill"))
                }

                override fun onReceiveAd(banner: AdBanner?) {
                    super.onReceiveAd(banner)
                    LogUtil.detail("adfurikun", "$logTag: AdBannerListener.onReceiveAd")
                    //OK

                    val nativeAdInfo: AdfurikunNativeAdInfo
                    // isRectangle() chooses a rectangle or a banner ad info; both wrap this worker
                    // and frameId.
                    if (isRectangle()) {
                        nativeAdInfo = AdfurikunRectangleAdInfo(this@BannerWorker_Belvevo, adNetworkKey, frameId)
                    } else {
                        nativeAdInfo = AdfurikunBannerAdInfo(this@BannerWorker_Belvevo, adNetworkKey, frameId)
                    }
                    notifyLoadSuccess(nativeAdInfo)

                    // This is set after notifyLoadSuccess; preload resets it for the next ad.
                    adReceived = true
                }

                override fun onTapAd(banner: AdBanner?) {
                    super.onTapAd(banner)
                    LogUtil.detail("adfurikun", "$logTag: AdBannerListener.onTapAd")
                }

                // onTapAd above only logs; a click is reported to the worker only when the SDK
                // calls onBackApplication.
                override fun onBackApplication(banner: AdBanner?) {
                    super.onBackApplication(banner)
                    LogUtil.detail("adfurikun", "$logTag: AdBannerListener.onBackApplication")

                    notifyClick()
                }
            }
        }
        return adBannerListener
    }

    override fun destroy() {
        super.destroy()
        // The banner is destroyed before its FrameLayout is emptied, and every reference is nulled
        // so isPrepared and play see no ad.
        adBanner?.destroy()
        adBanner = null
        frameLayout?.removeAllViews()
        frameLayout = null
        adBannerListener = null
    }

    override fun getNativeAdView(): View? {
        return frameLayout
    }


    override fun initWorker() {
        LogUtil.debug("adfurikun", "$logTag: init")

        frameId = getOptions()?.getString("frame_id") ?: ""
        // A blank frame_id fails init. A missing Activity builds nothing and reports no failure,
        // so preload then does nothing and play reports PLAYER_ITEM_PLAY_FAILURE.
        if(!frameId.isNullOrBlank()) {
            val context = AdfurikunSdk.getCurrentActivity()
            if (context != null) {
                adBanner = AdBanner(context, frameId, this.getAdBannerListener())

                frameLayout = FrameLayout(context)
                frameLayout?.addView(adBanner)
            }
        }else{
            val errText = "$logTag: init is failed. frame_id is empty"
            LogUtil.debug_e("adfurikun", errText)
            notifyInitFail(errText)
        }
    }

    override fun isCheckParams(options: Bundle?): Boolean {
        var ret = false
        try{
            options?.let {
                // Returns true only for a non-null Bundle whose frame_id passes
                // isAdNetworkParamsValid; any exception while reading leaves the result false.
                if (isAdNetworkParamsValid(it.getString("frame_id"))) {
                    ret = true
                }
            }
        }catch(_:Exception) {
        }
        return ret
    }

    override fun isPrepared(): Boolean {
            val ret = adBanner != null && adReceived
            LogUtil.debug("adfurikun", logTag + ": try isPrepared: " + ret)
            return ret
        }

    /**
     * Nothing is rendered here, since the ad is already inside the FrameLayout; the first call
     * sets mIsPlaying and starts the viewable checker, and repeat calls do nothing.
     */
    override fun play() {
        if (adBanner != null) {
            if (!mIsPlaying) {
                mIsPlaying = true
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
        if (mIsLoading){
            LogUtil.debug("adfurikun", "$logTag: preload - already loading... skip")
            return
        }

        if (adBanner != null) {
            super.preload()
            // super.preload() runs before adReceived is cleared and load starts, so a stale ad
            // never counts as prepared while the new request is pending.
            adReceived = false
            adBanner?.load()
        }
    }

    companion object {
    }
}
