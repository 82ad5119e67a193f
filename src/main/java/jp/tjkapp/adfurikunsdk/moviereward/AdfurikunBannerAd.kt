package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Context

/**
 * Banner ads of an app id: load hands the listener an AdfurikunBannerAdInfo whose view the app adds to its layout.
 */
class AdfurikunBannerAd(val appId: String, context: Context) {
    private val mediator = NativeAdMediator(appId, AdNetworkWorkerCommon.AD_TYPE_BANNER, BannerWorker::createWorker)

    init {
        AdfurikunSdk.init(context)
    }

    fun setAdfurikunBannerAdListener(listener: AdfurikunBannerAdListener?) {
        mediator.listener = listener?.let {
            object : NativeAdMediator.Listener {
                override fun onLoadSuccess(adInfo: AdfurikunNativeAdInfo) = it.onLoadFinish(adInfo as? AdfurikunBannerAdInfo, appId)
                override fun onLoadFail(error: AdfurikunMovieError) = it.onLoadError(error, appId)
            }
        }
    }

    fun load() = mediator.load()

    fun pause() = mediator.pause()

    fun resume() = mediator.resume()

    fun destroy() = mediator.destroy()
}
