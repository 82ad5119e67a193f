/*
 * Public debug switches. forceSendEvent turns on forced event sending, and setAdNetworkInformation
 * records ad network values per app. Each of them either sends a severe-error event at once or,
 * when it cannot, sets a matching *Severe flag instead. forceStop resets every flag and empties
 * the map. setAdNetworkInformationToPlugin converts string values to ints for plugin callers
 * before recording them.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import kotlin.jvm.JvmStatic

@Suppress("MemberVisibilityCanBePrivate")
object AdfurikunDebugUtility {
    /**
     * Set to true by forceSendEvent and back to false only by forceStop.
     */
    internal var isForceSendEvent: Boolean = false
    /**
     * Maps app ID to its ad network values; each call replaces an app's whole entry.
     */
    internal val adNetworkInfoMap: HashMap<String, HashMap<String, Int>> = HashMap()

    /******************* ******************* ******************* ******************* *******************
     * @fun forceSendEvent
     * イベントを強制送信します
     * ***************************************************************************/
    @JvmStatic
    fun forceSendEvent() {
        isForceSendEvent = true
        val mediator = AdfurikunEventSender.mLatestMediator
        val adInfo = mediator?.mGetInfo?.adInfo
        // The latest mediator having ad info decides whether the severe event is sent now. Without
        // it, only isForceSendEventSevere is set.
        if (adInfo != null) {
            isForceSendEventSevere = false
            AdfurikunEventTracker.sendSevereError(AdfurikunEventSender.mLatestMediator, "force send event is on.")
        } else {
            isForceSendEventSevere = true
        }
    }

    /******************* ******************* ******************* ******************* *******************
     * @fun forceStop
     * 初期化
     *
     * ***************************************************************************/
    @JvmStatic
    fun forceStop() {
        isForceSendEvent = false
        isForceSendEventSevere = false
        isAdNetworkInformationSevere = false
        adNetworkInfoMap.clear()
    }

    /**
     * Set to true when the triggering call found no ad info or no severe event URL and sent
     * nothing.
     */
    internal var isForceSendEventSevere = false
    internal var isAdNetworkInformationSevere = false

    /******************* ******************* ******************* ******************* *******************
     * @fun setAdNetworkInformation
     * アドネットワーク情報を設定します
     * ***************************************************************************/
    @JvmStatic
    fun setAdNetworkInformation(appId: String, adNetworkInformation: HashMap<String, Int>) {
        // A blank app ID or an empty map is ignored, and any existing entry is kept.
        if (appId.isNotBlank() && adNetworkInformation.isNotEmpty()) {
            adNetworkInfoMap[appId] = adNetworkInformation
            // イベント送信フラグの連動
            if (FileUtil.getSevereEventUrl(appId).isBlank()) {
                isAdNetworkInformationSevere = true
            } else {
                isAdNetworkInformationSevere = false
                // The mediator is null here because the event is not tied to one ad placement.
                AdfurikunEventTracker.sendSevereError(null, "adnetwork information is set.")
            }
        }
    }

    /******************* ******************* ******************* ******************* *******************
     * @fun setAdNetworkInformationToPlugin
     * アドネットワーク情報(数値は文字列)を設定します
     * ***************************************************************************/
    @Suppress("unused")
    @JvmStatic
    fun setAdNetworkInformationToPlugin(appId: String, adNetworkInformation: HashMap<String, String>) {
        try {
            if (appId.isNotBlank() && adNetworkInformation.isNotEmpty()) {
                val paramMap: HashMap<String, Int> = HashMap()
                adNetworkInformation.forEach {
                    // A non-numeric value throws, and the exception is caught below before
                    // paramMap is passed on. So {"a":"1","b":"x"} stores nothing at all.
                    paramMap[it.key] = Integer.parseInt(it.value)
                }
                setAdNetworkInformation(appId, paramMap)
            }
        } catch (_: Exception) { }
    }
}
