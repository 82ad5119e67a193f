/*
 * Loads and shows one app-open ad for an app id by trying an ordered list of ad-network entries
 * until one worker preloads. A load call resets state, arms a main-thread timeout and gets ad info
 * either from the load GetInfo's cache or from a forced update that reports through the load
 * listener. After a playback-frequency check, the entries are ordered by delivery mode and tried
 * one at a time through loadNextAd and the shared worker listener. Success keeps that worker as
 * prepared for play, while failure or a passed deadline reports through failPrepare. A second
 * GetInfo drives a single prefetch pass that initializes workers ahead of loading.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.content.Context
import android.os.Handler
import java.util.UUID

class AdfurikunAppOpenAd(val appId: String?, context: Context) {
    /**
     * Worker currently loading the entry at detailIndex. It becomes preparedWorker on success and
     * is destroyed on timeout.
     */
    private var worker: AppOpenAdWorker? = null
    /**
     * Network errors gathered during one load and attached to the failure report. load resets it
     * to an empty list; after a timeout or destroy it is null, so later adds are skipped.
     */
    private var errors: MutableList<AdNetworkError>? = null

    /**
     * Makes sendAppInit fire only for the first ad info this instance handles, while sendAdLoad
     * fires for every one.
     */
    private var appInitSent = false
    private var initialized = false
    private var loading = false
    /**
     * Permits one prefetch. initialize sets it; load, a failed cache update and schedulePrefetch
     * itself clear it.
     */
    private var readyToPrefetch = false
    private var playing = false
    private var appLogoIcon: Int? = null

    // Absolute deadline of the current load, in epoch milliseconds
    private var timeoutTime = 0L
    /**
     * Index of the entry last tried in adInfoDetails. -1 means none yet, and nextDetail advances
     * it before reading.
     */
    private var detailIndex = -1
    private var adInfoDetails: ArrayList<AdInfoDetail>? = null
    /**
     * Worker that finished preloading and waits for play. play clears it, so each prepared ad
     * plays at most once.
     */
    private var preparedWorker: AppOpenAdWorker?
    private var loadGetInfo: GetInfo?
    private var cacheGetInfo: GetInfo?
    private var loadListener: GetInfo.GetInfoListener? = null
    private var cacheListener: GetInfo.GetInfoListener? = null
    /**
     * Main-thread handler that runs timeoutTask. load posts the task, and success, failure and
     * destroy remove it.
     */
    private var timeoutHandler: Handler?
    private val timeoutTask: Runnable
    private var adListener: AdfurikunAppOpenAdListener? = null
    private var userAgent: String? = null
    private val workerListener: AppOpenAdWorker.WorkerListener

    init {
        AdfurikunDebugLogEventManager.addDebugLogEvent(appId, "appopenad init called")

        AdfurikunEventTracker.setInitTime(appId)
        AdfurikunSdk.init(context)

        // The same session id is stored and given to both GetInfo objects.
        val sessionId = UUID.randomUUID().toString()
        userAgent = GlossomAdsDevice.getUserAgent(AdfurikunSdk.getAppContext())

        if (appId != null) {
            FileUtil.saveSessionId(appId, sessionId)
        }
        // The load GetInfo serves load calls. The cache GetInfo only feeds prefetching and is
        // refreshed after each ad closes.
        loadGetInfo = GetInfo(
            appId ?: "", userAgent, AdNetworkWorkerCommon.AD_TYPE_APP_OPEN, sessionId,
        ).also { it.setGetInfoListener(getLoadListener()) }
        cacheGetInfo = GetInfo(
            appId ?: "", userAgent, AdNetworkWorkerCommon.AD_TYPE_APP_OPEN, sessionId,
        ).also { it.setGetInfoListener(getCacheListener()) }

        preparedWorker = null
        timeoutHandler = AdfurikunSdk.getMainThreadHandler()
        // The loading check makes a task that fires after the load has ended do nothing.
        timeoutTask = Runnable { if (loading) handleTimeout() }
        workerListener = object : AppOpenAdWorker.WorkerListener {
            override fun onLoadSuccess(adNetworkKey: String?) {
                // The timer is cancelled before the deadline check, so a success that arrives late
                // still ends as a NO_AD failure.
                timeoutHandler?.removeCallbacks(timeoutTask)
                FileUtil.removeAdfCrashFlg(appId)
                if (handleTimeout()) return

                loading = false
                preparedWorker = worker
                AdfurikunDebugLogEventManager.addDebugLogEvent(
                    appId, "appopenad onPrepareSuccess returned. adnetworkKey: $adNetworkKey",
                )
                AdfurikunSdk.getMainThreadHandler()?.post {
                    adListener?.onPrepareSuccess(appId)
                }
            }

            override fun onLoadFail(adNetworkError: AdNetworkError?) {
                // Trace with three entries: after entry 2 fails, detailIndex is 2 and 3 > 2, so
                // loadNextAd runs. It finds no index 3 and calls back here with null. Now 3 > 3 is
                // false, so the load fails with NO_AD.
                val details = adInfoDetails
                val count = details?.size ?: 0
                if (adNetworkError != null) errors?.add(adNetworkError)
                if (count > detailIndex) loadNextAd()
                else {
                    FileUtil.removeAdfCrashFlg(appId)
                    if (handleTimeout()) return
                    failPrepare(AdfurikunMovieError.MovieErrorType.NO_AD)
                }
            }

            override fun onStartPlaying(data: AppOpenAdData) {
                AdfurikunDebugLogEventManager.addDebugLogEvent(
                    appId, "appopenad onStartPlaying returned. adnetworkKey: ${data.adnetworkKey}",
                )
                adListener?.onStartPlaying(data)
            }

            override fun onAdClose(data: AppOpenAdData) {
                AdfurikunDebugLogEventManager.addDebugLogEvent(
                    appId, "appopenad onAdClose returned. adnetworkKey: ${data.adnetworkKey}",
                )
                FileUtil.removeAdfCrashFlg(appId)
                playing = false
                adListener?.onAdClose(data)
                // The refresh reaches schedulePrefetch through the cache listener. The prefetch
                // only proceeds while readyToPrefetch is set.
                cacheGetInfo?.forceUpdate()
            }

            override fun onFailedPlaying(data: AppOpenAdData, error: AdfurikunMovieError?) {
                AdfurikunDebugLogEventManager.addDebugLogEvent(
                    appId, "appopenad onFailedPlaying returned. adnetworkKey: ${data.adnetworkKey}, error: ${error?.errorType?.name}",
                )
                playing = false
                adListener?.onFailedPlaying(data, error)
            }
        }
    }

    fun initialize(appLogoIcon: Int? = null) {
        AdfurikunDebugLogEventManager.addDebugLogEvent(
            appId, "appopenad initialize called. appLogoIcon: $appLogoIcon",
        )
        // Repeat calls are ignored, so the logo icon from the first call is kept.
        if (initialized) return
        initialized = true
        readyToPrefetch = true
        this.appLogoIcon = appLogoIcon

        val info = cacheGetInfo ?: return
        // Cached ad info prefetches at once. Otherwise the forced update reports to the cache
        // listener, which schedules the prefetch.
        info.adInfoCache?.let { cached ->
            schedulePrefetch(cached)
            return
        }
        info.forceUpdate()
    }

    val isPrepared: Boolean get() = preparedWorker != null

    @Synchronized
    fun load(timeoutMs: Long) {
        AdfurikunDebugLogEventManager.addDebugLogEvent(
            appId, "appopenad load($timeoutMs) called. isLoading: $loading",
        )
        // Load state changes on the main thread. A call made while a load runs reports a LOADING
        // failure instead of restarting.
        AdfurikunSdk.getMainThreadHandler()?.post {
            if (loading) {
                adListener?.onPrepareFailure(appId, AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.LOADING))
                return@post
            }
            loading = true
            readyToPrefetch = false
            // A non-positive timeout becomes 3000 ms. With timeoutMs = 0 at time T, the deadline
            // is T + 3000, and the timer below fires about 3000 ms later.
            timeoutTime = (if (timeoutMs <= 0) 3000L else timeoutMs) + System.currentTimeMillis()
            detailIndex = -1
            adInfoDetails = null
            worker = null
            errors = mutableListOf()
            timeoutHandler?.postDelayed(timeoutTask, timeoutTime - System.currentTimeMillis())
            requestAdInfo()
        }
    }

    @Synchronized
    fun play(activity: Activity) {
        AdfurikunDebugLogEventManager.addDebugLogEvent(
            appId, "appopenad play called. isPlaying: $playing",
        )
        // If an ad is already playing or no worker is prepared, the call does nothing and no
        // listener is notified.
        AdfurikunSdk.getMainThreadHandler()?.post {
            if (playing) return@post
            val w = preparedWorker ?: return@post
            // The frequency counters and the crash flag are saved before playback starts.
            // onAdClose removes the crash flag again.
            FileUtil.run {
                savePlaybackFrequency(appId)
                savePlaybackFrequencyInterval(appId)
                saveAdfCrashFlg(appId)
            }
            AdfurikunSdk.setActivity(activity)
            playing = true
            w.play()
            preparedWorker = null
        }
    }

    fun setAdfurikunAppOpenAdListener(listener: AdfurikunAppOpenAdListener?) {
        adListener = listener
    }

    @Synchronized
    fun destroy() {
        AdfurikunDebugLogEventManager.addDebugLogEvent(appId, "appopenad destroy called")
        // The timer is cancelled first so a pending timeout cannot report after teardown.
        timeoutHandler?.removeCallbacks(timeoutTask)
        loadGetInfo?.destroy()
        loadGetInfo = null
        loadListener = null
        cacheGetInfo?.destroy()
        cacheGetInfo = null
        cacheListener = null
        adInfoDetails?.clear()
        adInfoDetails = null
        errors = null
        worker?.destroy()
        worker = null
        preparedWorker?.destroy()
        preparedWorker = null
    }

    private fun getLoadListener(): GetInfo.GetInfoListener {
        // Built once and cached in loadListener, so later calls return the same instance.
        return loadListener ?: object : GetInfo.GetInfoListener {
            override fun updateFail(type: Int, message: String?, t: Exception?) {
                if (loading) failPrepare(AdfurikunMovieError.MovieErrorType.API_REQUEST_FAILURE)
            }
            override fun updateSuccess(adInfo: AdInfo?) {
                // Results that arrive with no load running are dropped. Null ad info counts as an
                // API failure. A failed frequency check has already reported its own failure.
                if (!loading) return
                if (adInfo == null) {
                    failPrepare(AdfurikunMovieError.MovieErrorType.API_REQUEST_FAILURE)
                } else if (checkPlaybackFrequency(adInfo)) {
                    handleAdInfo(adInfo)
                }
            }
        }.also { loadListener = it }
    }

    private fun getCacheListener(): GetInfo.GetInfoListener {
        return cacheListener ?: object : GetInfo.GetInfoListener {
            override fun updateFail(type: Int, message: String?, t: Exception?) {
                // A failed cache update cancels the pending prefetch.
                readyToPrefetch = false
            }
            override fun updateSuccess(adInfo: AdInfo?) {
                schedulePrefetch(adInfo)
            }
        }.also { cacheListener = it }
    }

    @Synchronized private fun handleAdInfo(adInfo: AdInfo?) {
        adInfo ?: return
        val monitor = AdfurikunEventTracker
        monitor.setResponseGetinfoTime(appId)
        if (!appInitSent) {
            appInitSent = true
            monitor.sendAppInit(getInfo = loadGetInfo)
        }
        // Each handled ad info gets a new load id before the load event is sent.
        loadGetInfo?.let { loader ->
            loader.createLoadId()
            monitor.sendAdLoad(getInfo = loader)
        }
        // Ordering is best effort: an exception leaves the entries as they are. WATERFALL replaces
        // entries only when the merged list is non-empty.
        try {
            when (adInfo.deliveryWeightMode) {
                DeliveryWeightMode.WATERFALL -> {
                    val converted = Util.convertSameAdNetworkWeight(adInfo.adInfoDetailArray)
                    if (converted.isNotEmpty()) {
                        adInfo.adInfoDetailArray.clear()
                        adInfo.adInfoDetailArray.addAll(converted)
                    }
                }
                DeliveryWeightMode.HYBRID -> adInfo.sortOnHybrid()
                else -> {}
            }
        } catch (_: Exception) {
        }
        // The list is filled only when the current load has none, since load resets it to null.
        if (adInfoDetails == null) adInfoDetails = weightedDetails(adInfo)
        loadNextAd()
    }

    private fun schedulePrefetch(adInfo: AdInfo?) {
        // Skipped during a load. The flag is cleared after posting, so one initialize yields at
        // most one prefetch.
        if (loading || !readyToPrefetch) return
        AdfurikunSdk.getMainThreadHandler()?.post { prepareWorkers(adInfo) }
        readyToPrefetch = false
    }

    /**
     * Returns false after reporting a failure when a limit is hit. Returns true when the limits
     * pass or reading them throws.
     */
    private fun checkPlaybackFrequency(adInfo: AdInfo): Boolean {
        return try {
            val maxCount = adInfo.adInfoConfig.playbackFrequency
            // With playbackFrequency 3, a stored count of 3 or more fails the load. A limit of 0
            // disables the check.
            if (maxCount > 0 && FileUtil.getPlaybackFrequency(appId) >= maxCount) {
                failPrepare(AdfurikunMovieError.MovieErrorType.PLAYBACK_FREQUENCY_FAILURE)
                return false
            }
            val minInterval = adInfo.adInfoConfig.playbackFrequencyInterval
            val appliedInterval = FileUtil.getPlaybackFrequencyInterval(appId)
            // With playbackFrequencyInterval 3, a stored interval of 2 or 4 fails (2 < 3, 4 % 3 =
            // 1), while 3 or 6 passes. An interval of 0 or 1, or a stored value of 0, skips the
            // check.
            if (minInterval > 1 && appliedInterval > 0 &&
                (appliedInterval < minInterval || appliedInterval % minInterval > 0)) {
                FileUtil.savePlaybackFrequencyInterval(appId)
                failPrepare(AdfurikunMovieError.MovieErrorType.PLAYBACK_FREQUENCY_INTERVAL_FAILURE)
                return false
            }
            true
        } catch (_: Exception) {
            true
        }
    }

    private fun weightedDetails(adInfo: AdInfo): ArrayList<AdInfoDetail> {
        return try {
            // Only RANDOM mode is reordered. Other modes return the list unchanged.
            if (DeliveryWeightMode.RANDOM != adInfo.deliveryWeightMode) {
                adInfo.adInfoDetailArray
            } else {
                val details = adInfo.adInfoDetailArray
                val count = details.size
                if (count <= 0) {
                    return details
                }

                val selector = RandomWeightSelector()
                val region = Util.getCountryCodeFromRegion()
                for (detail in details) {
                    val weights = detail.weight
                    // Each entry's weight is its value for the device's region code. It is 0 when
                    // the entry has no weight map or no key for that region.
                    val weight = weights?.takeIf { it.containsKey(region) }?.get(region) ?: 0
                    selector.add(detail.adNetworkKey, weight, detail)
                }

                // The same list object is cleared and refilled with up to count entries drawn by
                // the selector, so adInfo's own array is reordered in place.
                details.clear()
                repeat(count) {
                    (selector.nextEntity()?.userdata as? AdInfoDetail)?.let(details::add)
                }
                details
            }
        } catch (_: Exception) {
            adInfo.adInfoDetailArray
        }
    }

    private fun nextDetail(details: ArrayList<AdInfoDetail>?): AdInfoDetail? {
        return try {
            detailIndex += 1
            // detailIndex advances even when the read fails. A null list or an index past the end
            // yields null.
            details?.get(detailIndex)
        } catch (_: Exception) {
            null
        }
    }

    @Synchronized private fun loadNextAd() {
        // The deadline is checked before each entry, so a chain of skipped entries stops once it
        // passes.
        if (handleTimeout()) return

        val nextDetail = nextDetail(adInfoDetails)
        if (nextDetail == null) {
            loading = false
            // Routing through onLoadFail with null ends the chain there, because detailIndex is no
            // longer below the list size.
            workerListener.onLoadFail(null)
            return
        }

        val adNetworkKey = nextDetail.adNetworkKey
        LogUtil.debug_w("adfurikun", "作成対象: $adNetworkKey")

        val nextWorker = AppOpenAdWorker.createWorker(adNetworkKey)
        // An entry is skipped by recursing to the next one when its network has no worker or its
        // parameters fail the check.
        if (nextWorker == null || !nextWorker.isCheckParams(nextDetail.convertParamToBundle())) {
            LogUtil.detail_i("adfurikun", "作成できない: $adNetworkKey")
            loadNextAd()
            return
        }

        // worker is set at once, while init and preload run in a main-thread post. The listener is
        // attached before preload so its callbacks reach workerListener.
        worker = nextWorker
        AdfurikunSdk.getMainThreadHandler()?.post {
            try {
                nextWorker.init(nextDetail, loadGetInfo, appId, userAgent, AdNetworkWorkerCommon.AD_TYPE_APP_OPEN, appLogoIcon)
                nextWorker.workerListener = workerListener
                nextWorker.preload()
                LogUtil.detail_i("adfurikun", "作成した: $adNetworkKey")
            } catch (_: Exception) {
            }
        }
    }

    private fun prepareWorkers(adInfo: AdInfo?) {
        try {
            // Entries are keyed by network name, so only the first entry per name with valid
            // parameters is initialized. The name is recorded only after init, so a later entry of
            // the same network can try after a failed check.
            val seenNames = HashSet<String?>()
            adInfo?.adInfoDetailArray?.forEach { detail ->
                val name = AppOpenAdWorker.convertAdNetworkKeyToName(detail.adNetworkKey)
                if (seenNames.contains(name)) return@forEach

                val detailWorker = AppOpenAdWorker.createWorker(detail.adNetworkKey) ?: return@forEach
                if (!detailWorker.isCheckParams(detail.convertParamToBundle())) return@forEach

                detailWorker.init(detail, loadGetInfo, appId, userAgent, AdNetworkWorkerCommon.AD_TYPE_APP_OPEN, appLogoIcon)
                seenNames.add(name)
            }
        } catch (_: Exception) {
        }
    }

    /**
     * timeoutTime stays 0 until the first load, so nothing counts as timed out before then.
     */
    private fun isTimedOut(): Boolean = timeoutTime > 0 && timeoutTime < System.currentTimeMillis()

    private fun requestAdInfo() {
        val loader = loadGetInfo ?: return
        val monitor = AdfurikunEventTracker
        monitor.setRequestGetinfoTime(appId)
        // The crash flag is saved before cached info is used and at play. It is removed on load
        // success, final load failure and ad close. If it is still set here, the cache is bypassed
        // and fresh ad info is requested.
        if (FileUtil.isAdfCrashFlg(appId)) {
            loader.forceUpdate()
            return
        }
        val cached = loader.adInfoCache
        if (cached != null) {
            FileUtil.saveAdfCrashFlg(appId)
            loader.adInfo = cached
            monitor.setResponseGetinfoTime(appId)
            // Cached ad info is handled directly, without waiting for the load listener.
            if (checkPlaybackFrequency(cached)) handleAdInfo(cached)
        } else {
            loader.forceUpdate()
        }
    }

    private fun handleTimeout(): Boolean {
        if (!isTimedOut()) return false
        loading = false
        detailIndex = -1
        adInfoDetails = null
        worker?.destroy()
        worker = null
        // errors is cleared before failPrepare, so a timeout failure carries no network errors.
        errors = null
        failPrepare(AdfurikunMovieError.MovieErrorType.NO_AD)
        return true
    }

    private fun failPrepare(errorType: AdfurikunMovieError.MovieErrorType) {
        // Every failure path clears loading and the timer here. The listener is then called on the
        // main thread.
        loading = false
        timeoutHandler?.removeCallbacks(timeoutTask)
        AdfurikunDebugLogEventManager.addDebugLogEvent(
            appId, "appopenad onPrepareFailure returned. error: ${errorType.name}",
        )
        AdfurikunSdk.getMainThreadHandler()?.post {
            adListener?.onPrepareFailure(appId, AdfurikunMovieError(errorType, errors))
        }
    }

    companion object
}
