package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Context

/**
 * The light ad of an app id: the Five ad of its config through LightAdWorker_FiveCustom, handed to the listener as an
 * AdfurikunRectangleAdInfo whose FiveParts hold the ad's view.
 */
class AdfurikunLightAd(appId: String, context: Context) :
    AdfurikunNativeAd(appId, context, AdNetworkWorkerCommon.AD_TYPE_RECTANGLE) {
    override fun createWorker(adNetworkKey: String): NativeAdWorker? =
        if (adNetworkKey == "6018") LightAdWorker_FiveCustom(adNetworkKey) else null
}
