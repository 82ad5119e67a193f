package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity

/** Public entry of rewarded video: loads the app id's ad networks and plays the first prepared one. */
open class AdfurikunMovieReward internal constructor(appId: String?, activity: Activity?, adType: Int) {
    init {
        AdfurikunSdk.init(activity)
    }

    private val mediator = MovieMediator(appId ?: "", adType)

    constructor(appId: String?, activity: Activity?) : this(appId, activity, AdNetworkWorkerCommon.AD_TYPE_REWARD)

    fun setAdfurikunMovieRewardListener(listener: AdfurikunMovieRewardListener?) {
        mediator.listener = listener
    }

    fun removeAdfurikunMovieRewardListener() {
        mediator.listener = null
    }

    fun load() = mediator.load()

    fun isPrepared(): Boolean = mediator.isPrepared()

    fun play() = mediator.play(null)

    fun play(extras: Map<String, Any?>?) = mediator.play(extras)
}
