package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Context

/**
 * The light ad of an app id: the Five ad of its config through LightAdWorker_FiveCustom, handed to the listener as an
 * AdfurikunRectangleAdInfo, or with AD_TYPE_NATIVE an AdfurikunNativeAdInfo, whose FiveParts hold the ad's view.
 */
class AdfurikunLightAd @JvmOverloads constructor(appId: String, context: Context, adType: Int = AdNetworkWorkerCommon.AD_TYPE_RECTANGLE) :
    AdfurikunNativeAd(appId, context, adType) {
    override fun createWorker(adNetworkKey: String): NativeAdWorker? =
        if (adNetworkKey == "6018") LightAdWorker_FiveCustom(adNetworkKey) else null
}
