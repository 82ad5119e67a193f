/*
 * Parses the config JSON into read-only fields, with defaults for missing keys. It can also
 * reorder the waterfall by the weights for the device's region.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import org.json.JSONObject

/** The ad config that GetInfo fetches for an app id: waterfall, events and settings. */
class AdInfo(json: JSONObject) {
    val adInfoConfig = AdInfoConfig(json.optJSONObject("config") ?: JSONObject())
    val deliveryWeightMode: DeliveryWeightMode =
        DeliveryWeightMode.values().firstOrNull { it.name == json.optString("delivery_weight_mode") } ?: DeliveryWeightMode.WATERFALL
    /**
     * Keeps the waterfall in config order, empty when ad_networks is absent; it is mutable so
     * sortOnHybrid can reorder it in place.
     */
    val adInfoDetailArray: ArrayList<AdInfoDetail> = json.optJSONArray("ad_networks")
        ?.let { a -> (0 until a.length()).mapTo(ArrayList()) { AdInfoDetail(a.getJSONObject(it)) } } ?: ArrayList()
    /**
     * Keyed by event name; AdfurikunEventTracker.send looks up AdInfoEvent.EventType keys here and
     * drops any event that has no entry.
     */
    val adInfoEventMap: Map<String, AdInfoEvent> = json.optJSONObject("events")
        ?.let { e -> e.keys().asSequence().associateWith { AdInfoEvent(e.getJSONObject(it)) } } ?: emptyMap()
    val eventLevel: Int = json.optInt("event_level")
    /** Milliseconds between played-point marks; 0 turns the measurement off. */
    val playedPointInterval: Long = json.optLong("played_point_interval")
    val eventBodyCompression: Int = json.optInt("event_body_compression")
    val resendInterval: Long = json.optLong("resend_interval")
    val alternate: Int = json.optInt("alternate")
    val serverTime: Long = json.optLong("server_time")
    /**
     * Null when the key is absent, so a configured 0 stays distinct from none; when set, events
     * report it as ad_type instead of the app's type.
     */
    val bannerKind: Int? = if (json.has("banner_kind")) json.optInt("banner_kind") else null
    /**
     * optString yields an empty string for a missing key, so a missing id and a blank one both
     * become null.
     */
    val trackingId: String? = json.optString("tracking_id").ifBlank { null }

    /** Hybrid delivery: the waterfall ordered by the region's weight, highest first. */
    fun sortOnHybrid() {
        val region = Util.getCountryCodeFromRegion()
        // Networks lacking weights or lacking this region count as 0. The sort is stable, so ties
        // keep config order: weights 5, none and 10 come out as 10, 5, then the unweighted one.
        adInfoDetailArray.sortByDescending { it.weight?.get(region) ?: 0 }
    }
}

class AdInfoConfig(json: JSONObject) {
    val playbackFrequency: Int = json.optInt("playback_frequency")
    val playbackFrequencyInterval: Int = json.optInt("playback_frequency_interval")
    /** Seconds. */
    val adnwTimeout: Int = json.optInt("adnw_timeout", 3)
    /** MB. */
    val inhouseAdEnoughFreeSpace: Int? = if (json.has("inhouse_ad_enough_free_space")) json.optInt("inhouse_ad_enough_free_space") else null
    val inhouseAdMaxCacheCount: Int? = if (json.has("inhouse_ad_max_cache_count")) json.optInt("inhouse_ad_max_cache_count") else null
    val debugLogMaxLength: Int = json.optInt("debug_log_max_length", 4096)
    val debugLogSendOnlyWifi: Int = json.optInt("debug_log_send_only_wifi", 1)
    val networkMonitoringEnable: Int = json.optInt("network_monitoring_enable")
    val networkMonitoringMinimumVersion: String = json.optString("network_monitoring_minimum_version")
    val networkMonitoringSamplingRate: Int = json.optInt("network_monitoring_sampling_rate", 100)
}
