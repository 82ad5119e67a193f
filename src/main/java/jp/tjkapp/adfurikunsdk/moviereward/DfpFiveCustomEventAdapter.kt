package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle

/**
 * Ad Manager custom event that serves Five ads in a rectangle; its params are Five's app and slot ids.
 */
class DfpFiveCustomEventAdapter {
    companion object {
        fun isContainsValue(params: Bundle): Boolean =
            !params.getString("app_id").isNullOrBlank() && !params.getString("slot_id").isNullOrBlank()
    }
}
