/*
 * Builds rectangle ad workers by reflection from an ad network key. createWorker sends keys
 * starting with 8, 1 or 9 to RectangleWorker_Banner. All other keys go through getWorkerClassName,
 * which maps known keys to a network-named RectangleWorker_ class only when isEnable accepts that
 * network's SDK class. Each class is loaded by name and built through a constructor that takes the
 * key, and any failure or any result that is not a NativeAdWorker becomes null.
 */
package jp.tjkapp.adfurikunsdk.moviereward

abstract class RectangleWorker : NativeAdWorker() {
    companion object {
        fun createWorker(adNetworkKey: String): NativeAdWorker? {
            try {
                var rectangleWorker: Any? = null

                // The prefix check runs before the key table, so keys such as "1234" or "9000" go
                // to the banner class with no SDK check.
                if (adNetworkKey.startsWith("8") ||
                    adNetworkKey.startsWith("1") ||
                    adNetworkKey.startsWith("9")) {
                    val workerName = "${RectangleWorker::class.java.`package`?.name}.RectangleWorker_Banner"
                    LogUtil.debug("adfurikun", "Rectangle workerName[${workerName}]")
                    // The target class needs a public constructor taking one String; a missing
                    // class or constructor throws and is caught below.
                    rectangleWorker = Class.forName(workerName).getConstructor(String::class.java).newInstance(adNetworkKey)

                } else {
                    val workerName = getWorkerClassName(adNetworkKey)
                    // A blank name means an unknown key or a failed isEnable check;
                    // rectangleWorker stays null, so createWorker returns null.
                    if (workerName.isBlank()) {
                        LogUtil.debug_e("adfurikun", "createWorker $adNetworkKey: sdk not found.")
                    } else {
                        LogUtil.debug("adfurikun", "RectangleWorker_ workerName[${workerName}]")
                        rectangleWorker = Class.forName(workerName).getConstructor(String::class.java).newInstance(adNetworkKey)
                    }
                }
                // Guards against a loaded class that is not a NativeAdWorker, which returns null
                // instead of failing on a cast.
                return if (rectangleWorker is NativeAdWorker) {
                    rectangleWorker
                } else {
                    null
                }
            } catch (e: Exception) {
                // Any exception from the reflection or the constructor ends as a logged null
                // result.
                LogUtil.debug_e("adfurikun", "createWorker failed. $adNetworkKey")
                return null
            }
        }

        /**
         * Maps a key to a worker suffix and to an SDK class name that isEnable checks.
         */
        private fun getWorkerClassName(adNetworkKey: String): String {
            // Example: "6081" yields ("Nend", "net.nend.android.NendAdVideo"), and for the AdMob
            // keys the SDK class depends on isAdMobHighVersion; unknown keys yield two empty
            // strings.
            val (network, className) = when(adNetworkKey) {
                "6019",
                "6060",
                "6160",
                "6161",
                "6162",
                "6163",
                "6164"
                -> {
                    "AdMob" to if (Util.isAdMobHighVersion()) {
                        "com.google.android.gms.ads.admanager.AdManagerAdView"
                    } else {
                        "com.google.android.gms.ads.doubleclick.PublisherAdView"
                    }
                }
                "6017",
                "6090",
                "6091",
                "6092",
                "6093",
                "6094"
                -> {
                    "Pangle" to "com.bytedance.sdk.openadsdk.api.init.PAGSdk"
                }
                "6016",
                "6040",
                "6041"
                -> {
                    "Fan" to "com.facebook.ads.AdSettings"
                }
                "6009",
                "6080",
                "6081",
                "6082",
                "6083",
                "6084"
                -> {
                    "Nend" to "net.nend.android.NendAdVideo"
                }
                "6120",
                "6121",
                "6122",
                "6123",
                "6124",
                "6125"
                -> {
                    "Mintegral" to "com.mbridge.msdk.mbbanner.view.MBBannerWebView"
                }
                "6006"
                -> {
                    "Vungle" to "com.vungle.warren.Vungle"
                }
                "6018"
                -> {
                    "FiveCustom" to "com.five_corp.ad.FiveAdNative"
                }
                "6140",
                "6141",
                "6142",
                "6143",
                "6144",
                "6145"
                -> {
                    "Fyber" to "com.fyber.inneractive.sdk.external.InneractiveAdManager"
                }
                "6002"
                -> {
                    "AdColony" to "com.adcolony.sdk.AdColony"
                }
                "6110"
                -> {
                    "IronSource" to "com.ironsource.mediationsdk.IronSource"
                }
                "6150",
                "6151",
                "6152",
                "6153",
                "6154",
                "6155"
                -> {
                    "Belvevo" to "net.belvevo.sdk.rewardedad.BelvevoRewardedAd"
                }
                else -> {
                    "" to ""
                }
            }
            // Example: for "6081", a passing isEnable gives
            // "jp.tjkapp.adfurikunsdk.moviereward.RectangleWorker_Nend"; a failed check or a blank
            // network name gives "".
            return if (AdNetworkWorkerCommon.isEnable(adNetworkKey, className) && network.isNotBlank()) {
                "${RectangleWorker::class.java.`package`?.name}.RectangleWorker_${network}"
            } else {
                ""
            }
        }
    }
}
