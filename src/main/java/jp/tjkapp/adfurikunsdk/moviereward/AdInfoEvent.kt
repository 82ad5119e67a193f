/*
 * Reads one event entry of the config and lists the event names under which entries are looked up.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import org.json.JSONObject

/** One event kind of the config: whether it is sent and where. */
class AdInfoEvent(json: JSONObject) {
    enum class EventType(val key: String) {
        APP_INIT("app_init"),
        AD_LOAD("ad_load"),
        AD_LOOKUP("ad_lookup"),
        AD_READY("ad_ready"),
        AD_FILL("ad_fill"),
        VIDEO_IMPRESSION("video_impression"),
        VIDEO_ERROR("video_error"),
        VIDEO_CLOSE("video_close"),
        SEVERE("severe"),
        INFO("info"),
        DEBUG("debug")
    }

    /**
     * send goes ahead only when this is 1, unless events are forced; a blank url becomes null,
     * which also stops the send.
     */
    val isValid: Int = json.optInt("is_valid")
    val url: String? = json.optString("url").ifBlank { null }
}
