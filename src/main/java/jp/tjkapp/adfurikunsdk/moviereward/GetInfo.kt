/*
 * Runs one HTTP GET at a time on a background thread and keeps the raw JSON body in the file
 * preferences under the app id. It parses that body into AdInfo. Results come back on the main
 * thread: a success first stores adInfo and points the SDK-wide trackers at this instance, then
 * calls updateSuccess, while any failure calls updateFail. A listener must be set before
 * forceUpdate to hear either. destroy only drops the listener, so a fetch already running still
 * writes the cache.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID
import org.json.JSONObject

/** Fetches the ad config of an app id and ad type from the delivery server, caches it and hands it to its listener. */
class GetInfo(val appId: String, var mUserAgent: String?, val adType: Int, val sessionId: String) {
    interface GetInfoListener {
        fun updateFail(type: Int, message: String?, t: Exception?)
        fun updateSuccess(adInfo: AdInfo?)
    }

    var adInfo: AdInfo? = null
    var loadId: String? = null
        private set
    val trackingIdInfo: String?
        get() = adInfo?.trackingId
    /** The config kept from the last fetch, null before any. */
    val adInfoCache: AdInfo?
        get() = loadCache(appId)

    private var listener: GetInfoListener? = null
    private var request: Thread? = null

    fun setGetInfoListener(listener: GetInfoListener) {
        this.listener = listener
    }

    /**
     * Each call makes a new UUID and keeps it as loadId; the mediators call it once per config
     * received.
     */
    fun createLoadId(): String = UUID.randomUUID().toString().also { loadId = it }

    /** Fetches the config now; the listener hears the result on the main thread. */
    fun forceUpdate() {
        // A fetch in flight is not repeated: request stays set until the main-thread callback
        // clears it.
        if (request != null) return
        request = Thread {
            // Stays -1 when the failure comes before any response, such as a refused connection or
            // a timeout, and is handed to updateFail as its type.
            var code = -1
            try {
                val connection = URL(url()).openConnection() as HttpURLConnection
                connection.connectTimeout = TIMEOUT_MS
                connection.readTimeout = TIMEOUT_MS
                mUserAgent?.let { connection.setRequestProperty("User-Agent", it) }
                code = connection.responseCode
                if (code != HttpURLConnection.HTTP_OK) throw IllegalStateException("response code $code")
                val body = connection.inputStream.bufferedReader().use { it.readText() }
                connection.disconnect()
                // Parsed before caching, so a body that is not JSON never replaces the last good
                // cache.
                val info = AdInfo(JSONObject(body))
                GlossomAdsPreferencesUtil.setString(AdfurikunSdk.getFilePreferences(), CACHE_KEY + appId, body)
                AdfurikunSdk.runOnMainThread(Runnable { request = null; onConfig(info) })
            } catch (e: Exception) {
                LogUtil.debug_e("adfurikun", "getinfo failed: ${e.message}")
                AdfurikunSdk.runOnMainThread(Runnable { request = null; listener?.updateFail(code, e.message, e) })
            }
        }.apply { start() }
    }

    fun destroy() {
        listener = null
    }

    private fun url(): String {
        // Trailing slashes are dropped so a base ending in a slash still gives a single slash
        // before getinfo; only the app id is URL-encoded.
        val base = System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER).trimEnd('/')
        return "$base/getinfo/${URLEncoder.encode(appId, "UTF-8")}.json?ad_type=$adType&session_id=$sessionId" +
            "&sdk_version=${AdfurikunSdk.getVersion()}"
    }

    /** A new config also sets going the debug-log upload and the network monitoring, and sends held severe reports. */
    private fun onConfig(info: AdInfo) {
        adInfo = info
        AdfurikunEventSender.mLatestGetInfo = this
        AdfurikunDebugLogEventManager.setDebugLogEventInfo(this)
        info.adInfoConfig.run {
            // Runs after adInfo is set, so trackingIdInfo already reads the new config's id.
            AdfurikunNetworkMonitoringUtil.start(AdfurikunSdk.getAppContext(), appId, trackingIdInfo, AdfurikunSdk.getVersion(),
                networkMonitoringEnable, networkMonitoringMinimumVersion, networkMonitoringSamplingRate)
        }
        AdfurikunEventTracker.sendHeldSevereErrors(this)
        listener?.updateSuccess(info)
    }

    companion object {
        /** System property naming the delivery server's base URL. */
        const val SERVER_PROPERTY = "adfurikun.server"
        private const val DEFAULT_SERVER = "https://delivery.adserver.example"
        private const val CACHE_KEY = "getinfo_"
        private const val TIMEOUT_MS = 15000

        fun loadCache(appId: String): AdInfo? = try {
            // A blank or unparsable stored body gives null instead of throwing.
            GlossomAdsPreferencesUtil.getString(AdfurikunSdk.getFilePreferences(), CACHE_KEY + appId, "")
                ?.takeIf { it.isNotBlank() }?.let { AdInfo(JSONObject(it)) }
        } catch (_: Exception) {
            null
        }
    }
}
