package jp.tjkapp.adfurikunsdk.moviereward

import android.util.Log

object LogUtil {
    /** Detail lines are written only when the app turns them on (adb: setprop log.tag.adfurikun VERBOSE). */
    fun debug(tag: String, message: String) { Log.d(tag, message) }
    fun debug_w(tag: String, message: String) { Log.w(tag, message) }
    fun debug_e(tag: String, message: String) { Log.e(tag, message) }
    fun detail(tag: String, message: String) { if (Log.isLoggable(tag, Log.VERBOSE)) Log.v(tag, message) }
    fun detail_i(tag: String, message: String) { if (Log.isLoggable(tag, Log.VERBOSE)) Log.i(tag, message) }
    fun detail_e(tag: String, message: String) { if (Log.isLoggable(tag, Log.VERBOSE)) Log.e(tag, message) }
}
