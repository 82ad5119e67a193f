/*
 * Lists ad networks as enum constants nested in an otherwise empty class.
 */
package jp.tjkapp.adfurikunsdk.moviereward

class AdfurikunAdNetwork {
    enum class AdNetwork {
        ADMOB, UNITY_ADS, ADCOLONY, NEND, FAN, GAM, FYBER, IRONSOURCE, MINTEGRAL, APPLOVIN, PANGLE, BELVEVO,
        FIVE_CUSTOM, VUNGLE, AMOAD, JS_TAG
    }
}
