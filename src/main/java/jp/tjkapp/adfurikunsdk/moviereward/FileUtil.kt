package jp.tjkapp.adfurikunsdk.moviereward

import android.os.StatFs
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** SDK state kept in the file preferences. */
object FileUtil {
    enum class AdnwState { INITIALIZING, NOTHING }

    /** Largest event queue file, in MB (GlossomAdsEventTracker compares KB against it x 1024). */
    private const val EVENT_MAX_FILE_SIZE = 1.0f

    private fun prefs() = AdfurikunSdk.getFilePreferences()
    private fun getInt(key: String) = prefs()?.getInt(key, 0) ?: 0
    private fun putInt(key: String, value: Int) { prefs()?.edit()?.putInt(key, value)?.apply() }
    private fun today() = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())

    fun saveAdnwState(appId: String?, adNetworkKey: String, state: AdnwState) {
        prefs()?.edit()?.putString("adnw_state_${appId}_$adNetworkKey", state.name)?.apply()
    }

    fun saveSessionId(appId: String, sessionId: String) {
        prefs()?.edit()?.putString("session_id_$appId", sessionId)?.apply()
    }

    /** Set while an ad plays and removed when it ends: still set on the next start means the app died during play. */
    fun saveAdfCrashFlg(appId: String?) = putInt("crash_$appId", 1)
    fun removeAdfCrashFlg(appId: String?) { prefs()?.edit()?.remove("crash_$appId")?.apply() }
    fun isAdfCrashFlg(appId: String?): Boolean = getInt("crash_$appId") == 1

    fun savePlaybackFrequency(appId: String?) = putInt("playback_frequency_$appId", getPlaybackFrequency(appId) + 1)
    fun getPlaybackFrequency(appId: String?): Int = getInt("playback_frequency_$appId")
    fun savePlaybackFrequencyInterval(appId: String?) = putInt("playback_interval_$appId", getPlaybackFrequencyInterval(appId) + 1)
    fun getPlaybackFrequencyInterval(appId: String?): Int = getInt("playback_interval_$appId")

    /** Counts today's plays of an in-house ad. */
    fun incrementInHouseAdFrequency(userAdId: String?) {
        putInt("inhouse_frequency_${today()}_$userAdId", getInHouseAdFrequency(userAdId) + 1)
        prefs()?.edit()?.putString("inhouse_last_imp_date", today())?.apply()
    }
    fun getInHouseAdFrequency(userAdId: String?): Int = getInt("inhouse_frequency_${today()}_$userAdId")
    fun getInHouseAdLastImpDate(): String? = prefs()?.getString("inhouse_last_imp_date", null)
    fun removeInHouseAdLastImpDate() { prefs()?.edit()?.remove("inhouse_last_imp_date")?.apply() }

    /** The severe event URL of the app's cached config, blank before a config has arrived. */
    fun getSevereEventUrl(appId: String): String =
        GetInfo.loadCache(appId)?.adInfoEventMap?.get(AdInfoEvent.EventType.SEVERE.key)?.url ?: ""

    fun getEventMaxFileSize(): Float = EVENT_MAX_FILE_SIZE

    /** Bytes free for the app's files. */
    fun getDataFreeSpace(): Long = AdfurikunSdk.getAppInfo()?.getFilesPath()?.let { StatFs(it).availableBytes } ?: 0L
}
