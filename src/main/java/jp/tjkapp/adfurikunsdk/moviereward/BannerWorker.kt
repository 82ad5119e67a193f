/*
 * Picks and builds the banner worker for an ad network key by reflection. createWorker sends keys
 * starting with "1", "8" or "9" to the shared BannerWorker_Banner class. Any other key goes
 * through getWorkerClassName, which maps the key to a network suffix and uses
 * AdNetworkWorkerCommon.isEnable to check that network's marker class. The resolved class is
 * loaded with Class.forName and built with the key as its single String argument, so callers get a
 * NativeAdWorker or null and never an exception.
 */
package jp.tjkapp.adfurikunsdk.moviereward

/**
 * Base class of the banner ad network workers.
 */

abstract class BannerWorker : NativeAdWorker() {
    companion object {
        /**
         * Returns the class name of the BannerWorker subclass for the specified SDK.
         *
         * @param adNetworkKey AD Network Key of the SDK
         * @return Class name corresponding to adNetworkKey. If empty, it means that it is not available in the execution environment.
         */
        private fun getWorkerClassName(adNetworkKey: String): String {
            // Every branch of the when assigns basePackageName, so Kotlin accepts this val before
            // the return reads it; it becomes the suffix after "BannerWorker_".
            val basePackageName: String
            // moduleClassName is the fully qualified class name passed to isEnable with the key;
            // an unknown key gets empty strings for both, so the result is empty.
            val moduleClassName = when (adNetworkKey) {
                "6019", "6060",
                "6160", "6161", "6162", "6163", "6164" -> {
                    basePackageName = "AdMob"
                    // For these keys the checked class depends on Util.isAdMobHighVersion:
                    // AdManagerAdView when true, PublisherAdView otherwise; the suffix stays
                    // "AdMob" either way.
                    if (Util.isAdMobHighVersion()) {
                        "com.google.android.gms.ads.admanager.AdManagerAdView"
                    } else {
                        "com.google.android.gms.ads.doubleclick.PublisherAdView"
                    }
                }
                "6001",
                "6030", "6031", "6032", "6033", "6034" -> {
                    basePackageName = "UnityAds"
                    "com.unity3d.ads.UnityAds"
                }
                "6000",
                "6011", "6012", "6013", "6014", "6015" -> {
                    basePackageName = "AppLovin"
                    "com.applovin.sdk.AppLovinSdk"
                }
                "6006" -> {
                    basePackageName = "Vungle"
                    "com.vungle.warren.Vungle"
                }
                "6009",
                "6080", "6081", "6082", "6083", "6084" -> {
                    basePackageName = "Nend"
                    "net.nend.android.NendAdVideo"
                }
                "6002" -> {
                    basePackageName = "AdColony"
                    "com.adcolony.sdk.AdColony"
                }
                "6017",
                "6090", "6091", "6092", "6093", "6094" -> {
                    basePackageName = "Pangle"
                    "com.bytedance.sdk.openadsdk.api.init.PAGSdk"
                }
                "6016", "6040", "6041" -> {
                    basePackageName = "Fan"
                    "com.facebook.ads.AdSettings"
                }
                "6120", "6121", "6122", "6123", "6124", "6125" -> {
                    basePackageName = "Mintegral"
                    "com.mbridge.msdk.mbbanner.view.MBBannerWebView"
                }
                "6150", "6151", "6152", "6153", "6154", "6155" -> {
                    basePackageName = "Belvevo"
                    "net.belvevo.sdk.rewardedad.BelvevoRewardedAd"
                }
                "6140", "6141", "6142", "6143", "6144", "6145" -> {
                    basePackageName = "Fyber"
                    "com.fyber.inneractive.sdk.external.InneractiveAdManager"
                }
                "6110" -> {
                    basePackageName = "IronSource"
                    "com.ironsource.mediationsdk.IronSource"
                }
                else -> {
                    basePackageName = ""
                    ""
                }
            }

            // Both the enable check and a non-blank suffix must hold. Example: key "6002" gives
            // suffix "AdColony", so if isEnable passes the result is this package's name plus
            // ".BannerWorker_AdColony"; otherwise an empty string marks the network unavailable.
            return if (AdNetworkWorkerCommon.isEnable(adNetworkKey, moduleClassName) && !basePackageName.isBlank()) {
                // The worker is looked up in BannerWorker's own package, so each subclass must
                // live there and follow the "BannerWorker_<suffix>" naming.
                BannerWorker::class.java.`package`?.name + ".BannerWorker_" + basePackageName
            } else {
                ""
            }
        }

        /**
         * Function to create an instance of the subclass of BannerWorker.
         *
         * @param adNetworkKey AD Network Key of the SDK
         * @return Instance of the subclass. If it fails, it will be null.
         */
        fun createWorker(adNetworkKey: String): NativeAdWorker? {
            try {
                val className: String
                val bannerWorkerClass: Class<*>
                val obj: Any

                // keys starting with 1, 8 or 9 are handled by the common banner worker
                if (adNetworkKey.startsWith("1") || adNetworkKey.startsWith("8") || adNetworkKey.startsWith("9")) {
                    className = BannerWorker::class.java.`package`?.name + ".BannerWorker_Banner"
                    LogUtil.debug("adfurikun", "workerName[$className]")

                    // Class.forName and getConstructor throw if the class or its String
                    // constructor is missing; the catch below turns that into a null result.
                    bannerWorkerClass = Class.forName(className)
                    obj = bannerWorkerClass.getConstructor(String::class.java)
                            .newInstance(adNetworkKey)
                } else {
                    className = getWorkerClassName(adNetworkKey)
                    // A blank name means an unknown key or an unavailable network, so no
                    // reflection is attempted.
                    if (className.isBlank()) {
                        LogUtil.debug_e("adfurikun", "createWorker $adNetworkKey: sdk not found.")
                        return null
                    }
                    LogUtil.debug("adfurikun", "BannerWorker_ workerName[$className]")

                    bannerWorkerClass = Class.forName(className)
                    obj = bannerWorkerClass.getConstructor(String::class.java)
                            .newInstance(adNetworkKey)
                }

                // A loaded object that is not a NativeAdWorker is not cast; control falls through
                // to the final null.
                if (obj is NativeAdWorker) {
                    return obj
                }
            } catch (e: Exception) {
                // Any failure while loading or constructing is logged with the key only and
                // swallowed.
                LogUtil.debug_e("adfurikun", "createWorker failed. $adNetworkKey")
            }

            return null
        }
    }
}
