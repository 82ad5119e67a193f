package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Context

/**
 * Rectangle ads of an app id: load hands the listener an AdfurikunRectangleAdInfo whose view the app adds to its layout.
 */
class AdfurikunRectangleAd(val appId: String, context: Context) {
    private val mediator = NativeAdMediator(appId, AdNetworkWorkerCommon.AD_TYPE_RECTANGLE, RectangleWorker::createWorker)

    init {
        AdfurikunSdk.init(context)
    }

    fun setAdfurikunRectangleAdListener(listener: AdfurikunRectangleAdListener?) {
        mediator.listener = listener?.let {
            object : NativeAdMediator.Listener {
                override fun onLoadSuccess(adInfo: AdfurikunNativeAdInfo) = it.onLoadFinish(adInfo as? AdfurikunRectangleAdInfo, appId)
                override fun onLoadFail(error: AdfurikunMovieError) = it.onLoadError(error, appId)
            }
        }
    }

    fun load() = mediator.load()

    fun pause() = mediator.pause()

    fun resume() = mediator.resume()

    fun destroy() = mediator.destroy()
}
