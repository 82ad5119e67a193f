/*
 * Wraps an AdMob rewarded ad for one ad unit. init stores the unit id, and load requests an ad
 * whose callback caches it in rewardedAd. play shows the cached ad. Load and show outcomes go to
 * the listener set with setListener, which is read when each event fires, so it can be set after
 * load. The cached ad is cleared when the ad closes or fails to show. After destroy, load does
 * nothing until init is called again.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.os.Bundle
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

class AdMobHighReward {
    private var rewardedAd: RewardedAd? = null
    private var loadCallback: RewardedAdLoadCallback? = null
    private var fullScreenListener: AdMobHighFullScreenListener? = null
    private var adUnitId = ""

    fun init(adUnitId: String?) {
        this.adUnitId = adUnitId ?: ""
    }

    fun isPrepared(): Boolean {
        return rewardedAd != null
    }

    fun load(activity: Activity?, userConsent: Boolean?) {
        // Skips the request when there is no activity, the unit id is blank (including after
        // destroy) or an ad is already cached. A second load issued while the first is still
        // pending is not blocked.
        if (activity == null || adUnitId.isBlank() || isPrepared()) return
        val adBuilder = AdRequest.Builder()
        userConsent?.let {
            val b = Bundle()
            // Consent true sends "0" and false sends "1"; null consent adds no extras bundle at
            // all.
            b.putString("npa", if (it) "0" else "1")
            adBuilder.addNetworkExtrasBundle(AdMobAdapter::class.java, b)
        }
        // Every load reuses the one cached callback object.
        val callback = getLoadCallback()
        if (callback != null) {
            RewardedAd.load(activity, adUnitId, adBuilder.build(), callback)
        }
    }

    fun setListener(listener: AdMobHighFullScreenListener?) {
        fullScreenListener = listener
    }

    fun play(activity: Activity?) {
        val act = activity ?: return
        val ad = rewardedAd ?: return
        // A new content callback is attached on each show, so that closing or failing clears
        // rewardedAd.
        ad.fullScreenContentCallback = createFullScreenCallback()
        // Earning the reward is what reports onFinishPlaying; closing reports only onAdClose.
        ad.show(act, OnUserEarnedRewardListener {
            fullScreenListener?.onFinishPlaying()
        })
    }

    fun destroy() {
        rewardedAd = null
        loadCallback = null
        fullScreenListener = null
        adUnitId = ""
    }

    private fun getLoadCallback(): RewardedAdLoadCallback? {
        if (loadCallback == null) {
            loadCallback = object : RewardedAdLoadCallback() {
                override fun onAdLoaded(ad: RewardedAd) {
                    // Caching the ad here makes isPrepared true and gives play something to show.
                    rewardedAd = ad
                    fullScreenListener?.onPrepareSuccess()
                }

                override fun onAdFailedToLoad(err: LoadAdError) {
                    rewardedAd = null
                    fullScreenListener?.onPrepareFailure(err.code, err.message)
                }
            }
        }
        return loadCallback
    }

    private fun createFullScreenCallback(): FullScreenContentCallback {
        return object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                super.onAdDismissedFullScreenContent()
                fullScreenListener?.onAdClose()
                // Clearing the ad after it closes means each loaded ad is shown once, and load
                // must run again before the next play.
                rewardedAd = null
            }

            override fun onAdFailedToShowFullScreenContent(err: AdError) {
                super.onAdFailedToShowFullScreenContent(err)
                fullScreenListener?.onFailedPlaying(err.code, err.message)
                rewardedAd = null
            }

            override fun onAdImpression() {
                super.onAdImpression()
            }

            override fun onAdShowedFullScreenContent() {
                super.onAdShowedFullScreenContent()
                fullScreenListener?.onStartPlaying()
            }
        }
    }
}
