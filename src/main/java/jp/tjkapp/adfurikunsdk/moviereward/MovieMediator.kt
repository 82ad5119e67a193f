/*
 * load posts to the main thread, marks the mediator as loading and asks its GetInfo for a fresh
 * config. The config callback destroys the old workers and starts walking the config's ad network
 * list. Each worker's load failure moves the walk on until one worker reports prepared or the list
 * runs out, and either outcome clears loading and reaches the listener once. play needs a prepared
 * worker and no close since the last config. Activity create and destroy events go to every worker
 * held.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.util.UUID

/**
 * Mediator of the full-screen formats (reward, interstitial): fetches the config of its app id, loads the config's ad
 * networks in order until one is prepared, plays the first prepared worker and hands the workers' notices to its listener.
 */
internal class MovieMediator(private val appId: String, private val adType: Int) : BaseMediatorCommon() {
    /**
     * Prepare results reach it on the main thread; play notices come on the thread the worker
     * reports from.
     */
    var listener: AdfurikunMovieRewardListener? = null
    private val workers = ArrayList<AdNetworkWorker>()
    /**
     * Network failures of the current load, cleared by load and copied into the failure error.
     */
    private val errors = ArrayList<AdNetworkError>()
    private var details: List<AdInfoDetail> = emptyList()
    /**
     * Index of the next config entry to try; it also advances past skipped entries.
     */
    private var detailIndex = 0
    private var loading = false
    /**
     * Set when an ad closes; isPrepared and play stay off until the next config resets it.
     */
    private var closed = false

    private val workerListener = object : AdNetworkWorker.WorkerListener {
        override fun onPrepareSuccess(adNetworkKey: String) {
            AdfurikunSdk.runOnMainThread(Runnable {
                // Only the first success of a load reaches the listener; a later one, or one after
                // a failure, is dropped.
                if (!loading) return@Runnable
                loading = false
                listener?.onPrepareSuccess(false)
            })
        }
        override fun onLoadFail(adNetworkError: AdNetworkError) {
            AdfurikunSdk.runOnMainThread(Runnable {
                errors.add(adNetworkError)
                // A failure after the load has ended is only recorded.
                if (loading) loadNextWorker()
            })
        }
        override fun onStartPlaying(data: MovieData) { listener?.onStartPlaying(data.toRewardData()) }
        override fun onFinishedPlaying(data: MovieData) { listener?.onFinishedPlaying(data.toRewardData()) }
        override fun onFailedPlaying(data: MovieData, error: AdfurikunMovieError) {
            listener?.onFailedPlaying(data.toRewardData(), error)
        }
        override fun onAdClose(data: MovieData) {
            closed = true
            listener?.onAdClose(data.toRewardData())
        }
    }

    // Workers that follow the app's activities (IronSource) hear of them here.
    private val lifecycleCallbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = workers.forEach { it.notifyActivityCreated(activity) }
        override fun onActivityDestroyed(activity: Activity) = workers.forEach { it.notifyActivityDestroyed(activity) }
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    }

    /**
     * Each mediator gets its own session id, saved for the app id before the fetch uses it;
     * lifecycle callbacks are registered only when the app context is an Application.
     */
    init {
        val sessionId = UUID.randomUUID().toString()
        FileUtil.saveSessionId(appId, sessionId)
        mGetInfo = GetInfo(appId, null, adType, sessionId).apply {
            setGetInfoListener(object : GetInfo.GetInfoListener {
                override fun updateFail(type: Int, message: String?, t: Exception?) =
                    failPrepare(AdfurikunMovieError.MovieErrorType.API_REQUEST_FAILURE)
                override fun updateSuccess(adInfo: AdInfo?) {
                    AdfurikunEventSender.mLatestMediator = this@MovieMediator
                    // A null config counts as a failed request.
                    if (adInfo == null) failPrepare(AdfurikunMovieError.MovieErrorType.API_REQUEST_FAILURE) else startWorkers(adInfo)
                }
            })
        }
        (AdfurikunSdk.getAppContext() as? Application)?.registerActivityLifecycleCallbacks(lifecycleCallbacks)
    }

    fun load() {
        AdfurikunSdk.runOnMainThread(Runnable {
            // A second load during a load is refused with LOADING, and the first load keeps going.
            if (loading) {
                listener?.onPrepareFailure(AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.LOADING))
                return@Runnable
            }
            // A prepared worker answers at once, without fetching a new config.
            if (isPrepared()) {
                listener?.onPrepareSuccess(false)
                return@Runnable
            }
            loading = true
            errors.clear()
            AdfurikunEventTracker.setRequestGetinfoTime(appId)
            mGetInfo?.forceUpdate()
        })
    }

    private fun startWorkers(adInfo: AdInfo) {
        AdfurikunEventTracker.setResponseGetinfoTime(appId)
        mGetInfo?.let {
            it.createLoadId()
            AdfurikunEventTracker.sendAdLoad(this, it)
        }
        // Workers of the previous config are destroyed before the new list starts.
        workers.forEach { it.destroy() }
        workers.clear()
        closed = false
        details = adInfo.adInfoDetailArray
        detailIndex = 0
        loadNextWorker()
    }

    /** The next network of the config that this app can load: created, set up and asked to load. */
    private fun loadNextWorker() {
        // E.g. entries A, B, C where A has no worker: B is loaded and detailIndex becomes 2. If B
        // fails, onLoadFail calls here again for C. If C fails, the index equals size and NO_AD is
        // sent.
        while (detailIndex < details.size) {
            val detail = details[detailIndex++]
            val params = detail.convertParamToBundle()
            val worker = AdNetworkWorker.createWorker(detail.adNetworkKey)
            // Keys with no worker class, or params the worker rejects, are skipped without adding
            // an error.
            if (worker == null || !worker.isCheckParams(params)) continue
            worker.init(appId, detail.adNetworkKey, params, this)
            worker.workerListener = workerListener
            workers.add(worker)
            worker.preload()
            return
        }
        failPrepare(AdfurikunMovieError.MovieErrorType.NO_AD)
    }

    private fun failPrepare(errorType: AdfurikunMovieError.MovieErrorType) {
        loading = false
        // A copy, so the next load's clear does not empty the list the listener received.
        listener?.onPrepareFailure(AdfurikunMovieError(errorType, ArrayList(errors)))
    }

    /**
     * Any held worker counts, not only the last one started.
     */
    fun isPrepared(): Boolean = !closed && workers.any { it.isPrepared() }

    /**
     * Plays the first prepared worker, in the config's order; extras go with its impression and close events. The
     * played-point measurement held before is sent, and a new one follows the app's current activity.
     */
    fun play(extras: Map<String, Any?>?) {
        // With no prepared worker, or after a close, it returns without telling the listener.
        val worker = workers.firstOrNull { it.isPrepared() }?.takeIf { !closed } ?: return
        // Values become strings; a null value becomes "null".
        worker.customParams = extras?.mapValues { it.value.toString() }
        // The previous measurement is sent before a new one is set up for this worker.
        AdfurikunPlayedPoint.sendPlayedPoint()
        AdfurikunPlayedPoint.setupPlayedPointInfo(appId, worker.getAdNetworkKey(), this)
        worker.play()
    }

    private fun MovieData.toRewardData() = MovieRewardData(adfurikunAppId, adnetworkKey, adnetworkName)
}
