package jp.tjkapp.adfurikunsdk.moviereward

import org.json.JSONArray
import org.json.JSONObject

/** Keeps the latest mediator and config, and sends again the events put aside before they could be sent. */
object AdfurikunEventSender {
    var mLatestMediator: BaseMediatorCommon? = null
    var mLatestGetInfo: GetInfo? = null

    fun sendEvent(applicationLog: JSONArray, id: String, sdkTimeMs: Long) {
        AdfurikunEventTracker.send(null, mLatestGetInfo, AdInfoEvent.EventType.INFO,
            JSONObject().put("id", id).put("sdk_time_ms", sdkTimeMs).put("application_log", applicationLog))
    }
}
