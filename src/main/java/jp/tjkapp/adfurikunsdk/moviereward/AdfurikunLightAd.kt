package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import java.util.UUID

/**
 * The light ad of an app id: fetches its config, loads the Five ad through LightAdWorker_FiveCustom and hands the
 * AdfurikunRectangleAdInfo (its FiveParts hold the ad's view) and the ad's events to the app's listener.
 */
class AdfurikunLightAd(val appId: String, activity: Activity, private val listener: NativeAdWorker.WorkerListener) :
    BaseMediatorCommon() {
    private var worker: LightAdWorker_FiveCustom? = null

    init {
        AdfurikunSdk.init(activity)
        AdfurikunSdk.setActivity(activity)
    }

    fun load() {
        val getInfo = GetInfo(appId, null, AdNetworkWorkerCommon.AD_TYPE_RECTANGLE, UUID.randomUUID().toString())
        mGetInfo = getInfo
        getInfo.setGetInfoListener(object : GetInfo.GetInfoListener {
            override fun updateSuccess(adInfo: AdInfo?) {
                val detail = adInfo?.adInfoDetailArray?.firstOrNull { it.adNetworkKey == FIVE_KEY }
                if (detail == null) {
                    listener.onLoadFail(AdNetworkError(FIVE_KEY, errorMessage = "no light ad in the config"))
                    return
                }
                worker = LightAdWorker_FiveCustom(FIVE_KEY).also {
                    it.workerListener = listener
                    it.init(appId, FIVE_KEY, detail.convertParamToBundle(), this@AdfurikunLightAd)
                    it.preload()
                }
            }

            override fun updateFail(type: Int, message: String?, t: Exception?) {
                listener.onLoadFail(AdNetworkError(FIVE_KEY, type, message))
            }
        })
        getInfo.forceUpdate()
    }

    fun pause() {
        worker?.pause()
    }

    fun resume() {
        worker?.resume()
    }

    fun destroy() {
        worker?.destroy()
        worker = null
        mGetInfo?.destroy()
    }

    companion object {
        private const val FIVE_KEY = "6018"
    }
}
