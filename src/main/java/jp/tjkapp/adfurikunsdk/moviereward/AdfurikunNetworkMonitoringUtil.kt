/*
 * Starts an optional network monitoring library through reflection. start checks an enable flag, a
 * minimum SDK version and a sampling rate, then calls the library's static initialize method if
 * its class can be loaded. The nullable initialized flag records that a decision was made, and
 * once it is set, later calls return at once.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Context
import java.util.Random

object AdfurikunNetworkMonitoringUtil {

    const val NETWORK_MONITOR_CLASS_NAME = "jp.co.glossom.adfnetworkmonitoring.AdfNetworkMonitoring"

    /**
     * Stays null until start reaches a decision; after that, true or false makes every later start
     * call return immediately.
     */
    private var initialized: Boolean? = null

    private fun isNetworkMonitorAvailable(): Boolean {
        var available = false
        try {
            Class.forName(NETWORK_MONITOR_CLASS_NAME)
            available = true
        } catch (e: ClassNotFoundException) {
            // 除外の場合は初期化されない
        }
        return available
    }

    /** Compares dotted versions number by number: "3.19.0" is above "3.2.0". */
    private fun compareVersion(a: String, b: String): Int {
        // Non-numeric and missing parts count as 0, so "3.2" equals "3.2.0" and "3.x" equals
        // "3.0".
        val x = a.split(".").map { it.toIntOrNull() ?: 0 }
        val y = b.split(".").map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(x.size, y.size)) {
            val c = x.getOrElse(i) { 0 }.compareTo(y.getOrElse(i) { 0 })
            if (c != 0) return c
        }
        return 0
    }

    fun start(
        context: Context?,
        appId: String?,
        adfTrackingId: String?,
        adfSdkVersion: String?,
        enable: Int,
        minimumVersion: String,
        samplingRate: Int
    ) {
        if (initialized != null) return

        // These exits leave initialized null, so a later call can still try.
        if (context == null || enable != 1) {
            return
        }
        if (minimumVersion.isNotBlank() && compareVersion(AdfurikunSdk.getVersion(), minimumVersion) < 0)
        // versionに満たない時初期化しない
        {
            initialized = false
            return
        }
        // Rates of 100 or more always monitor. Otherwise a draw from 0 to 99 must fall below the
        // rate: 30 passes for 30 of the 100 values, and a rate of 0 or less never passes.
        val isMonitoring = if (samplingRate < 100) samplingRate > 0 && samplingRate > Random().nextInt(100)
        else true
        if (!isMonitoring) {
            // サンプリングに当たらなかったら初期化しない
            initialized = false
            return
        }

        try {
            if (isNetworkMonitorAvailable()) {
                Class.forName(NETWORK_MONITOR_CLASS_NAME).apply {
                    // Calls the static initialize(Context, String, String, String) with a null
                    // receiver.
                    getMethod(
                        "initialize",
                        Context::class.java,
                        String::class.java,
                        String::class.java,
                        String::class.java
                    ).invoke(null, context, appId, adfTrackingId, adfSdkVersion)
                }
            }
        } catch (e: Exception) {
            // リフレクションで失敗した場合は初期化されない
        }

        // Set even when the class is absent or the call threw, so start is not attempted again.
        initialized = true
    }
}
