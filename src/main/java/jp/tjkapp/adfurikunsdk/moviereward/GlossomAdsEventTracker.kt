/*
 * Queues tracking events as JSON objects in file-backed queues and sends them over HTTP one at a
 * time on a single background handler thread. sendEvent fills URL placeholders through
 * buildEventUrl, then either sends at once or enqueues. drainQueue peeks the queue head into
 * currentEvent, sendCurrentEvent posts it with status and statistics appended, and onSendFinished
 * removes it and drains again. scheduleRetry re-sends the current event with quadratic backoff,
 * using a retry count kept in preferences, while events given to enqueueRetryEvent wait in a
 * second queue until their next_retry_time. trackerStat gates the flow: RUNNING keeps a single
 * send in flight and PAUSE blocks sending until onResume.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Handler
import android.os.HandlerThread
import java.io.File
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object GlossomAdsEventTracker {

    const val SEND_TYPE_GET = "GET"

    const val SEND_TYPE_POST = "POST"

    /**
     * Callbacks fired by this tracker: onStartEvent before each send, onRetryEvent before each
     * retry of the current event, and onFinishEvent with false when a send cannot start or an
     * event is dropped.
     */
    interface GlossomAdsEventListener {
        fun onFinishEvent(
            url: String?,
            isSuccess: Boolean,
            uniqueId: String?,
        )

        fun onRetryEvent(
            url: String?,
            retryCount: Int,
            responseCode: Int,
            isTimeout: Boolean,
            uniqueId: String?,
        )

        fun onStartEvent(
            url: String?,
            uniqueId: String?,
        )
    }

    /**
     * IDLE lets drainQueue start a send, RUNNING marks a send in flight so drainQueue returns at
     * once, and PAUSE makes isSendBlocked true until onResume or a drain resets it.
     */
    private enum class TrackerStat {
        IDLE,
        RUNNING,
        PAUSE
    }

    private const val EVENT_SR_TAG_QUEUE = "event"

    private const val EVENT_SR_TAG_RETRY_QUEUE = "retry_event"

    private const val EVENT_SR_TAG_DISCARDED_EVENT_QUEUE = "discarded_event"

    private const val SEND_TYPE_KEY = "sendType"

    private const val URL_KEY = "url"

    private const val UNIQUE_ID_KEY = "uniqueId"

    /**
     * Key under which the request body string is stored in queued events; it is also the parameter
     * name that sendEvent passes to enqueueEvent.
     */
    private const val PARAM_STR_KEY = "pramString"

    private const val FAILED_TIME_KEY = "failed_time"

    private const val RETRY_INTERVAL_KEY = "retry_interval"

    private const val LAST_ERROR_REASON_KEY = "last_error_reason"

    private const val NEXT_RETRY_TIME_KEY = "next_retry_time"

    private const val BODY_COMPRESSION_KEY = "bodyCompression"

    /**
     * Passed as both timeout arguments to every GlossomAdsDataLoader built here.
     */
    private const val DEFAULT_TIMEOUT = 15000

    /**
     * -1 marks an absent value, both for retry intervals and, through failedTime, for a missing
     * failure time.
     */
    private const val DEFAULT_RETRY_INTERVAL = -1L

    private const val DEFAULT_BODY_COMPRESSION = 0

    private const val DEFAULT_RETRY_COUNT = 0

    /**
     * Upper bound that trimQueue applies to each file-backed queue.
     */
    private const val DEFAULT_MAX_QUEUING_EVENT_COUNT = 500

    /**
     * Used only when a queued event has a blank send type; initialize accepts only GET or POST for
     * it.
     */
    private var defaultSendType = SEND_TYPE_GET

    /**
     * Event being sent or retried; it stays at the head of eventQueue until clearCurrentEvent
     * removes it.
     */
    private var currentEvent: JSONObject? = null

    /**
     * Head of retryEventQueue that mRetryEventTask is waiting on, kept between runs so its wait is
     * not recomputed from a fresh peek.
     */
    private var currentRetryEvent: JSONObject? = null

    private var eventQueue: GlossomAdsFileBasedQueue? = null

    /**
     * Creation time of this object, used by appendStatus to report runtime in seconds.
     */
    private val startTime = System.currentTimeMillis()

    private var trackerStat: TrackerStat? = null

    /**
     * Limit for each queue file in the unit returned by FileUtil.getEventMaxFileSize;
     * deleteOversizedFiles multiplies it by 1024 to compare against kilobytes.
     */
    private var maxFileSize = 1.0f

    private var maxQueuingEventCount = DEFAULT_MAX_QUEUING_EVENT_COUNT

    /**
     * Time of the last send with a non-blank URL; drainQueue waits 3 s before sending the same
     * event again within this window.
     */
    private var lastEventTime = 0L

    private var handler: Handler? = null

    /**
     * Number of retries scheduleRetry allows before it drops the current event.
     */
    private var maxRetryCount = GlossomAdsConfig.EVENT_MAX_RETRY_COUNT

    private var retryEventQueue: GlossomAdsFileBasedQueue? = null

    private var discardedEventQueue: GlossomAdsFileBasedQueue? = null

    private var replaceParams: HashMap<String, String>? = null

    /**
     * Base delay for scheduleRetry, multiplied by 1000 and by the square of the retry count.
     */
    private var retrySleepTime = GlossomAdsConfig.EVENT_DEFAULT_RETRY_SLEEP // seconds

    /**
     * Counts events that reached maxRetryCount with a non-blank URL; reported as
     * failed_event_count.
     */
    private var failedEventCount = 0

    /**
     * Set by sendCurrentEvent; the remaining internal fields are reported in the statistics block
     * by appendStatus, and the id/type/reason fields are cleared after each report.
     */
    internal var lastSendTime = 0L

    internal var incrementCount = 0

    internal var lastLatency = 0f

    internal var lastEventId = ""

    internal var lastEventType = ""

    internal var lastFailedEventId = ""

    internal var lastFailedEventType = ""

    internal var statsLastErrorReason = ""

    internal var listener: GlossomAdsEventListener? = null

    private var loaderFinishListener: GlossomAdsLoader.OnLoaderFinishListener? = null

    /**
     * Posted whenever the queue should be processed again; removed by onPause.
     */
    private val drainTask =
        Runnable { drainQueue() }

    private val retryTask =
        Runnable { retryCurrentEvent() }

    /**
     * Moves due entries from the retry queue back into the main queue one at a time. Only the head
     * is examined, so entries behind it wait for it even if their own time has come. When the head
     * is due, it is appended to eventQueue with its failed_time and related keys, a drain is
     * posted, and the task reposts itself to look at the next entry. Otherwise it reposts itself
     * delayed by the remaining wait.
     */
    private val mRetryEventTask = object : Runnable {

        override fun run() {
            try {
                val retryQueue = retryEventQueue ?: return
                if (retryQueue.isEmpty()) {
                    return
                }

                if (currentRetryEvent == null) {
                    currentRetryEvent = retryQueue.peek()
                }

                val retryEvent = currentRetryEvent ?: return

                val now = System.currentTimeMillis()
                // A missing next_retry_time defaults to now, so such an entry counts as due at
                // once.
                val nextRetryTime = retryEvent.optString(
                    NEXT_RETRY_TIME_KEY,
                    now.toString(),
                ).toLong()

                if (now >= nextRetryTime) {
                    eventQueue?.let { queue ->
                        queue.add(retryEvent)
                        trimQueue(queue)
                        eventHandler?.post(drainTask)
                    }
                    // Passes the retry queue size before removal as the resend count; the posted
                    // block builds its copy only if currentRetryEvent is still set when it runs.
                    scheduleRequeue(retryQueue.size)
                    retryQueue.remove(retryEvent)
                    currentRetryEvent = null
                    eventHandler?.post(this)
                } else {
                    // Example: next_retry_time 10,500 and now 10,000 wait 500 ms; a negative gap
                    // is clamped to 0.
                    val twait = nextRetryTime - now
                    eventHandler?.postDelayed(this, if (twait > 0) twait else 0)
                }
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Stores the send type only when it is exactly GET or POST; any other value leaves the
     * previous one, then the common setup runs.
     */
    fun initialize(defaultSendType: String) {
        if (defaultSendType.isNotBlank()) {
            if (defaultSendType == SEND_TYPE_GET || defaultSendType == SEND_TYPE_POST) {
                this.defaultSendType = defaultSendType
            }
        }

        initialize()
    }

    fun initialize() {
        // Posted to the handler, so the oversized-file check runs before any work posted later and
        // before the queues are used there.
        scheduleFileCleanup()

        trackerStat = TrackerStat.IDLE

        // Replaced with a fresh map on every initialize, so earlier replace params are lost.
        replaceParams = HashMap()

        // Each queue is created once and bound to the same handler; later initialize calls reuse
        // them.
        if (eventQueue == null) {
            eventQueue = GlossomAdsFileBasedQueue.getInstance(
                EVENT_SR_TAG_QUEUE,
                AdfurikunSdk.getAppContext(),
                eventHandler,
            )
        }
        if (retryEventQueue == null) {
            retryEventQueue = GlossomAdsFileBasedQueue.getInstance(
                EVENT_SR_TAG_RETRY_QUEUE,
                AdfurikunSdk.getAppContext(),
                eventHandler,
            )
        }
        if (discardedEventQueue == null) {
            discardedEventQueue = GlossomAdsFileBasedQueue.getInstance(
                EVENT_SR_TAG_DISCARDED_EVENT_QUEUE,
                AdfurikunSdk.getAppContext(),
                eventHandler,
            )
        }

        // A stored retry count above zero means a send was pending, so the queue head is restored
        // as currentEvent for scheduleRetry to pick up on resume.
        if (isRetryEnabled) {
            currentEvent = loadCurrentEvent()
        }
    }

    /**
     * Cancels pending drain, retry and retry-queue tasks; PAUSE then blocks sending until
     * onResume, and onSendFinished keeps the state paused.
     */
    fun onPause() {
        eventHandler?.let {
            it.removeCallbacks(drainTask)
            it.removeCallbacks(retryTask)
            it.removeCallbacks(mRetryEventTask)
        }
        trackerStat = TrackerStat.PAUSE
    }

    /**
     * With a pending retry count, scheduleRetry resumes that retry (it does nothing while
     * offline). Otherwise the state is reset to IDLE and the queue drained. The retry-queue task
     * is restarted in both cases.
     */
    fun onResume() {
        if (isRetryEnabled) {
            scheduleRetry()
        } else {
            trackerStat = TrackerStat.IDLE
            eventHandler?.post(drainTask)
        }

        scheduleRetryEventTask()
    }

    /**
     * Takes effect at the next trimQueue call; entries already over the limit are trimmed one per
     * add.
     */
    fun setMaxQueuingEventCount(count: Int) {
        maxQueuingEventCount = count
    }

    fun setMaxRetryCount(maxRetryCount: Int) {
        this.maxRetryCount = maxRetryCount
    }

    /**
     * Value in seconds, scaled by 1000 in scheduleRetry.
     */
    fun setRetrySleepTime(retrySleepTime: Int) {
        this.retrySleepTime = retrySleepTime
    }

    fun setGlossomAdsEventListener(listener: GlossomAdsEventListener?) {
        this.listener = listener
    }

    /**
     * Builds the queued form of an event on the handler thread: send type, URL, optional unique
     * id, body compression and retry interval, plus the body under prmName only for POST with
     * non-blank name and value. After adding and trimming it drains directly, since it already
     * runs on the handler thread. A failure while building or adding is swallowed and the drain
     * still runs.
     */
    private fun enqueueEvent(
        sendType: String,
        url: String?,
        prmName: String?,
        prmValue: String?,
        uniqueId: String?,
        bodyCompression: Int,
        interval: Long,
    ) {
        eventHandler?.post(
            Runnable {
                try {
                    eventQueue?.let { queue ->
                        val map = HashMap<String, String>()
                        map[SEND_TYPE_KEY] = sendType
                        map[URL_KEY] = url ?: ""
                        if (!uniqueId.isNullOrBlank()) {
                            map[UNIQUE_ID_KEY] = uniqueId
                        }
                        if (SEND_TYPE_POST == sendType && !prmName.isNullOrBlank() && !prmValue.isNullOrBlank()) {
                            map[prmName] = prmValue
                        }
                        map[BODY_COMPRESSION_KEY] = bodyCompression.toString()
                        map[RETRY_INTERVAL_KEY] = interval.toString()
                        val jsonObj = JSONObject(map)
                        queue.add(jsonObj)
                        trimQueue(queue)
                    }
                } catch (_: Exception) {
                }

                drainQueue()
            },
        )
    }

    /**
     * Copies the current event into the retry queue with its failure reason, failure time in
     * seconds and next send time in milliseconds. currentEvent is captured before posting, but
     * bodyCompression is read from currentEvent when the block runs. Example: interval 60000 at
     * now 1,700,000,000,000 gives failed_time 1,700,000,000 and next_retry_time 1,700,000,060,000.
     * Does nothing when no event is current.
     */
    internal fun enqueueRetryEvent(
        lastErrorReason: String?,
        interval: Long,
    ) {
        val event = currentEvent ?: return
        eventHandler?.post(
            Runnable {
                try {
                    val queue = retryEventQueue ?: return@Runnable

                    val map = HashMap<String, String>()
                    //リクエストタイプ
                    val sendType = event.optString(SEND_TYPE_KEY)
                    map[SEND_TYPE_KEY] = sendType

                    //リクエスト先URL
                    val url = event.optString(URL_KEY)
                    map[URL_KEY] = url

                    //ユニークID
                    val uniqueId = event.optString(UNIQUE_ID_KEY)
                    if (!uniqueId.isNullOrBlank()) {
                        map[UNIQUE_ID_KEY] = uniqueId
                    }

                    //POSTのparam
                    val pramStr = event.optString(PARAM_STR_KEY)
                    if (SEND_TYPE_POST == sendType && !pramStr.isNullOrBlank()) {
                        map[PARAM_STR_KEY] = pramStr
                    }

                    //BODYの圧縮設定
                    map[BODY_COMPRESSION_KEY] = bodyCompression.toString()

                    map[RETRY_INTERVAL_KEY] = interval.toString()

                    //エラーコード
                    map[LAST_ERROR_REASON_KEY] = lastErrorReason ?: ""

                    //失敗時刻(秒)
                    val current = System.currentTimeMillis()
                    map[FAILED_TIME_KEY] = (current / 1000L).toString()

                    //次の送信予定時刻(ミリ秒)
                    map[NEXT_RETRY_TIME_KEY] = (current + interval).toString()

                    val jsonObj = JSONObject(map)
                    queue.add(jsonObj)
                    trimQueue(queue)
                    // Restarts the retry-queue task so the new entry is considered.
                    scheduleRetryEventTask()
                } catch (_: Exception) {
                }
            },
        )
    }

    /**
     * Builds a second copy of currentRetryEvent for eventQueue. For POST bodies it refreshes
     * sdk_time (seconds) and sdk_time_ms, and replaces the body's event with an info event whose
     * information list carries resend_event_count. The copy keeps send type, URL, unique id and
     * retry interval, then the queue is trimmed and drained. Any exception, such as a body string
     * that is not JSON, skips the copy.
     */
    private fun scheduleRequeue(resendEventCount: Int) {
        eventHandler?.post(Runnable {
            try {
                // Checked when the block runs, not when it was posted.
                if (currentRetryEvent == null) {
                    return@Runnable
                }
                val queue = eventQueue ?: return@Runnable

                val retryEvent = currentRetryEvent ?: return@Runnable
                val map = HashMap<String, String>()
                //リクエストタイプ
                val sendType = retryEvent.optString(SEND_TYPE_KEY)
                map[SEND_TYPE_KEY] = sendType

                //リクエスト先URL
                val url = retryEvent.optString(URL_KEY)
                map[URL_KEY] = url

                //ユニークID
                val uniqueId = retryEvent.optString(UNIQUE_ID_KEY)
                if (!uniqueId.isNullOrBlank()) {
                    map[UNIQUE_ID_KEY] = uniqueId
                }

                //param
                val params = JSONObject(retryEvent.optString(PARAM_STR_KEY, ""))
                //postの場合のみ、再送回数を書き込む
                if (SEND_TYPE_POST == sendType && params.toString().isNotBlank()) {
                    // Writing into params replaces any existing sdk_time, sdk_time_ms and event
                    // keys.
                    val currentTime = System.currentTimeMillis()

                    params.put("sdk_time", currentTime / 1000)
                    params.put("sdk_time_ms", currentTime)

                    val eventObject = JSONObject()
                    eventObject.put(
                        "type",
                        "info",
                    )

                    val extObject = JSONObject()
                    extObject.put(
                        "information_type",
                        "resend_event",
                    )
                    val informationArray = JSONArray()
                    informationArray.put(
                        JSONObject()
                            .put("key", "resend_event_count")
                            .put("value", resendEventCount.toString()),
                    )
                    extObject.put(
                        "information",
                        informationArray,
                    )

                    eventObject.put("ext", extObject)
                    params.put("event", eventObject)
                    map[PARAM_STR_KEY] = params.toString()
                }

                //リトライの間隔（ミリ秒）
                var interval = DEFAULT_RETRY_INTERVAL
                val optInterval = (
                    retryEvent.optString(
                        RETRY_INTERVAL_KEY,
                        DEFAULT_RETRY_INTERVAL.toString(),
                    )
                    )
                if (optInterval != null) {
                    interval = optInterval.toLong()
                }

                //BODYの圧縮設定
                map[BODY_COMPRESSION_KEY] = bodyCompression.toString()

                //リトライの間隔
                map[RETRY_INTERVAL_KEY] = interval.toString()

                queue.add(JSONObject(map))
                trimQueue(queue)

                drainQueue()
            } catch (_: Exception) {
            }
        })
    }

    /**
     * Shorthand that queues the JSON body as a POST with default options.
     */
    fun sendEvent(url: String?, jsonObject: JSONObject?) {
        sendEvent(url, jsonObject?.toString())
    }

    fun sendEvent(
        url: String?,
        jsonObject: JSONObject?,
        isDirect: Boolean,
        uniqueId: String? = null,
        bodyCompression: Int = DEFAULT_BODY_COMPRESSION,
        retryInterval: Long = 0L,
    ) {
        sendEvent(url, jsonObject?.toString(), isDirect, uniqueId, bodyCompression, retryInterval)
    }

    /**
     * Every event sent here is POST. Blank URLs are ignored. The URL has its placeholders filled
     * now, so device values are fixed at call time even if the event waits in the queue. isDirect
     * bypasses the queue and sends on the calling thread; otherwise the event is queued with its
     * retry interval.
     */
    fun sendEvent(
        url: String?,
        params: String?,
        isDirect: Boolean = false,
        uniqueId: String? = null,
        bodyCompression: Int = DEFAULT_BODY_COMPRESSION,
        retryInterval: Long = 0L,
    ) {
        if (url.isNullOrBlank()) {
            return
        }

        val send = buildEventUrl(url)

        val sendType = SEND_TYPE_POST
        if (isDirect) {
            sendDirect(sendType, send, params, uniqueId, bodyCompression)
        } else {
            enqueueEvent(
                sendType,
                send,
                PARAM_STR_KEY,
                params,
                uniqueId,
                bodyCompression,
                retryInterval,
            )
        }
    }

    /**
     * Sends once without touching the queue, currentEvent or trackerStat; the outcome goes to the
     * shared finish listener, and a loader that fails to start is reported as onFinishEvent false.
     */
    private fun sendDirect(
        sendType: String,
        url: String,
        params: String?,
        uniqueId: String?,
        bodyCompression: Int,
    ) {
        listener?.onStartEvent(url, uniqueId)

        val loader = if (SEND_TYPE_GET == sendType) {
            GlossomAdsDataLoader(
                getGlossomAdsEventTrackerLoaderFinishListener(),
                url,
                GlossomAdsLoader.HttpMethod.GET,
                DEFAULT_TIMEOUT,
                DEFAULT_TIMEOUT,
                bodyCompression,
            )
        } else {
            GlossomAdsDataLoader(
                getGlossomAdsEventTrackerLoaderFinishListener(),
                url,
                GlossomAdsLoader.HttpMethod.POST,
                params,
                DEFAULT_TIMEOUT,
                DEFAULT_TIMEOUT,
                bodyCompression,
            )
        }

        if (!loader.load()) {
            listener?.onFinishEvent(url, false, uniqueId)
        }
    }

    /**
     * Creates the finish listener once and shares it between direct and queued sends.
     */
    private fun getGlossomAdsEventTrackerLoaderFinishListener(): GlossomAdsLoader.OnLoaderFinishListener {
        if (loaderFinishListener == null) {
            loaderFinishListener = GlossomAdsEventTrackerLoaderFinishListener()
        }

        return loaderFinishListener!!
    }

    /**
     * Removes a single entry through the queue's no-argument remove when the size exceeds the
     * limit; since it runs after each add, a limit of 500 with 501 entries drops back to 500.
     */
    private fun trimQueue(queue: GlossomAdsFileBasedQueue) {
        try {
            val size = queue.size
            if (size > maxQueuingEventCount) {
                queue.remove()
            }
        } catch (_: Exception) {
        }
    }

    private fun scheduleFileCleanup() {
        eventHandler?.post(
            Runnable {
                deleteOversizedFiles()
            },
        )
    }

    /**
     * Deletes any queue file in the cache directory whose size in kilobytes exceeds maxFileSize
     * times 1024. Example: with 1.0, a 2,000,000-byte file is about 1953 KB, over 1024, so it is
     * deleted. Any exception ends the check silently.
     */
    private fun deleteOversizedFiles() {
        try {
            maxFileSize = FileUtil.getEventMaxFileSize()

            val context = AdfurikunSdk.getAppContext() ?: return

            val filesize = maxFileSize * 1024.0

            var file = File(
                context.applicationContext.cacheDir.absolutePath,
                "$EVENT_SR_TAG_QUEUE.q",
            )
            if (file.exists() && file.length() / 1024.0 > filesize) {
                file.delete()
            }

            file = File(
                context.applicationContext.cacheDir.absolutePath,
                "$EVENT_SR_TAG_RETRY_QUEUE.q",
            )
            if (file.exists() && file.length() / 1024.0 > filesize) {
                file.delete()
            }

            file = File(
                context.applicationContext.cacheDir.absolutePath,
                "$EVENT_SR_TAG_DISCARDED_EVENT_QUEUE.q",
            )
            if (file.exists() && file.length() / 1024.0 > filesize) {
                file.delete()
            }
        } catch (_: Exception) {
        }
    }

    /**
     * Applies only the first entry from the map's iteration, and HashMap order is unspecified.
     * Every occurrence of that key in the string is replaced with the encoded value. A null or
     * blank input returns an empty string.
     */
    private fun replaceFirstParam(
        originalString: String?,
        params: HashMap<String, String>?,
    ): String {
        if (originalString.isNullOrBlank()) {
            return ""
        }
        var url: String = originalString
        if (params != null) {
            val keys: Set<Map.Entry<String, String>> = params.entries
            for ((key, value) in keys) {
                url = url.replace(key, GlossomAdsUtils.encode(value))
                break // 1個だけ
            }
        }
        return url
    }

    /**
     * Fills the URL's __NAME__ placeholders with encoded device and app values. Placeholders
     * missing from the URL are left alone. __HARDWARE_VERSION__ is always the fixed value 1.
     */
    private fun buildEventUrl(url: String): String {
        var eventUrl = replaceFirstParam(url, replaceParams)

        //sdk_time
        val sdkTime = (System.currentTimeMillis() / 1000).toString()
        eventUrl = eventUrl.replace(
            "__SDK_TIME__",
            GlossomAdsUtils.encode(sdkTime),
        )

        //user_agent
        val userAgent = GlossomAdsDevice.getUserAgent(AdfurikunSdk.getAppContext(), false, true)
        eventUrl = eventUrl.replace(
            "__USER_AGENT__",
            GlossomAdsUtils.encode(userAgent),
        )

        //os_version
        val osVersion = GlossomAdsDevice.getOsVersion()
        eventUrl = eventUrl.replace(
            "__OS_VERSION__",
            GlossomAdsUtils.encode(osVersion),
        )

        //os
        val os = GlossomAdsDevice.getOsName()
        eventUrl = eventUrl.replace(
            "__OS__",
            GlossomAdsUtils.encode(os),
        )

        //model_name
        val modelName = GlossomAdsDevice.getModelName()
        eventUrl = eventUrl.replace(
            "__MODEL__",
            GlossomAdsUtils.encode(modelName),
        )

        //hardware_version
        val hardwareName = "1"
        eventUrl = eventUrl.replace(
            "__HARDWARE_VERSION__",
            GlossomAdsUtils.encode(hardwareName),
        )

        //maker_name
        val makerName = GlossomAdsDevice.getMakerName()
        eventUrl = eventUrl.replace(
            "__MAKER__",
            GlossomAdsUtils.encode(makerName),
        )
        var writedUrl = eventUrl
        // Context-dependent placeholders are replaced only when an app context exists; otherwise
        // they stay in the URL as written.
        AdfurikunSdk.getAppContext()?.let {
            //local_language
            val localLanguage = GlossomAdsDevice.getLocalLanguage(it)
            writedUrl = writedUrl.replace(
                "__LANGUAGE__",
                GlossomAdsUtils.encode(localLanguage),
            )

            //device_type
            val deviceType = GlossomAdsDevice.getDeviceType(it)
            writedUrl = writedUrl.replace(
                "__DEVICE_TYPE__",
                GlossomAdsUtils.encode(deviceType.toString()),
            )

            //country
            val country = GlossomAdsDevice.getCountryName(it)
            writedUrl = writedUrl.replace(
                "__COUNTRY__",
                GlossomAdsUtils.encode(country),
            )

            //connection_type
            val connectionType = GlossomAdsDevice.getConnectionType(it)
            writedUrl = writedUrl.replace(
                "__CONNECTION_TYPE__",
                GlossomAdsUtils.encode(connectionType.toString()),
            )

            //carrier_name
            val carrierName = GlossomAdsDevice.getCarrierName(it)
            writedUrl = writedUrl.replace(
                "__CARRIER_NAME__",
                GlossomAdsUtils.encode(carrierName),
            )

            //app_version
            val appVersion = GlossomAdsDevice.getAppVersionName(it)
            writedUrl = writedUrl.replace(
                "__APP_VERSION__",
                GlossomAdsUtils.encode(appVersion),
            )

            //app_bundle
            val appName = GlossomAdsDevice.getAppName(it)
            writedUrl = writedUrl.replace(
                "__APP_BUNDLE__",
                GlossomAdsUtils.encode(appName),
            )

            //ifa
            val ifa = GlossomAdsDevice.getPreferencesAdvertisingId(it)
            writedUrl = writedUrl.replace(
                "__IFA__",
                GlossomAdsUtils.encode(ifa),
            )
        }

        return writedUrl
    }

    /**
     * Created lazily on a dedicated HandlerThread; all queue work posted through it runs in order
     * on that single thread.
     */
    val eventHandler: Handler?
        get() {
            if (handler == null) {
                val thread = HandlerThread("glossomAdsLibraryEvent")
                thread.start()
                handler = Handler(thread.looper)
            }
            return handler
        }

    val uniqueId: String?
        get() {
            return currentEvent?.optString(UNIQUE_ID_KEY, "")
        }

    /**
     * Reads the compression flag of the current event; a missing event gives 0, and a non-numeric
     * value falls back to 0 through the caught exception.
     */
    val bodyCompression: Int
        get() {
            var bodyCompression = DEFAULT_BODY_COMPRESSION
            try {
                val status = currentEvent?.optString(
                    BODY_COMPRESSION_KEY,
                    DEFAULT_BODY_COMPRESSION.toString(),
                ) ?: DEFAULT_BODY_COMPRESSION.toString()
                if (!status.isNullOrBlank()) {
                    bodyCompression = status.toInt()
                }
            } catch (_: Exception) {
            }
            return bodyCompression
        }

    /**
     * Failure time in seconds, present only on events that came through the retry queue; without
     * it the result is -1, which appendStatus treats as never failed.
     */
    val failedTime: Int
        get() {
            try {
                val status = currentEvent?.optString(
                    FAILED_TIME_KEY,
                    DEFAULT_RETRY_INTERVAL.toString(),
                ) ?: DEFAULT_RETRY_INTERVAL.toString()
                if (!status.isNullOrBlank()) {
                    return status.toInt()
                }
            } catch (_: Exception) {
            }

            return DEFAULT_RETRY_INTERVAL.toInt()
        }

    val lastErrorReason: String
        get() {
            try {
                return currentEvent?.optString(
                    LAST_ERROR_REASON_KEY,
                    "",
                ) ?: ""
            } catch (_: Exception) {
            }

            return ""
        }

    val retryInterval: Long
        get() {
            try {
                val status = currentEvent?.optString(
                    RETRY_INTERVAL_KEY,
                    DEFAULT_RETRY_INTERVAL.toString(),
                ) ?: DEFAULT_RETRY_INTERVAL.toString()
                if (!status.isNullOrBlank()) {
                    return status.toLong()
                }
            } catch (_: Exception) {
            }

            return DEFAULT_RETRY_INTERVAL
        }

    /**
     * The id field of the current event's JSON body; an empty or non-JSON body gives an empty
     * string.
     */
    val eventId: String
        get() {
            try {
                val param = currentEvent?.optString(PARAM_STR_KEY, "") ?: ""

                if (!param.isNullOrBlank()) {
                    val jsonParam = JSONObject(param)
                    val id = jsonParam.optString("id", "")
                    return id ?: ""
                }
            } catch (_: JSONException) {
            }

            return ""
        }

    /**
     * Persisted in preferences, so a pending retry count survives a restart; onSendFinished resets
     * it to 0.
     */
    private val retryCount: Int
        get() {
            return GlossomAdsPreferencesUtil.getInt(
                AdfurikunSdk.getAppContext(),
                "GlossomAdsLibrary",
                "eventRetry",
                DEFAULT_RETRY_COUNT,
            )
        }

    private val isRetryEnabled: Boolean
        get() = retryCount > 0

    /**
     * True while paused or without a network connection; drainQueue and retryCurrentEvent both
     * stop on it.
     */
    private val isSendBlocked: Boolean
        get() {
            return trackerStat == TrackerStat.PAUSE ||
                !GlossomAdsUtils.isConnected(AdfurikunSdk.getAppContext())
        }

    /**
     * Matches by URL alone when the current send type is blank or GET, and by URL plus body string
     * for other types; returns false when either event is null.
     */
    private fun isSameEvent(event: JSONObject?): Boolean {
        if (null == event) {
            return false
        }

        if (null == currentEvent) {
            return false
        }
        val sendType = eventSendType
        val jsonUrl = event.optString(URL_KEY, "")
        val currentUrl = eventUrl
        if (sendType.isNullOrBlank() || SEND_TYPE_GET == sendType) {
            return jsonUrl == currentUrl
        } else {
            val jsonParam = event.optString(PARAM_STR_KEY, "")
            val currentParam = eventParams
            if (jsonUrl == currentUrl && jsonParam == currentParam) {
                return true
            }
        }
        return false
    }

    @Synchronized
    private fun loadCurrentEvent(): JSONObject? {
        var event = currentEvent
        if (null == event) {
            if (eventQueue != null) {
                if (eventQueue!!.size > 0) {
                    event = eventQueue!!.peek()
                }
            }
        }
        return event
    }

    /**
     * Replaces the current event directly; onSendFinished later removes whatever event is set here
     * from the queue.
     */
    fun setCurrentEvent(event: JSONObject?) {
        currentEvent = event
    }

    /**
     * Asks the queue to remove the current event before forgetting it.
     */
    private fun clearCurrentEvent() {
        if (null != currentEvent) {
            if (null != eventQueue) {
                eventQueue!!.remove(currentEvent)
            }
        }
        currentEvent = null
    }

    /**
     * Does nothing while offline. Otherwise it marks RUNNING and bumps the stored count before
     * deciding. Below maxRetryCount it retries after count squared times retrySleepTime seconds.
     * Example: retrySleepTime 5 with counts 0, 1 and 2 waits 0, 5 and 20 s. When the count reaches
     * the limit, it reports onFinishEvent false and drops the event through onSendFinished.
     */
    internal fun scheduleRetry() {
        if (!GlossomAdsUtils.isConnected(AdfurikunSdk.getAppContext())) {
            return
        }

        trackerStat = TrackerStat.RUNNING

        val curRetryCount = retryCount

        incrementRetryCount()

        // Only the call that hits the limit exactly adds to failedEventCount.
        if (curRetryCount == maxRetryCount) {
            val url = eventUrl
            if (!url.isNullOrBlank()) {
                failedEventCount++
            }
        }

        if (curRetryCount < maxRetryCount) {
            // Connectivity is checked again just before scheduling the delayed retry.
            if (!GlossomAdsUtils.isConnected(AdfurikunSdk.getAppContext())) {
                return
            }

            val retryTime = (curRetryCount * curRetryCount * (retrySleepTime * 1000)).toLong()
            LogUtil.detail(
                "adfurikun",
                "wait before retry event(${retryTime / 1000} sec)",
            )

            GlossomAdsHandlerUtils.postDelayed(eventHandler, retryTask, retryTime)
        } else {
            //上限に達していれば破棄
            listener?.let {
                val url = GlossomAdsUtils.decode(eventUrl)
                if (!url.isNullOrBlank()) {
                    listener?.onFinishEvent(url, false, uniqueId)
                } else {
                    LogUtil.detail(
                        "adfurikun",
                        "send finish event failed. decoded url is null",
                    )
                }
            }

            onSendFinished()
        }
    }

    val eventSendType: String?
        get() {
            return currentEvent?.optString(SEND_TYPE_KEY, "")
        }

    val eventParams: String?
        get() {
            return currentEvent?.optString(PARAM_STR_KEY, "")
        }

    val eventUrl: String?
        get() {
            return currentEvent?.optString(URL_KEY, "")
        }

    /**
     * Reports the retry to the listener and re-sends the current event. The response code and
     * timeout flag come from preferences, which onSendFinished resets to -1 and false.
     */
    private fun retryCurrentEvent() {
        if (isSendBlocked) {
            return
        }

        val retryCount = retryCount
        val responseCode = GlossomAdsPreferencesUtil.getInt(
            AdfurikunSdk.getAppContext(),
            "GlossomAdsLibrary",
            "response_code",
            -1,
        )
        val timeout = GlossomAdsPreferencesUtil.getBoolean(
            AdfurikunSdk.getAppContext(),
            "GlossomAdsLibrary",
            "is_timeout",
            false,
        )

        listener?.let {
            val url = GlossomAdsUtils.decode(eventUrl)
            if (!url.isNullOrBlank()) {
                listener?.onRetryEvent(
                    url,
                    retryCount,
                    responseCode,
                    timeout,
                    uniqueId,
                )
            } else {
                LogUtil.detail("adfurikun", "retry event failed. decoded url is null")
            }
        }
        LogUtil.detail(
            "adfurikun",
            "retry event request (url = ${GlossomAdsUtils.decode(eventUrl)}, count = $retryCount)",
        )
        sendCurrentEvent()
    }

    /**
     * Starts at most one send. It returns while a send is RUNNING or sending is blocked. If the
     * head is the same event as before and less than 3 s have passed since the last send, the
     * drain is reposted after 3 s and the state set to IDLE. An empty queue resets lastEventTime
     * and the state through clear.
     */
    private fun drainQueue() {
        val running = TrackerStat.RUNNING
        if (running == trackerStat || isSendBlocked) {
            return
        }

        val previousEvent = currentEvent
        currentEvent = loadCurrentEvent()

        val currentEvent = currentEvent
        if (currentEvent != null) {
            var isSend = true
            if (isSameEvent(previousEvent) && System.currentTimeMillis() < lastEventTime + 3000) {
                isSend = false
                GlossomAdsHandlerUtils.postDelayed(eventHandler, drainTask, 3000L)
            }

            if (isSend) {
                trackerStat = running
                sendCurrentEvent()
            } else {
                trackerStat = TrackerStat.IDLE
            }
        } else if (currentEvent == null) {
            clear()
        }
    }

    /**
     * Takes URL, body and compression from currentEvent. appendStatus is applied to the body
     * before sending. A blank URL is reported as a failure and the event dropped. A loader that
     * fails to start leaves the event queued, sets IDLE and retries the drain after 1 s.
     */
    private fun sendCurrentEvent() {
        val currentUrl = eventUrl
        if (!currentUrl.isNullOrBlank()) {
            lastEventTime = System.currentTimeMillis()
        }

        val eventUrl = eventUrl
        val eventParams = appendStatus(eventParams)
        val bodyCompression = bodyCompression

        listener?.onStartEvent(eventUrl, uniqueId)

        if (eventUrl.isNullOrBlank()) {
            listener?.let {
                listener?.onFinishEvent("", false, uniqueId)
            }

            onSendFinished()
            return
        }

        // A blank stored send type falls back to defaultSendType; events from sendEvent always
        // carry POST.
        val sendType =
            eventSendType?.takeUnless {
                it.isBlank()
            } ?: defaultSendType

        if (AdfurikunSdk.getAppContext() != null) {
            if (!currentUrl.isNullOrBlank()) {
                lastSendTime = System.currentTimeMillis()
            }

            val loader = if (SEND_TYPE_GET == sendType) {
                GlossomAdsDataLoader(
                    getGlossomAdsEventTrackerLoaderFinishListener(),
                    eventUrl,
                    GlossomAdsLoader.HttpMethod.GET,
                    DEFAULT_TIMEOUT,
                    DEFAULT_TIMEOUT,
                    bodyCompression,
                )
            } else {
                GlossomAdsDataLoader(
                    getGlossomAdsEventTrackerLoaderFinishListener(),
                    eventUrl,
                    GlossomAdsLoader.HttpMethod.POST,
                    eventParams,
                    DEFAULT_TIMEOUT,
                    DEFAULT_TIMEOUT,
                    bodyCompression,
                )
            }

            if (!loader.load()) {
                listener?.let {
                    val url = GlossomAdsUtils.decode(eventUrl)
                    if (!url.isNullOrBlank()) {
                        listener?.onFinishEvent(url, false, uniqueId)
                    } else {
                        LogUtil.detail(
                            "adfurikun",
                            "send finish event failed. decoded url is null",
                        )
                    }
                }
                loader.cancel()
                trackerStat = TrackerStat.IDLE
                GlossomAdsHandlerUtils.postDelayed(eventHandler, drainTask, 1000L)
            }
        }
    }

    /**
     * Removes the finished event from the queue and resets the stored retry count, response code
     * and timeout flag. If paused it stops there; otherwise it sets IDLE and posts the next drain.
     */
    internal fun onSendFinished() {
        clearCurrentEvent()
        GlossomAdsPreferencesUtil.setInt(
            AdfurikunSdk.getAppContext(),
            "GlossomAdsLibrary",
            "eventRetry",
            DEFAULT_RETRY_COUNT,
        )
        GlossomAdsPreferencesUtil.setInt(
            AdfurikunSdk.getAppContext(),
            "GlossomAdsLibrary",
            "response_code",
            -1,
        )
        GlossomAdsPreferencesUtil.setBoolean(
            AdfurikunSdk.getAppContext(),
            "GlossomAdsLibrary",
            "is_timeout",
            false,
        )
        if (trackerStat == TrackerStat.PAUSE) {
            return
        }
        trackerStat = TrackerStat.IDLE

        eventHandler?.post(drainTask)
    }

    /**
     * Resets only the duplicate-send window and state; queued events are untouched.
     */
    fun clear() {
        lastEventTime = 0
        trackerStat = TrackerStat.IDLE
    }

    /**
     * Empties all three queues; currentEvent and the retry state remain as they are.
     */
    fun clearEventData() {
        try {
            eventQueue?.clear()
            retryEventQueue?.clear()
            discardedEventQueue?.clear()
        } catch (_: Exception) {
        }
    }

    /**
     * Removes any pending instance first, so at most one copy of the retry-queue task is waiting.
     */
    private fun scheduleRetryEventTask() {
        val nonNullHandler = eventHandler ?: return
        nonNullHandler.removeCallbacks(mRetryEventTask)
        if (retryEventQueue?.isEmpty() == false) {
            nonNullHandler.post(mRetryEventTask)
        }
    }

    private fun incrementRetryCount() {
        val retryCount = retryCount + 1
        GlossomAdsPreferencesUtil.setInt(
            AdfurikunSdk.getAppContext(),
            "GlossomAdsLibrary",
            "eventRetry",
            retryCount,
        )
    }

    /**
     * Adds event_send_time in seconds to the body. If the body holds an event object, it also adds
     * a status block and a statistics block to it. A body without an event object, or one that
     * fails to parse, is returned as given, without event_send_time.
     */
    private fun appendStatus(param: String?): String? {
        var resultParams = param
        try {
            if (resultParams.isNullOrBlank()) {
                return resultParams
            }

            val jsonParam = JSONObject(resultParams)
            jsonParam.put("event_send_time", System.currentTimeMillis() / 1000L)

            val eventObject = jsonParam.optJSONObject("event")
            eventObject ?: return resultParams

            val statusObject = JSONObject()
            val failedTime = failedTime
            // Events from the retry queue report failed_time, resend_interval and their stored
            // reason; example: failed_time 1000 at 1030 s gives resend_interval 30. Other events
            // report the retry count and statsLastErrorReason.
            if (failedTime > 0) {
                statusObject.put(FAILED_TIME_KEY, failedTime)
                statusObject.put(
                    "resend_interval",
                    ((System.currentTimeMillis() / 1000L - failedTime)),
                )
                statusObject.put(LAST_ERROR_REASON_KEY, lastErrorReason)
            } else {
                statusObject.put("retry_count", retryCount)
                statusObject.put(LAST_ERROR_REASON_KEY, statsLastErrorReason)
            }
            eventObject.put("status", statusObject)

            val statisticsObject = JSONObject()
            val runtime = (System.currentTimeMillis() - startTime) / 1000f
            statisticsObject.put("runtime", runtime.toInt())
            statisticsObject.put("increment_count", incrementCount)
            statisticsObject.put("failed_event_count", failedEventCount)
            statisticsObject.put("last_failed_event_id", lastFailedEventId)
            statisticsObject.put("last_failed_event_type", lastFailedEventType)
            statisticsObject.put("last_latency", lastLatency)
            statisticsObject.put("last_event_id", lastEventId)
            statisticsObject.put("last_event_type", lastEventType)
            statisticsObject.put("queuing_event_count", eventQueue?.size ?: 0)
            statisticsObject.put("resend_event_count", retryEventQueue?.size ?: 0)
            eventObject.put("statistics", statisticsObject)

            // Cleared after each report so these values appear in only one sent event.
            lastFailedEventId = ""
            lastFailedEventType = ""
            lastEventId = ""
            lastEventType = ""
            statsLastErrorReason = ""

            resultParams = jsonParam.toString()
        } catch (_: JSONException) {
        }

        return resultParams
    }

    /**
     * A null map is ignored. Otherwise the contents are replaced; before initialize the map does
     * not exist and nothing is stored. replaceFirstParam applies only one entry.
     */
    fun setReplaceParam(replaceParam: HashMap<String, String>?) {
        if (replaceParam != null) {
            replaceParams?.clear()
            replaceParams?.putAll(replaceParam)
        }
    }

    fun addReplaceParam(key: String, value: String) {
        replaceParams?.put(key, value)
    }

    fun removeReplaceParam(key: String?) {
        replaceParams?.remove(key)
    }

    @Synchronized
    fun sendDiscardedEvent(getInfo: GetInfo) {
        eventHandler?.post {
            try {
                val queue = discardedEventQueue ?: return@post
                if (queue.size <= 0) {
                    return@post
                }
                AdfurikunEventSender.mLatestGetInfo = getInfo
                var jsonObj = queue.poll()
                while (jsonObj != null) {
                    val jsonStr = jsonObj.optString(PARAM_STR_KEY, "").orEmpty()
                    val jsonParam = JSONObject(jsonStr)
                    if (!jsonParam.toString().isNullOrBlank()) {
                        val id = jsonParam.optString("id", "")
                        val sdkTimeMs = jsonParam.optLong(
                            "sdk_time_ms",
                            System.currentTimeMillis(),
                        )
                        val appLog = jsonParam.optJSONArray("application_log")
                        appLog?.let {
                            AdfurikunEventSender.sendEvent(it, id ?: "", sdkTimeMs)
                        }
                    }
                    jsonObj = queue.poll()
                }
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Stores the given string as the body of a discarded entry on the handler thread, then trims
     * the queue to its limit.
     */
    fun addDiscardedEvent(eventInfo: String) {
        eventHandler?.post {
            try {
                val queue = discardedEventQueue ?: return@post
                val map = HashMap<String, String>().apply {
                    put(PARAM_STR_KEY, eventInfo)
                }
                queue.add(JSONObject(map))
                trimQueue(queue)
            } catch (_: Exception) {
            }
        }
    }
}
