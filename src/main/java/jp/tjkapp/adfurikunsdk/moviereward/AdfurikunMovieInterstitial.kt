package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity

/** Public entry of interstitial video: AdfurikunMovieReward on the interstitial ad type. */
class AdfurikunMovieInterstitial(appId: String?, activity: Activity?) :
    AdfurikunMovieReward(appId, activity, AdNetworkWorkerCommon.AD_TYPE_INTERSTITIAL)
