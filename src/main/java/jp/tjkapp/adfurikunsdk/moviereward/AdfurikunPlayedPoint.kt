/*
 * Measures how long an ad stays on screen by building one JSON info event and adding time-stamped
 * entries to it: the start time, a periodic tick, and each background and foreground switch. After
 * every entry the whole event is written to preferences, so the latest state is kept between runs.
 * setupPlayedPointInfo builds the event and starts a Timer. setBackground and setForeground pause
 * and resume it only for the activity recorded at setup. sendPlayedPoint reads the cached event
 * back, hands it to the event tracker and clears the cache and all fields, which the Timer thread
 * also writes.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import java.util.Timer
import java.util.TimerTask
import org.json.JSONArray
import org.json.JSONObject

/**
 * 広告プレイポイント測定クラス
 */
object AdfurikunPlayedPoint {
	private var playedPointTimer: Timer? = null
	/**
	 * Starts at -1 so that the first tick raises it to 0 and writes the key played_point_0.
	 */
	private var playedPointCount: Int = -1
	private var mediator: BaseMediatorCommon? = null
	private var currentActivityName: String? = null
	private var adNetworkKey: String = ""
	private var playedPointActive: Boolean = false
	private var playedPointParent: JSONObject? = null
	private var playedPointEventInfo: JSONObject? = null
	private var playedPointInformation: JSONArray? = null

	/**
	 * 計測時間の退避情報を読み込む
	 */
	private fun loadPlayedPointCache() : String {
		return try {
			GlossomAdsPreferencesUtil.getString(
				AdfurikunSdk.getFilePreferences(), "adf_played_point_cache", "") ?: ""
		} catch (e: Exception) {
			""
		}
	}

	/**
	 * playedPointの一時変数の初期化
	 *
	 */
	fun resetPlayedPoint() {
		adNetworkKey = ""
		mediator = null
		playedPointActive = false
		playedPointCount = -1
		playedPointParent = null
		playedPointEventInfo = null
		playedPointInformation = null
		currentActivityName = null
		stopPlayedPointTask()
	}

	/**
	 * 計測時間をファイル退避
	 *
	 * @param info 計測情報
	 */
	fun savePlayedPointCache(info: String) {
		try {
			GlossomAdsPreferencesUtil.setString(
				AdfurikunSdk.getFilePreferences(), "adf_played_point_cache", info)
		} catch (e: Exception) {
			// ignore
		}
	}

	/**
	 * Does nothing unless setup has run and built the event. Each call adds one entry and rewrites
	 * the cache with the whole event, including every earlier entry.
	 */
	fun savePlayedPointInfo(playedPointInfoObject: JSONObject) {
		if (playedPointActive) {
			val parent = playedPointParent
			val eventInfo = playedPointEventInfo
			if (parent != null && eventInfo != null) {
				val ev = JSONObject()
				ev.put("type", AdInfoEvent.EventType.INFO.key)
				val ext = JSONObject()
				ext.put("information_type", "played_point")
				ext.put("adnetwork_key", adNetworkKey)

				// If the array is null, the ext object is saved without any information key.
				playedPointInformation?.let { info ->
					info.put(playedPointInfoObject)
					ext.put("information", info)
				}
				ev.put("ext", ext)
				eventInfo.put("event", ev)
				// The event is stored as a JSON string inside the wrapper, which is why
				// sendPlayedPoint reads it with optString and parses it again.
				parent.put("event_body", eventInfo.toString())
				savePlayedPointCache(parent.toString())
			}
		}
	}

	/**
	 * Pass false to send the cached body without the added foreground elapsed entry.
	 */
	fun sendPlayedPoint(isSetPlayedTime : Boolean = true) {
		try {
			val cache = loadPlayedPointCache()
			if (cache.isNotBlank()) {
				val parent = JSONObject(cache)
				val appId = parent.optString("app_id", "")
				val eventUrl = parent.optString("event_url", "")
				val eventBody = parent.optString("event_body", "")
				val body = appendForegroundElapsed(eventBody, isSetPlayedTime)
				val compression = parent.optInt("body_compression", 0)
				val resendInterval = parent.optLong("resend_interval", 0)
				if (appId.isNotBlank() && eventUrl.isNotBlank() && body.isNotBlank()) {
					AdfurikunEventTracker.sendDirect(
						appId,
						eventUrl,
						AdInfoEvent.EventType.INFO.key,
						body,
						compression,
						resendInterval
					)
				}
			}
		} catch (e: Exception) {
			// ignore
		}

		// These steps run even when the cache was empty, invalid or missing a field, so each
		// cached event gets one send attempt.
		savePlayedPointCache("")
		resetPlayedPoint()
	}

	fun setBackground(activityName: String?) {
		// Only the activity captured at setup matches, so a null name or another activity leaves
		// the timer running.
		if (currentActivityName != null && currentActivityName == activityName && playedPointActive) {
			stopPlayedPointTask()
			val obj = JSONObject().put("key", "background").put(
				"value",
				Util.getUNIXTime().toString()
			)
			savePlayedPointInfo(obj)
		}
	}

