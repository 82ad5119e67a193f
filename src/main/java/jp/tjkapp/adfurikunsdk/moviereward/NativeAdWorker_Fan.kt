/*
 * Adapts an Audience Network NativeAd to the SDK's worker life cycle. initWorker reads
 * placement_id from the options. preload builds and loads a NativeAd with one cached listener. In
 * onAdLoaded that listener builds a NativeAdLayout holding a MediaView and an AdOptionsView,
 * registers the layout for clicks and reports success with native or rectangle ad info. isPrepared
 * needs both a loaded ad and that layout, so it stays false until onAdLoaded has run. Clicks and
 * load errors come back through the same listener, and destroy releases the ad and drops the held
 * views and the listener.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import android.view.View

import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdOptionsView
import com.facebook.ads.MediaView
import com.facebook.ads.NativeAd
import com.facebook.ads.NativeAdLayout
import com.facebook.ads.NativeAdListener

/**
 * Facebook Audience Network native worker; the rectangle worker uses it as is. The ad view is a
 * NativeAdLayout holding the media view and the AdChoices view.
 */
open class NativeAdWorker_Fan(private val adNetworkKey: String) : NativeAdWorker() {
    override fun getAdNetworkKey(): String = adNetworkKey

    private var placementId: String? = null
    private var nativeAd: NativeAd? = null
    private var nativeAdLayout: NativeAdLayout? = null
    private var mediaView: MediaView? = null
    private var nativeAdListener: NativeAdListener? = null

    override fun getAdNetworkName(): String = "FAN"

    override fun isProvideTestMode(): Boolean = false

    override fun initWorker() {
        LogUtil.debug("adfurikun", "$logTag: init")
        // A null options bundle leaves placementId null, which the blank check below treats like
        // an empty id.
        placementId = getOptions()?.getString("placement_id")
        if (placementId.isNullOrBlank()) {
            val errText = "$logTag: init is failed. placement_id is empty"
            LogUtil.debug_e("adfurikun", errText)
            // initWorker still returns normally; preload later returns early for as long as
            // placementId stays blank.
            notifyInitFail(errText)
        }
    }

    override fun isCheckParams(options: Bundle?): Boolean = isAdNetworkParamsValid(options?.getString("placement_id"))

    /**
     * Both checks are needed because the layout is only created in onAdLoaded, after the SDK has
     * loaded the ad.
     */
    override fun isPrepared(): Boolean = nativeAd?.isAdLoaded == true && nativeAdLayout != null

    override fun getNativeAdView(): View? = nativeAdLayout

    override fun preload() {
        if (mIsLoading) {
            LogUtil.debug("adfurikun", "$logTag: preload - already loading... skip")
            return
        }
        // Without an app context or a placement id, preload returns before super.preload is
        // called.
        val context = AdfurikunSdk.getAppContext() ?: return
        if (placementId.isNullOrBlank()) return
        super.preload()
        // Any earlier NativeAd is destroyed before the new one replaces it. The old layout and
        // media view stay until onAdLoaded of the new ad replaces them, but isPrepared is false
        // meanwhile because the new ad is not loaded yet.
        nativeAd?.destroy()
        val ad = NativeAd(context, placementId)
        nativeAd = ad
        ad.loadAd(ad.buildLoadAdConfig().withAdListener(getNativeAdListener()).build())
    }

    override fun play() {
        super.play()
        createViewableChecker()
    }

    /**
     * The views that take the click; without them the whole ad view does.
     */
    fun registerClickableViews(clickableViews: ArrayList<View>?) {
        val ad = nativeAd ?: return
        val layout = nativeAdLayout ?: return
        // Unregistering first lets this run more than once on the same ad: onAdLoaded registers
        // the whole layout, and a caller may later pass its own views.
        ad.unregisterView()
        // A null list makes the layout itself the only clickable view.
        ad.registerViewForInteraction(layout, mediaView, clickableViews ?: arrayListOf<View>(layout))
    }

    override fun destroy() {
        super.destroy()
        nativeAd?.destroy()
        nativeAd = null
        nativeAdLayout = null
        mediaView = null
        nativeAdListener = null
    }

    /**
     * Built once and reused by every preload until destroy clears it, so the NativeAds loaded
     * between destroys share one listener.
     */
    private fun getNativeAdListener(): NativeAdListener {
        if (nativeAdListener == null) {
            nativeAdListener = object : NativeAdListener {
                override fun onMediaDownloaded(ad: Ad) {
                    LogUtil.debug("adfurikun", "$logTag: NativeAdListener.onMediaDownloaded")
                }

                override fun onError(ad: Ad, adError: AdError) {
                    LogUtil.debug("adfurikun", "$logTag: NativeAdListener.onError code: ${adError.errorCode}, message: ${adError.errorMessage}")
                    // Unlike onAdLoaded, errors are not matched against the current nativeAd, so
                    // an error from an ad replaced by a later preload is reported as well.
                    sendLoadFail(adNetworkKey, adError.errorCode, adError.errorMessage, isCallback = true)
                    notifyLoadFail(AdNetworkError(adNetworkKey, adError.errorCode, adError.errorMessage))
                }

                override fun onAdLoaded(ad: Ad) {
                    LogUtil.debug("adfurikun", "$logTag: NativeAdListener.onAdLoaded")
                    // Callbacks for an ad other than the current nativeAd are ignored, e.g. one
                    // replaced by a later preload, or any ad once destroy has set nativeAd to
                    // null.
                    val loadedAd = nativeAd?.takeIf { it == ad } ?: return
                    val context = AdfurikunSdk.getAppContext() ?: return
                    val layout = NativeAdLayout(context)
                    val media = MediaView(context)
                    layout.addView(media)
                    // The AdOptionsView is tied to both the loaded ad and the layout. Both child
                    // views are added before the layout is published in nativeAdLayout, which
                    // makes isPrepared true.
                    layout.addView(AdOptionsView(context, loadedAd, layout))
                    nativeAdLayout = layout
                    mediaView = media
                    // Registration needs nativeAdLayout and mediaView, which are set just above;
                    // passing null makes the whole layout clickable.
                    registerClickableViews(null)
                    // isNativeAd picks the info type. Native info also carries the headline and
                    // body text, with "" where the ad has none; otherwise rectangle info is sent.
                    notifyLoadSuccess(
                        if (isNativeAd()) AdfurikunNativeAdInfo(this@NativeAdWorker_Fan, adNetworkKey, placementId, loadedAd.adHeadline ?: "", loadedAd.adBodyText ?: "")
                        else AdfurikunRectangleAdInfo(this@NativeAdWorker_Fan, adNetworkKey, placementId)
                    )
                }

                override fun onAdClicked(ad: Ad) {
                    LogUtil.debug("adfurikun", "$logTag: NativeAdListener.onAdClicked")
                    notifyClick()
                }

                override fun onLoggingImpression(ad: Ad) {
                    LogUtil.debug("adfurikun", "$logTag: NativeAdListener.onLoggingImpression")
                }
            }
        }
        // The assertion holds because the field was set just above if it was null, and nothing in
        // between clears it.
        return nativeAdListener!!
    }
}
