/*
 * Thin null-tolerant wrapper over SharedPreferences. The Context forms open a named private file,
 * and the String forms take the preferences object itself.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Context
import android.content.SharedPreferences

object GlossomAdsPreferencesUtil {
    /**
     * A null context gives null, so the getters return their default and the setters do nothing.
     */
    private fun prefs(context: Context?, prefName: String): SharedPreferences? =
        context?.getSharedPreferences(prefName, Context.MODE_PRIVATE)

    fun getInt(context: Context?, prefName: String, key: String, default: Int): Int =
        prefs(context, prefName)?.getInt(key, default) ?: default

    fun setInt(context: Context?, prefName: String, key: String, value: Int) {
        // apply writes to disk asynchronously, but a read made right after already sees the new
        // value in memory.
        prefs(context, prefName)?.edit()?.putInt(key, value)?.apply()
    }

    fun getBoolean(context: Context?, prefName: String, key: String, default: Boolean): Boolean =
        prefs(context, prefName)?.getBoolean(key, default) ?: default

    fun setBoolean(context: Context?, prefName: String, key: String, value: Boolean) {
        prefs(context, prefName)?.edit()?.putBoolean(key, value)?.apply()
    }

    /**
     * Null preferences give the default.
     */
    fun getString(prefs: SharedPreferences?, key: String, default: String): String? = prefs?.getString(key, default) ?: default

    fun setString(prefs: SharedPreferences?, key: String, value: String) {
        prefs?.edit()?.putString(key, value)?.apply()
    }
}