	fun setForeground(activityName: String?) {
		if (currentActivityName != null && currentActivityName == activityName && playedPointActive) {
			startPlayedPointTask()
			val obj = JSONObject().put("key", "foreground").put(
				"value",
				Util.getUNIXTime().toString()
			)
			savePlayedPointInfo(obj)
		}
	}

	fun setupPlayedPointInfo(appId: String, adNetworkKey: String, mediator: BaseMediatorCommon?) {
		// Setup returns before changing any state if the interval is not positive, the INFO event
		// has no URL, or its isValid is not 1.
		val playedPointInterval = mediator?.mGetInfo?.adInfo?.playedPointInterval ?: 0L
		val event = mediator?.mGetInfo?.adInfo?.adInfoEventMap?.get(AdInfoEvent.EventType.INFO.key)
		val valid = event?.isValid ?: 0
		val url = event?.url ?: ""
		if (playedPointInterval <= 0 || url.isBlank() || valid != 1) {
			return
		}
		playedPointActive = true
		playedPointParent = JSONObject()
		playedPointParent?.put("app_id", appId)
		playedPointParent?.put("event_url", url)
		playedPointParent?.put("body_compression", mediator?.mGetInfo?.adInfo?.eventBodyCompression ?: 0)
		playedPointParent?.put("resend_interval", mediator?.mGetInfo?.adInfo?.resendInterval ?: 0L)

		if (mediator == null || mediator?.mGetInfo == null || mediator.mGetInfo?.adInfo == null) {
			return
		}
		this.mediator = mediator
		this.adNetworkKey = adNetworkKey
		currentActivityName = AdfurikunSdk.getCurrentActivityName()
		playedPointEventInfo = AdfurikunEventTracker.createCommonInfo(
			mediator.mGetInfo!!.appId,
			mediator.mGetInfo!!.adInfo!!.alternate,
			mediator.mGetInfo!!.sessionId,
			null,
			null,
			mediator.mGetInfo!!.adInfo!!.serverTime,
			mediator.mGetInfo!!.adInfo!!.bannerKind ?: mediator.mGetInfo!!.adType,
			AdInfoEvent.EventType.INFO.key,
			mediator.mGetInfo!!.mUserAgent,
			mediator.mGetInfo!!.trackingIdInfo)
		playedPointInformation = JSONArray()

		val obj = JSONObject().put("key", "start_time").put(
			"value",
			Util.getUNIXTime().toString()
		)
		// This entry is always first in the array, and appendForegroundElapsed reads index 0 as
		// the start time.
		savePlayedPointInfo(obj)
		startPlayedPointTask()
	}

	fun startPlayedPointTask() {
		try {
			// With no interval available the method returns quietly and creates no Timer.
			val playedPointInterval = mediator?.mGetInfo?.adInfo?.playedPointInterval ?: return
			if (playedPointInterval > 0 && playedPointActive) {
				if (playedPointTimer == null) {
					playedPointTimer = Timer()
				}
				// The first tick fires one full interval (in milliseconds) after start, not right
				// away, and it runs on the Timer's own thread.
				playedPointTimer?.scheduleAtFixedRate(object : TimerTask() {
					override fun run() {
						playedPointCount++
						val obj = JSONObject().put("key", "played_point_$playedPointCount")
							.put("value", Util.getUNIXTime().toString())
						savePlayedPointInfo(obj)
					}
				}, playedPointInterval, playedPointInterval)
			}
		} catch (e: Exception) {
			// nop
		}
	}

	fun stopPlayedPointTask() {
		try {
			// A cancelled Timer cannot take new tasks, so the field is cleared and the next start
			// creates a new Timer.
			playedPointTimer?.cancel()
			playedPointTimer = null
		} catch (e: Exception) {
			// nop
		}
	}

	/**
	 * イベントボディにフォアグラウンド滞在時間を追記する
	 * @param eventBody イベントボディのjsonString
	 * @return フォアグランドを追記した、イベントボディのjsonString
	 */
	private fun appendForegroundElapsed(eventBody: String, isSetPlayedTime : Boolean): String {
		if(isSetPlayedTime) {
			try {
				val bodyObj = JSONObject(eventBody)
				val eventObj = bodyObj.optJSONObject("event") ?: return eventBody
				val extObj = eventObj.optJSONObject("ext") ?: return eventBody
				val information = extObj.optJSONArray("information") ?: return eventBody
				if (information.length() <= 0) {
					return eventBody
				}

				val now = Util.getUNIXTime()
				// If index 0 is not an object, the start is taken as now, so elapsed is 0.
				// Example: start 1000 and now 1600 add the value "600".
				val startTime = information.optJSONObject(0)?.optInt("value") ?: now
				val elapsed = now - startTime
				// The entry is added only to the copy that gets sent. The cache is not changed.
				information.put(
					JSONObject().put("key", "foreground").put("value", elapsed.toString())
				)
				return bodyObj.toString()
			} catch (_: Exception) {
				// no-op
			}
		}
		return eventBody
	}

}
