package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import org.json.JSONArray
import org.json.JSONObject

/** One ad network of the waterfall: its key, its weight per region and its params. */
class AdInfoDetail(json: JSONObject) {
    val adNetworkKey: String = json.optString("adnetwork_key")
    val weight: Map<String, Int>? = json.optJSONObject("weight")?.let { w -> w.keys().asSequence().associateWith { w.optInt(it) } }
    private val params: JSONObject? = json.optJSONObject("params")

    /** The params as strings, lists of strings for arrays. */
    fun convertParamToBundle(): Bundle? {
        val params = params ?: return null
        return Bundle().apply {
            params.keys().forEach { key ->
                val value = params.get(key)
                if (value is JSONArray) {
                    putStringArrayList(key, ArrayList((0 until value.length()).map { value.optString(it) }))
                } else {
                    putString(key, value.toString())
                }
            }
        }
    }
}
