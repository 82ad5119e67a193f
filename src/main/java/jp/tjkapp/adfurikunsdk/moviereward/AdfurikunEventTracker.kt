/*
 * Each event method builds a small ext object and passes it to send. send picks the event's URL
 * from the config, checks that the event is turned on, wraps ext in a common body and queues it
 * with GlossomAdsEventTracker. The config comes from the given GetInfo, else from the mediator's,
 * and an event with neither is dropped silently. The three time maps are filled by their setters
 * and read by sendAppInit.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** Turns SDK events into requests that GlossomAdsEventTracker queues and sends to the event URLs of the config. */
object AdfurikunEventTracker {
    /**
     * Holds the time of the last call in milliseconds per app id; a later call overwrites it, and
     * null ids are never stored.
     */
    private val initTimes = HashMap<String, Long>()
    private val requestGetinfoTimes = HashMap<String, Long>()
    private val responseGetinfoTimes = HashMap<String, Long>()

    fun setInitTime(appId: String?) { appId?.let { initTimes[it] = System.currentTimeMillis() } }
    fun setRequestGetinfoTime(appId: String?) { appId?.let { requestGetinfoTimes[it] = System.currentTimeMillis() } }
    fun setResponseGetinfoTime(appId: String?) { appId?.let { responseGetinfoTimes[it] = System.currentTimeMillis() } }

    fun sendAppInit(mediator: BaseMediatorCommon? = null, getInfo: GetInfo?) {
        // The config's app id wins over the mediator's; when both are null the lookups find
        // nothing and all three times are 0.
        val appId = getInfo?.appId ?: mediator?.mGetInfo?.appId
        // Any time not yet recorded for the app is sent as 0.
        send(mediator, getInfo, AdInfoEvent.EventType.APP_INIT, JSONObject()
            .put("init_time", initTimes[appId] ?: 0L)
            .put("request_getinfo_time", requestGetinfoTimes[appId] ?: 0L)
            .put("response_getinfo_time", responseGetinfoTimes[appId] ?: 0L))
    }

    fun sendAdLoad(mediator: BaseMediatorCommon? = null, getInfo: GetInfo) =
        send(mediator, getInfo, AdInfoEvent.EventType.AD_LOAD, JSONObject())

    fun sendAdLookup(mediator: BaseMediatorCommon?, adNetworkKey: String, getInfo: GetInfo?) =
        send(mediator, getInfo, AdInfoEvent.EventType.AD_LOOKUP, ext(adNetworkKey))

    fun sendAdReady(mediator: BaseMediatorCommon?, adNetworkKey: String, retryCount: Int, loadSeconds: Long, getInfo: GetInfo?) =
        send(mediator, getInfo, AdInfoEvent.EventType.AD_READY, ext(adNetworkKey).put("retry_count", retryCount).put("load_time", loadSeconds))

    fun sendAdFill(mediator: BaseMediatorCommon?, getInfo: GetInfo?) =
        send(mediator, getInfo, AdInfoEvent.EventType.AD_FILL, JSONObject())

    fun sendVideoImpression(mediator: BaseMediatorCommon?, adNetworkKey: String, customParams: Map<String, String>?, getInfo: GetInfo?) =
        send(mediator, getInfo, AdInfoEvent.EventType.VIDEO_IMPRESSION, ext(adNetworkKey, customParams))

    fun sendVideoError(mediator: BaseMediatorCommon?, adNetworkKey: String, errorInfo: EventErrorInfo, getInfo: GetInfo?, lookupId: String?) =
        send(mediator, getInfo, AdInfoEvent.EventType.VIDEO_ERROR, ext(adNetworkKey).put("error_type", errorInfo.eventType)
            .put("error_code", errorInfo.errorCode).put("error_message", errorInfo.errorMessage ?: ""), lookupId)

    fun sendVideoClose(mediator: BaseMediatorCommon?, adNetworkKey: String, customParams: Map<String, String>?, getInfo: GetInfo?, impressionLookupId: String?) =
        send(mediator, getInfo, AdInfoEvent.EventType.VIDEO_CLOSE, ext(adNetworkKey, customParams), impressionLookupId)

    /** Reports a fault to the severe URL of the config, or of the latest config when none is named. */
    fun sendSevereError(mediator: BaseMediatorCommon? = null, message: String, info: GetInfo? = null) =
        send(mediator, info ?: mediator?.mGetInfo ?: AdfurikunEventSender.mLatestGetInfo, AdInfoEvent.EventType.SEVERE,
            JSONObject().put("message", message))

