/*
 * Holds shared constants for this package. They give a preference store name and keys for idfa,
 * user agent and event retry state; the charset and OS name; field names for event records; event
 * retry limits; and HTTP method names. The event keys and limits are internal, so only this module
 * can read them.
 */
package jp.tjkapp.adfurikunsdk.moviereward

object GlossomAdsConfig {
    const val PREF_NAME = "GlossomAdsLibrary"
    const val PREFKEY_IDFA = "idfa"
    const val PREFKEY_IDFA_UPDATE_TIME = "idfa_time"
    const val PREFKEY_IDFA_LIMIT_TRACKING = "idfa_limit"
    const val PREFKEY_USERAGENT = "userAgent"

    const val PREFKEY_EVENT_RETRY = "eventRetry"
    const val PREFKEY_EVENT_RESPONSE_CODE = "response_code"
    const val PREFKEY_EVENT_IS_TIMEOUT = "is_timeout"

    const val ENCODE_CHARSET = "UTF-8"

    /**
     * Evaluates to 60 * 1000 = 60000 as an Int.
     */
    const val IDFA_RETRY_INTERVAL = 60 * 1000

    const val OS_NAME = "Android"

    /**
     * The EVENT_KEY_* names are field keys for event data; EVENT_VALUE_* below are values stored
     * under such keys.
     */
    internal const val EVENT_KEY_ID = "id"
    internal const val EVENT_KEY_KEY = "key"
    internal const val EVENT_KEY_TYPE = "type"
    internal const val EVENT_KEY_VALUE = "value"
    internal const val EVENT_KEY_STATUS = "status"
    internal const val EVENT_KEY_SDK_TIME = "sdk_time"
    internal const val EVENT_KEY_SDK_TIME_MS = "sdk_time_ms"
    internal const val EVENT_KEY_LAST_EVENT_ID = "last_event_id"
    internal const val EVENT_KEY_LAST_EVENT_TYPE = "last_event_type"
    internal const val EVENT_KEY_EVENT = "event"
    internal const val EVENT_KEY_EVENT_SEND_TIME = "event_send_time"
    internal const val EVENT_KEY_EXT = "ext"
    internal const val EVENT_KEY_QUEUING_EVENT_COUNT = "queuing_event_count"
    internal const val EVENT_KEY_FAILED_EVENT_COUNT = "failed_event_count"
    internal const val EVENT_KEY_LAST_FAILED_EVENT_TYPE = "last_failed_event_type"
    internal const val EVENT_KEY_LAST_FAILED_EVENT_ID = "last_failed_event_id"
    internal const val EVENT_KEY_FAILED_TIME = "failed_time"
    internal const val EVENT_KEY_LAST_LATENCY = "last_latency"
    internal const val EVENT_KEY_RESEND_EVENT_COUNT = "resend_event_count"
    internal const val EVENT_KEY_INCREMENT_COUNT = "increment_count"
    internal const val EVENT_KEY_RETRY_COUNT = "retry_count"
    internal const val EVENT_KEY_LAST_ERROR_REASON = "last_error_reason"
    internal const val EVENT_KEY_RUNTIME = "runtime"
    internal const val EVENT_KEY_INFORMATION = "information"
    internal const val EVENT_KEY_STATISTICS = "statistics"
    internal const val EVENT_KEY_RESEND_INTERVAL = "resend_interval"
    internal const val EVENT_KEY_INFORMATION_TYPE = "information_type"

    internal const val EVENT_VALUE_RESEND_EVENT = "resend_event"
    internal const val EVENT_VALUE_INFO = "info"

    /**
     * Plain Int limits for event retries: a default sleep of 30 and at most 5 retries.
     */
    internal const val EVENT_DEFAULT_RETRY_SLEEP = 30
    internal const val EVENT_MAX_RETRY_COUNT = 5

    /**
     * Standard HTTP method names, kept here as constants so callers use the same exact strings.
     */
    const val HTTP_METHOD_GET = "GET"
    const val HTTP_METHOD_POST = "POST"
    const val HTTP_METHOD_PUT = "PUT"
    const val HTTP_METHOD_DELETE = "DELETE"
}
