/*
 * Runs one HTTP request per instance on a shared thread pool and hands the resulting
 * GlossomAdsResponse to a listener. The caller fills the m-prefixed fields, sets a listener and
 * calls load(). createResponse folds GET parameters into mUrl, doInBackground builds the
 * connection and writes any POST or PUT body, and the overridable task() reads the reply.
 * onPostExecute then adds timing figures before deliverResult notifies the listener. Meanwhile
 * load() posts a forced-timeout runnable; whichever of the normal result or the timeout reaches
 * deliverResult first notifies the listener, and the later one finds the listener already cleared.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.AsyncTask
import android.os.Build
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.PrintStream
import java.io.UnsupportedEncodingException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPOutputStream

import org.json.JSONObject

open class GlossomAdsLoader : AsyncTask<String, Void, GlossomAdsResponse>() {

    private val zoneId = ""
    private val adId = ""

    /**
     * When the method is GET, createResponse overwrites this with the URL plus its query string,
     * so the connection opens the extended URL.
     */
    var mUrl: String? = null
    var mHttpMethod: HttpMethod? = null
    var mParams: HashMap<String, String>? = null
    var mParamsString: String? = null
    var mJsonObject: JSONObject? = null
    /**
     * The timeout fields are handed straight to HttpURLConnection, which reads them as
     * milliseconds, so the default 15000 means 15 seconds.
     */
    var mReadTimeout: Int = 0
    var mConnectionTimeout: Int = 0
    /**
     * Compare this with EVENT_BODY_GZIP; any other value sends the body uncompressed.
     */
    var mBodyCompression: Int = 0

    var mListener: OnLoaderFinishListener? = null
    private var startTime: Long = 0
    private var contentSize: Long = 0
    private var timeoutTask: Runnable? = null

    private var connection: HttpURLConnection? = null
    private var reader: BufferedReader? = null
    /**
     * Set by doInBackground so that a forced timeout can reuse the in-progress response, together
     * with its requestUrl, instead of building a new one.
     */
    private var lastResponse: GlossomAdsResponse? = null

    private fun compressGzip(data: String?): ByteArray? {
        return try {
            if (data.isNullOrBlank()) return null
            val baos = ByteArrayOutputStream()
            // The GZIP stream must be closed before baos is read, because closing writes the
            // remaining compressed data and the GZIP trailer.
            val gzos = GZIPOutputStream(baos)
            gzos.write(data.toByteArray(Charsets.UTF_8))
            gzos.close()
            baos.toByteArray()
        } catch (e: Exception) {
            null
        }
    }

    private fun closeConnection() {
        try {
            GlossomAdsUtils.close(reader)
            reader = null
            connection?.disconnect()
            connection = null
        } catch (e: Exception) {
        }
    }

    /**
     * A null method maps to the empty string, which setRequestMethod rejects with a
     * ProtocolException; doInBackground handles that as an ordinary failure.
     */
    private fun resolveMethodName(): String {
        return when (mHttpMethod) {
            HttpMethod.GET -> "GET"
            HttpMethod.POST -> "POST"
            HttpMethod.PUT -> "PUT"
            HttpMethod.DELETE -> "DELETE"
            else -> ""
        }
    }

    private fun isRunning(): Boolean {
        return AsyncTask.Status.RUNNING == status
    }

    private fun cancelTimeoutTask() {
        val task = timeoutTask
        if (task != null) {
            val handler = GlossomAdsEventTracker.eventHandler
            if (handler != null) {
                handler.removeCallbacks(task)
            }
        }
        timeoutTask = null
    }

    /**
     * Hook for subclasses to read the reply from the open connection into response, once any
     * request body has been sent. The base version does nothing.
     */
    @Throws(IOException::class)
    open fun task(
        connection: HttpURLConnection?,
        response: GlossomAdsResponse,
        paramString: String?
    ) {
    }

    /**
     * Only a task that has already started is interrupted; a pending task is left alone.
     */
    fun cancel() {
        if (isRunning()) {
            cancel(true)
        }
    }

    /**
     * Restores the default timeouts and drops the listener, so a cleared loader notifies no one.
     */
    fun clear() {
        mListener = null
        mUrl = null
        mHttpMethod = null
        mParamsString = null
        mParams = null
        mJsonObject = null
        mReadTimeout = DEFAULT_READ_TIMEOUT_SEC
        mConnectionTimeout = DEFAULT_CONNECTION_TIMEOUT_SEC
    }

    /**
     * A false return means the executor refused the task, for example because the loader had
     * already been executed or the queue was full. In that case no timeout is scheduled.
     */
    fun load(): Boolean {
        val loaded = Companion.executeOnExecutor(this)
        if (loaded) {
            scheduleTimeout()
        }
        return loaded
    }

    /**
     * AsyncTask calls this instead of onPostExecute after a cancel. Clearing mListener here also
     * makes a later forced timeout do nothing.
     */
    override fun onCancelled() {
        clear()
    }

    fun setOnLoaderFinishListener(listener: OnLoaderFinishListener?) {
        this.mListener = listener
    }

    override fun onPostExecute(response: GlossomAdsResponse) {
        // Elapsed time is in seconds. Speed is megabytes per second: 2,000,000 bytes in 4 s gives
        // 1/4 × 2 = 0.5.
        response.elapsedTime = (System.currentTimeMillis() - startTime) / 1000f
        // contentLength is -1 when the server gives no length, so negatives are reported as 0 and
        // no speed is computed.
        if (response.downloadedSize < 0) {
            response.downloadedSize = 0
        }
        if (response.downloadedSize > 0) {
            response.speed = 1.0f / response.elapsedTime * (response.downloadedSize / 1000f / 1000f)
        }
        deliverResult(response)
    }

    override fun doInBackground(vararg param: String): GlossomAdsResponse {
        startTime = System.currentTimeMillis()
        val response = createResponse()
        lastResponse = response
        if (response == null) {
            return createResponse()
        }
        try {
            val targetUrl = URL(mUrl)
            val connectionTemp = targetUrl.openConnection()
            connection = if (connectionTemp is HttpURLConnection) connectionTemp else null
            var requestBody: String? = null
            var requestBodyBytes: ByteArray? = null
            val activeConnection = connection
            if (activeConnection != null) {
                activeConnection.readTimeout = mReadTimeout
                activeConnection.connectTimeout = mConnectionTimeout
                activeConnection.doInput = true
                activeConnection.requestMethod = resolveMethodName()
                activeConnection.instanceFollowRedirects = true
                // Only POST and PUT carry a body. The first non-empty source wins: mParams as
                // JSON, then mParamsString, then mJsonObject.
                if (mHttpMethod == HttpMethod.POST || mHttpMethod == HttpMethod.PUT) {
                    activeConnection.doOutput = true
                    activeConnection.useCaches = false
                    activeConnection.setRequestProperty("Content-Type", "application/json")
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                        activeConnection.setRequestProperty("Connection", "close")
                    }
                    requestBody = when {
                        mParams?.isNotEmpty() == true -> GlossomAdsUtils.getJsonString(mParams)
                        !mParamsString.isNullOrBlank() -> mParamsString
                        mJsonObject != null -> mJsonObject.toString()
                        else -> null
                    }
                    // The fixed length must equal the bytes actually written. That is the
                    // compressed size under gzip, or otherwise the UTF-8 byte count, so "é" counts
                    // as 2.
                    val bodyLength = if (!requestBody.isNullOrBlank()) {
                        if (mBodyCompression == EVENT_BODY_GZIP) {
                            requestBodyBytes = compressGzip(requestBody)
                            activeConnection.setRequestProperty("Content-Encoding", "gzip")
                            requestBodyBytes?.size ?: 0
                        } else {
                            requestBody?.toByteArray(Charsets.UTF_8)?.size ?: 0
                        }
                    } else {
                        0
                    }
                    activeConnection.setFixedLengthStreamingMode(bodyLength)
                }
            }

            // A cancelled task returns the default response, with success false and the unknown
            // response code, without connecting.
            if (isCancelled) {
                return response
            }

            // Without a network the request is never sent. The response is marked with code 503
            // even though no server answered.
            if (GlossomAdsUtils.isConnected(AdfurikunSdk.getAppContext())) {
                connection?.connect()
                if (mHttpMethod == HttpMethod.POST || mHttpMethod == HttpMethod.PUT) {
                    if (!requestBody.isNullOrBlank()) {
                        val printStream = PrintStream(connection!!.outputStream)
                        if (mBodyCompression == EVENT_BODY_GZIP) {
                            printStream.write(requestBodyBytes)
                        } else {
                            printStream.print(requestBody)
                        }
                        printStream.flush()
                        printStream.close()
                    }
                }

                if (isCancelled) {
                    return response
                }
                task(connection, response, requestBody)
                // Read after task() so that it reflects the reply the subclass consumed.
                response.downloadedSize = connection?.contentLength ?: 0
            } else {
                response.success = false
                response.responseCode = RESPONSE_CODE_OFFLINE
                response.errorMessage = "network is offline"
            }
        } catch (e: SocketTimeoutException) {
            response.timeout = true
            response.errorMessage = "network is timeout"
        } catch (e: StackOverflowError) {
            response.errorMessage = e.message ?: ""
        } catch (e: OutOfMemoryError) {
            response.errorMessage = e.message ?: ""
        } catch (e: Exception) {
            var errorInfo = GlossomAdsUtils.printStackTrace(e)
            val activeConnection = connection
            if (activeConnection != null) {
                try {
                    response.downloadedSize = activeConnection.contentLength
                    response.responseCode = activeConnection.responseCode
                    // For HTTP error replies, the server's error body replaces the stack trace. If
                    // reading it fails, for example because there is no error stream, the trace of
                    // that second failure is used.
                    reader = BufferedReader(InputStreamReader(activeConnection.errorStream))
                    val sb = StringBuilder()
                    var line = reader?.readLine()
                    while (line != null) {
                        sb.append(line)
                        line = reader?.readLine()
                    }
                    errorInfo = sb.toString()
                } catch (ex: Exception) {
                    errorInfo = GlossomAdsUtils.printStackTrace(ex)
                }
            }
            response.errorMessage = errorInfo
        } finally {
            // Runs on every path, including the early returns for cancellation.
            closeConnection()
        }

        return response
    }

    private fun createResponse(): GlossomAdsResponse {
        val response = GlossomAdsResponse()
        response.contentSize = contentSize.toInt()
        response.zoneId = zoneId
        response.adId = adId
        response.success = false
        response.responseCode = RESPONSE_CODE_UNKNOWN
        if (mHttpMethod == HttpMethod.GET) {
            // Example: mParams {a="x y"} turns mUrl "u" into "u?a=x+y". A raw mParamsString is
            // used only when the map is null or empty.
            if (!mParams.isNullOrEmpty()) {
                mUrl = "$mUrl?${getParameterString(mParams)}"
            } else if (!mParamsString.isNullOrBlank()) {
                mUrl = "$mUrl?$mParamsString"
            }
        }
        response.requestUrl = mUrl
        return response
    }

    // Forces a timeout result if the request has not finished after FORCE_TIMEOUT_SEC
    @Synchronized
    private fun scheduleTimeout() {
        if (timeoutTask == null) {
            // Inside the lambda, this refers to the loader, not to the Runnable.
            timeoutTask = Runnable { handleTimeout(this) }
        }
        val task = timeoutTask
        if (task != null) {
            val handler = GlossomAdsEventTracker.eventHandler
            if (handler != null) {
                // Removing first leaves at most one pending timeout for this loader. postDelayed
                // takes milliseconds, so 45000 fires after 45 seconds.
                handler.removeCallbacks(task)
                handler.postDelayed(task, FORCE_TIMEOUT_SEC)
            }
        }
    }

    @Synchronized
    private fun deliverResult(response: GlossomAdsResponse) {
        mListener?.finishLoad(response)
        mListener = null
        mJsonObject = null
        mParams?.clear()
        mParams = null
        lastResponse = null
        cancelTimeoutTask()
    }

    enum class HttpMethod {
        GET,
        POST,
        PUT,
        DELETE
    }

    interface OnLoaderFinishListener {
        fun finishLoad(response: GlossomAdsResponse?)
    }

    companion object {
        const val DEFAULT_CONNECTION_TIMEOUT_SEC = 15000
        const val DEFAULT_READ_TIMEOUT_SEC = 15000
        const val RESPONSE_CODE_UNKNOWN = -1
        const val RESPONSE_CODE_OFFLINE = 503
        const val FORCE_TIMEOUT_SEC = 45000L

        const val EVENT_BODY_UNCOMPRESSED: Int = 0
        const val EVENT_BODY_GZIP: Int = 1

        private val cpuCount = Runtime.getRuntime().availableProcessors()
        /**
         * Core and maximum sizes are equal, so the pool holds one thread more than the CPU count.
         * Extra requests wait in a queue bounded at 1000.
         */
        private val corePoolSize = cpuCount + 1
        private val maxPoolSize = corePoolSize

        private var executor: ThreadPoolExecutor? = null
        private fun obtainExecutor(): ThreadPoolExecutor? {
            if (executor == null) {
                executor = ThreadPoolExecutor(
                    corePoolSize, maxPoolSize, 1,
                    TimeUnit.SECONDS, LinkedBlockingQueue(1000)
                )
            }
            return executor
        }

        @JvmStatic
        fun executeOnExecutor(loader: GlossomAdsLoader): Boolean {
            return try {
                loader.executeOnExecutor(obtainExecutor())
                true
            } catch (e: Exception) {
                false
            }
        }

        fun getParameterString(params: HashMap<String, String>?): String? {
            if (params.isNullOrEmpty()) {
                return null
            }
            val paramString = StringBuilder()
            var isFirst = true
            try {
                // Pairs follow HashMap iteration order. Values are URL-encoded and keys are
                // appended as given.
                for (key in params.keys) {
                    val value = params[key]
                    if (isFirst) {
                        isFirst = false
                    } else {
                        paramString.append("&")
                    }
                    paramString.append(key)
                    paramString.append("=")
                    paramString.append(URLEncoder.encode(value, "UTF-8"))
                }
            } catch (e: UnsupportedEncodingException) {
                LogUtil.detail_e("adfurikun", "*****error is ${e.message}")
            }
            return paramString.toString()
        }

        private fun handleTimeout(loader: GlossomAdsLoader) {
            // A null listener means a result was already delivered or the loader was cleared or
            // cancelled, so the timeout does nothing. Otherwise the connection is closed and a
            // timed-out failure is delivered.
            if (loader.mListener != null) {
                loader.closeConnection()
                val response = loader.lastResponse ?: loader.createResponse()
                response.timeout = true
                response.success = false
                response.errorMessage = "network is timeout"
                loader.deliverResult(response)
            }
        }
    }
}
