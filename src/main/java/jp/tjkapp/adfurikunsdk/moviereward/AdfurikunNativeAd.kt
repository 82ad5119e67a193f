package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Context

/**
 * Native ads of an app id: load(width, height) hands the listener an AdfurikunNativeAdInfo whose ad view, sized to fit,
 * the app adds to its layout.
 */
open class AdfurikunNativeAd @JvmOverloads constructor(val appId: String, context: Context, adType: Int = AdNetworkWorkerCommon.AD_TYPE_NATIVE) {
    private var worker: NativeAdWorker? = null
    private var width = 0
    private var height = 0
    private val mediator = NativeAdMediator(appId, adType) { createWorker(it)?.also { created -> worker = created } }

    init {
        AdfurikunSdk.init(context)
    }

    protected open fun createWorker(adNetworkKey: String): NativeAdWorker? = NativeAdWorker.createWorker(adNetworkKey)

    fun setAdfurikunNativeAdListener(listener: AdfurikunNativeAdListener?) {
        mediator.listener = listener?.let {
            object : NativeAdMediator.Listener {
                override fun onLoadSuccess(adInfo: AdfurikunNativeAdInfo) {
                    worker?.setup(width, height)
                    it.onLoadFinish(adInfo, appId)
                }
                override fun onLoadFail(error: AdfurikunMovieError) = it.onLoadError(error, appId)
                override fun onMovieStart(adNetworkKey: String) = it.onMovieStart(adNetworkKey)
                override fun onMovieFinish(adNetworkKey: String, isVideo: Boolean) = it.onMovieFinish(adNetworkKey, isVideo)
                override fun onClick(adNetworkKey: String) = it.onClick(adNetworkKey)
            }
        }
    }

    /** Loads an ad whose view fits width x height pixels. */
    fun load(width: Int, height: Int) {
        this.width = width
        this.height = height
        mediator.load()
    }

    fun pause() = mediator.pause()

    fun resume() = mediator.resume()

    fun destroy() = mediator.destroy()
}
