/*
 * Follows the same flow as AdMobHighBanner, on a PublisherAdView. One view is created on the first
 * load and reused, the listener is built once, isPrepared follows the latest request, and destroy
 * resets everything for a fresh start. Load failures reach the AdMobLowerBannerListener as a bare
 * error code.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.os.Bundle
import android.view.View
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.doubleclick.PublisherAdView

class AdMobLowerBanner {
    private var bannerView: PublisherAdView? = null
    private var adListener: AdListener? = null
    private var bannerListener: AdMobLowerBannerListener? = null
    private var isLoaded = false

    fun setListener(listener: AdMobLowerBannerListener?) {
        bannerListener = listener
    }

    fun isPrepared(): Boolean {
        return isLoaded
    }

    fun load(
        activity: Activity?,
        adUnitId: String?,
        isRectangle: Boolean,
        useFiveCustomEvent: Boolean,
        customEventClass: Class<DfpFiveCustomEventAdapter>,
        customEventParams: Bundle?,
        userConsent: Boolean?
    ) {
        // A null activity or a blank ad unit id ends the call silently, with no request and no
        // callback.
        if (activity == null || adUnitId.isNullOrBlank()) return
        // Only a new view takes adUnitId and the size; later loads on the same view keep the first
        // ones.
        val view = bannerView ?: PublisherAdView(activity).apply {
            this.adUnitId = adUnitId
            setAdSize(if (isRectangle) AdSize.MEDIUM_RECTANGLE else AdSize.BANNER)
            adListener = this@AdMobLowerBanner.getAdListener()
        }
        bannerView = view
        val adBuilder = AdRequest.Builder()
        // npa is "0" with consent and "1" without; unknown consent sends no bundle.
        userConsent?.let {
            val b = Bundle()
            b.putString("npa", if (it) "0" else "1")
            adBuilder.addNetworkExtrasBundle(AdMobAdapter::class.java, b)
        }
        if (useFiveCustomEvent && customEventParams != null) {
            adBuilder.addCustomEventExtrasBundle(customEventClass, customEventParams)
        }
        // Reset first, so an earlier success does not report the view as prepared during this
        // request.
        isLoaded = false
        view.loadAd(adBuilder.build())
    }

    fun getBannerView(): View? {
        return bannerView
    }

    fun pause() {
        bannerView?.pause()
    }

    fun resume() {
        bannerView?.resume()
    }

    /**
     * After this, load builds a new PublisherAdView and a new listener.
     */
    fun destroy() {
        bannerView?.destroy()
        bannerView = null
        adListener = null
        bannerListener = null
        isLoaded = false
    }

    private fun getAdListener(): AdListener? {
        if (adListener == null) {
            adListener = object : AdListener() {
                override fun onAdLoaded() {
                    isLoaded = true
                    bannerListener?.onLoadSuccess()
                }

                // Only the numeric code is forwarded.
                override fun onAdFailedToLoad(errorCode: Int) {
                    isLoaded = false
                    bannerListener?.onLoadFail(errorCode)
                }

                override fun onAdClicked() {
                    bannerListener?.onClick()
                }
            }
        }
        return adListener
    }
}
