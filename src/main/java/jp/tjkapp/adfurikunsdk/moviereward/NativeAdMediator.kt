/*
 * load resets the state on the main thread and asks GetInfo for the config. Its success callback
 * sends the init and load events and starts loadNextAd, which walks the entries with detailIndex.
 * One worker is held at a time: a failed worker is destroyed and replaced by the next entry's, and
 * the first success is played and handed to the listener. Running out of entries fails with NO_AD.
 * loading guards both ends, so a config or failure arriving when no load is running is dropped,
 * and destroy clears loading along with the listener.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import java.util.UUID

/**
 * Loads the ad of a banner, rectangle or native app id: the config's ad networks in order, a worker each from
 * createWorker, the first one loaded goes to the listener; a network that is absent or fails hands on to the next.
 */
internal class NativeAdMediator(
    val appId: String,
    adType: Int,
    private val createWorker: (String) -> NativeAdWorker?,
) : BaseMediatorCommon() {

    interface Listener {
        fun onLoadSuccess(adInfo: AdfurikunNativeAdInfo)
        fun onLoadFail(error: AdfurikunMovieError)
        fun onMovieStart(adNetworkKey: String) {}
        fun onMovieFinish(adNetworkKey: String, isVideo: Boolean) {}
        fun onClick(adNetworkKey: String) {}
    }

    var listener: Listener? = null
    private var loading = false
    private var details: List<AdInfoDetail> = emptyList()
    /**
     * Starts at -1 so the first ++ in loadNextAd reads entry 0.
     */
    private var detailIndex = -1
    private var worker: NativeAdWorker? = null
    private var errors = ArrayList<AdNetworkError>()

    private val workerListener = object : NativeAdWorker.WorkerListener {
        override fun onLoadSuccess(adInfo: AdfurikunNativeAdInfo) {
            // Cleared right away so load can run again; the worker is played and reported on a
            // later main-thread turn.
            loading = false
            // Posted: some workers build their view right after reporting the load.
            AdfurikunSdk.getMainThreadHandler()?.post {
                worker?.play()
                listener?.onLoadSuccess(adInfo)
            }
        }
        // The failed worker is destroyed before the next is created, so only one stays alive.
        override fun onLoadFail(adNetworkError: AdNetworkError) {
            errors.add(adNetworkError)
            worker?.destroy()
            worker = null
            loadNextAd()
        }
        override fun onClick(adNetworkKey: String) { listener?.onClick(adNetworkKey) }
        override fun onImpression(adNetworkKey: String) {}
        override fun onMovieStart(adNetworkKey: String) { listener?.onMovieStart(adNetworkKey) }
        override fun onMovieFinish(adNetworkKey: String, isVideo: Boolean) { listener?.onMovieFinish(adNetworkKey, isVideo) }
        override fun onMovieFailed(adNetworkKey: String, error: AdfurikunMovieError) {}
    }

    init {
        AdfurikunEventTracker.setInitTime(appId)
        val sessionId = UUID.randomUUID().toString()
        FileUtil.saveSessionId(appId, sessionId)
        mGetInfo = GetInfo(appId, null, adType, sessionId).also {
            it.setGetInfoListener(object : GetInfo.GetInfoListener {
                override fun updateFail(type: Int, message: String?, t: Exception?) =
                    fail(AdfurikunMovieError.MovieErrorType.API_REQUEST_FAILURE)
                override fun updateSuccess(adInfo: AdInfo?) {
                    AdfurikunEventSender.mLatestMediator = this@NativeAdMediator
                    // A config arriving after destroy, or after the load failed, starts nothing.
                    if (!loading) return
                    AdfurikunEventTracker.setResponseGetinfoTime(appId)
                    // Init and load events go out on every config received, the load event with a
                    // fresh load id.
                    AdfurikunEventTracker.sendAppInit(this@NativeAdMediator, it)
                    it.createLoadId()
                    AdfurikunEventTracker.sendAdLoad(this@NativeAdMediator, it)
                    // With no config the list is empty, so loadNextAd fails with NO_AD at once.
                    details = adInfo?.adInfoDetailArray ?: emptyList()
                    loadNextAd()
                }
            })
        }
    }

    /** Fetches the config and loads; the listener hears the result on the main thread. */
    fun load() {
        AdfurikunSdk.getMainThreadHandler()?.post {
            if (loading) {
                listener?.onLoadFail(AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.LOADING))
                return@post
            }
            loading = true
            // The previous ad's worker is destroyed even while it is on screen.
            worker?.destroy()
            worker = null
            // A new list instead of clear(), leaving the list handed out with an earlier failure
            // unchanged.
            errors = ArrayList()
            detailIndex = -1
            AdfurikunEventTracker.setRequestGetinfoTime(appId)
            mGetInfo?.forceUpdate()
        }
    }

    private fun loadNextAd() {
        // E.g. two entries: the index goes from -1 to 0, then to 1 after a failure, then to 2,
        // which is out of range, so NO_AD is sent.
        val detail = details.getOrNull(++detailIndex) ?: return fail(AdfurikunMovieError.MovieErrorType.NO_AD)
        val params = detail.convertParamToBundle()
        val nextWorker = createWorker(detail.adNetworkKey)
        if (nextWorker == null || !nextWorker.isCheckParams(params)) {
            LogUtil.debug("adfurikun", "no worker for ${detail.adNetworkKey}")
            // Skips an entry with no usable worker by recursing, one call per skipped entry.
            return loadNextAd()
        }
        worker = nextWorker
        nextWorker.workerListener = workerListener
        // The listener is set before init and preload, so reports from preload reach this
        // mediator.
        nextWorker.init(appId, detail.adNetworkKey, params, this)
        nextWorker.preload()
    }

    private fun fail(errorType: AdfurikunMovieError.MovieErrorType) {
        // Reports at most once per load, and never after destroy.
        if (!loading) return
        loading = false
        listener?.onLoadFail(AdfurikunMovieError(errorType, errors))
    }

    fun pause() {
        worker?.pause()
    }

    fun resume() {
        worker?.resume()
    }

    fun destroy() {
        listener = null
        loading = false
        worker?.destroy()
        worker = null
        mGetInfo?.destroy()
    }
}
