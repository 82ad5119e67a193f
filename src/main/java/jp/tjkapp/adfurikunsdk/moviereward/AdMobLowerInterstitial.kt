/*
 * Wraps the older AdMob InterstitialAd object. init creates it for an activity and unit id and
 * attaches a single shared AdListener. load and play act on that object, and isLoading and
 * isPrepared read its state. The AdListener passes AdMob events on to the listener set through
 * setListener, which is read when each event fires.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.os.Bundle
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd

class AdMobLowerInterstitial {
    private var interstitialAd: InterstitialAd? = null
    private var adListener: AdListener? = null
    private var fullScreenListener: AdMobLowerFullScreenListener? = null

    fun init(activity: Activity?, adUnitId: String?) {
        // A null activity or a null or blank id leaves interstitialAd null. Then load and play do
        // nothing, and the status checks return false.
        if (activity == null || adUnitId.isNullOrBlank()) return
        val ad = InterstitialAd(activity)
        interstitialAd = ad
        ad.apply {
            this.adUnitId = adUnitId
            // Inside apply, a bare adListener would mean the InterstitialAd's own property. The
            // qualified call reaches this class's getAdListener, which also caches the listener in
            // its field.
            adListener = this@AdMobLowerInterstitial.getAdListener()
        }
    }

    fun isLoading(): Boolean {
        return interstitialAd?.isLoading ?: false
    }

    fun isPrepared(): Boolean {
        return interstitialAd?.isLoaded ?: false
    }

    fun load(userConsent: Boolean?) {
        val adBuilder = AdRequest.Builder()
        userConsent?.let {
            val b = Bundle()
            // Consent true sends "0" and false sends "1"; null consent adds no extras.
            b.putString("npa", if (it) "0" else "1")
            adBuilder.addNetworkExtrasBundle(AdMobAdapter::class.java, b)
        }
        interstitialAd?.loadAd(adBuilder.build())
    }

    fun play() {
        interstitialAd?.show()
    }

    fun setListener(listener: AdMobLowerFullScreenListener?) {
        fullScreenListener = listener
    }

    fun destroy() {
        interstitialAd = null
        adListener = null
        fullScreenListener = null
    }

    private fun getAdListener(): AdListener? {
        if (adListener == null) {
            adListener = object : AdListener() {
                override fun onAdClicked() {
                    fullScreenListener?.onAdClicked()
                }

                override fun onAdClosed() {
                    // A close is reported both as the end of playback and as a close, in that
                    // order.
                    fullScreenListener?.onFinishPlaying()
                    fullScreenListener?.onAdClose()
                }

                override fun onAdFailedToLoad(adError: Int) {
                    // This older callback supplies only an int code, so no message is passed on.
                    fullScreenListener?.onPrepareFailure(adError)
                }

                override fun onAdImpression() {
                }

                override fun onAdLoaded() {
                    fullScreenListener?.onPrepareSuccess()
                }

                override fun onAdOpened() {
                    fullScreenListener?.onStartPlaying()
                }
            }
        }
        return adListener
    }
}