    fun sendInfo(mediator: BaseMediatorCommon?, informationType: String, information: JSONArray) =
        send(mediator, null, AdInfoEvent.EventType.INFO, JSONObject().put("information_type", informationType).put("information", information))

    fun sendDebugLog(getInfo: GetInfo, log: String) = send(null, getInfo, AdInfoEvent.EventType.DEBUG, JSONObject().put("log", log))

    /** Sends a ready body at once, outside the queue. */
    fun sendDirect(appId: String, eventUrl: String, eventType: String, body: String, bodyCompression: Int, resendInterval: Long) {
        LogUtil.detail("adfurikun", "send $eventType event of $appId")
        // Skips the config lookup and the is_valid check that send applies.
        GlossomAdsEventTracker.sendEvent(eventUrl, body, true, null, bodyCompression, resendInterval)
    }

    fun createCommonInfo(
        appId: String, alternate: Int, sessionId: String, lookupId: String?, adNetworkKey: String?, serverTime: Long,
        adType: Int, eventType: String, userAgent: String?, trackingIdInfo: String?,
    ): JSONObject {
        // One clock reading feeds both fields: at 5,678 ms, sdk_time is 5 and sdk_time_ms is 5678.
        val now = System.currentTimeMillis()
        return JSONObject()
            .put("id", UUID.randomUUID().toString())
            .put("event_type", eventType)
            .put("app_id", appId)
            .put("alternate", alternate)
            .put("session_id", sessionId)
            .putOpt("lookup_id", lookupId)
            .putOpt("adnetwork_key", adNetworkKey)
            .put("server_time", serverTime)
            .put("ad_type", adType)
            .put("sdk_version", AdfurikunSdk.getVersion())
            .put("sdk_time", now / 1000)
            .put("sdk_time_ms", now)
            .putOpt("user_agent", userAgent)
            .putOpt("tracking_id", trackingIdInfo)
            .putOpt("adnetwork_information", AdfurikunDebugUtility.adNetworkInfoMap[appId]?.let { JSONObject(it) })
    }

    /** Sends the severe reports that AdfurikunDebugUtility held until a config arrived. */
    internal fun sendHeldSevereErrors(getInfo: GetInfo) {
        // Each flag is cleared before its report, so repeated calls send each held report only
        // once.
        if (AdfurikunDebugUtility.isForceSendEventSevere) {
            AdfurikunDebugUtility.isForceSendEventSevere = false
            sendSevereError(null, "force send event is on.", getInfo)
        }
        if (AdfurikunDebugUtility.isAdNetworkInformationSevere) {
            AdfurikunDebugUtility.isAdNetworkInformationSevere = false
            sendSevereError(null, "adnetwork information is set.", getInfo)
        }
    }

    private fun ext(adNetworkKey: String, customParams: Map<String, String>? = null) =
        JSONObject().put("adnetwork_key", adNetworkKey).putOpt("custom_params", customParams?.let { JSONObject(it) })

    /** Queues the event when the config names its URL and turns it on, or when AdfurikunDebugUtility forces events. */
    internal fun send(mediator: BaseMediatorCommon?, getInfo: GetInfo?, type: AdInfoEvent.EventType, ext: JSONObject, lookupId: String? = null) {
        // The explicit config wins over the mediator's; with neither, or with no ad info, nothing
        // is sent.
        val info = getInfo ?: mediator?.mGetInfo ?: return
        val adInfo = info.adInfo ?: return
        val event = adInfo.adInfoEventMap[type.key]
        // Events with no entry or no URL stop here.
        val url = event?.url ?: return
        // Example: an entry with is_valid 0 is dropped unless events are forced, while is_valid 1
        // goes on.
        if (event.isValid != 1 && !AdfurikunDebugUtility.isForceSendEvent) return
        // The network key is copied from ext to the top level, and a blank one is left out;
        // bannerKind from the config, when set, replaces the app's ad type.
        val body = createCommonInfo(info.appId, adInfo.alternate, info.sessionId, lookupId, ext.optString("adnetwork_key").ifBlank { null },
            adInfo.serverTime, adInfo.bannerKind ?: info.adType, type.key, info.mUserAgent, info.trackingIdInfo)
        // The event name appears twice, in event_type and in event.type, next to the ext fields.
        body.put("event", JSONObject().put("type", type.key).put("ext", ext))
        // Compression and resend interval come from the config, and the body's own id travels with
        // it.
        GlossomAdsEventTracker.sendEvent(url, body, false, body.optString("id"), adInfo.eventBodyCompression, adInfo.resendInterval)
    }
}
