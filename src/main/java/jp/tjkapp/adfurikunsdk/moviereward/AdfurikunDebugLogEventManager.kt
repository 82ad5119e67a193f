/*
 * Buffers timestamped debug log lines per app ID and sends them to AdfurikunEventTracker every ten
 * seconds on its own HandlerThread while server config enables debugging. setDebugLogEventInfo
 * stores the GetInfo used to send each app's logs and reads the enable flag, chunk size and
 * Wi-Fi-only setting from its ad info. Enabling schedules sendLogTask, which reschedules itself
 * after each run. Disabling cancels the task, drops the buffer and quits the thread.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.net.ConnectivityManager
import android.os.Handler
import android.os.HandlerThread
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale

internal object AdfurikunDebugLogEventManager {
    /**
     * Null until any config is seen. Lines are still buffered then, but nothing is sent.
     */
    private var debugEnabled: Boolean? = null
    /**
     * A value of 1 sends only on Wi-Fi; any other value sends on any connection.
     */
    private var sendOnlyWifi: Int = 1
    private var maxLogLength: Int = 4096
    /**
     * Synchronized because these maps are used both by callers of the public methods and by the
     * handler thread.
     */
    private val getInfoMap: MutableMap<String, GetInfo> = Collections.synchronizedMap(HashMap())
    private val debugLogMap: MutableMap<String, MutableList<String>> = Collections.synchronizedMap(HashMap())
    private var handler: Handler? = null
    private val sendLogTask: Runnable = object : Runnable {
        override fun run() {
            sendDebugLogEvent()
            // Runs again every 10 s until the task is removed when debugging is disabled.
            getOrCreateHandler()?.postDelayed(this, 10_000)
        }
    }
    /**
     * Created lazily and kept until disabling quits its looper and clears the field.
     */
    private fun getOrCreateHandler(): Handler? {
        if (handler == null) {
            val thread = HandlerThread("AdfurikunDebugLogEventManager")
            thread.start()
            handler = Handler(thread.looper)
        }
        return handler
    }

    fun addDebugLogEvent(appId: String?, log: String) {
        if (debugEnabled == false) { return }
        try {
            if (appId.isNullOrBlank()) { return }
            if (debugLogMap.containsKey(appId).not()) {
                debugLogMap[appId] = mutableListOf()
            }
            val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())
            debugLogMap[appId]?.add(formatter.format(Date()) + " " + log)
        } catch (_: Exception) { }
    }

    fun sendDebugLogEvent() {
        try {
            if (debugLogMap.isEmpty() || debugEnabled != true) { return }

            val sendDebugLogMap = HashMap<String, MutableList<String>>()
            // When Wi-Fi-only is set and the device is not on Wi-Fi, nothing is copied, yet the
            // buffer is still cleared below, so those lines are dropped rather than held.
            if (sendOnlyWifi == 1) {
                if (Util.getConnectionState(AdfurikunSdk.getConnectivityManager()) == ConnectivityManager.TYPE_WIFI) {
                    sendDebugLogMap.putAll(debugLogMap)
                }
            } else {
                sendDebugLogMap.putAll(debugLogMap)
            }
            debugLogMap.clear()
            if (sendDebugLogMap.isEmpty()) { return }
            // App IDs with no stored GetInfo are skipped, and their lines are discarded.
            sendDebugLogMap.forEach { (key, value) ->
                getInfoMap[key]?.let { getInfo ->
                    // Logs are sent in chunks of at most maxLogLength bytes, separators counted; a longer
                    // entry goes alone.
                    val mapLog = StringBuilder()
                    val br = System.getProperty("line.separator")
                    for (it in value) {
                        // Example with maxLogLength 10 and separator "\n": "aaaa\nbbbb" is 9 bytes
                        // and fits. Adding "\ncccc" makes 14 bytes, so the first two lines are
                        // sent and "cccc" starts the next chunk.
                        if (mapLog.isNotEmpty() && maxLogLength < getByteLength(mapLog.toString() + br + it)) {
                            AdfurikunEventTracker.sendDebugLog(getInfo, mapLog.toString())
                            mapLog.clear()
                        }
                        if (mapLog.isNotEmpty()) mapLog.append(br)
                        mapLog.append(it)
                    }
                    if (mapLog.isNotEmpty()) AdfurikunEventTracker.sendDebugLog(getInfo, mapLog.toString())
                }
            }
        } catch (_: Exception) { }
    }

    fun setDebugLogEventInfo(getInfo: GetInfo) {
        try {
            getInfoMap[getInfo.appId] = getInfo
            getInfo.adInfo?.let { adInfo ->
                debugEnabled = if (adInfo.adInfoEventMap.containsKey(AdInfoEvent.EventType.DEBUG.key)) {
                    adInfo.adInfoEventMap[AdInfoEvent.EventType.DEBUG.key]?.isValid == 1
                } else { false }
                maxLogLength = adInfo.adInfoConfig.debugLogMaxLength
                sendOnlyWifi = adInfo.adInfoConfig.debugLogSendOnlyWifi
            }
            // Runs even when adInfo was null, in which case the previous flag is applied again.
            if (debugEnabled == true) {
                getOrCreateHandler()?.postDelayed(sendLogTask, 10_000)
            } else if (debugEnabled == false) {
                handler?.removeCallbacks(sendLogTask)
                debugLogMap.clear()
                // The handler's thread is quit and the handler dropped, so a later enable creates a
                // new HandlerThread.
                handler?.looper?.quit()
                handler = null
            }
        } catch (_: Exception) { }
    }

    /**
     * Counts bytes in the platform default charset, so a multi-byte character counts for more than
     * one.
     */
    private fun getByteLength(str: String): Int {
        return str.toByteArray().size
    }
}
