/*
 * Handles the outcome of one event send. A null response or null fields fall back to a blank url,
 * code 0, no timeout and no success, so they take the failure path. A non-blank url updates the
 * latency. Success records the last event, notifies the tracker's listener and ends the send.
 * Failure records the error, then either queues a retry or saves the response code and timeout
 * flag and schedules a retry.
 */
package jp.tjkapp.adfurikunsdk.moviereward

class GlossomAdsEventTrackerLoaderFinishListener : GlossomAdsLoader.OnLoaderFinishListener {

    override fun finishLoad(response: GlossomAdsResponse?) {
        val url = response?.requestUrl ?: ""
        val responseCode = response?.responseCode ?: 0
        val isTimeout = response?.timeout ?: false
        val isSuccess = response?.success ?: false

        if (url.isNotBlank()) {
            // Latency is in seconds since the tracker's last send time; for example, 2500 ms
            // elapsed gives 2.5.
            GlossomAdsEventTracker.lastLatency = (System.currentTimeMillis() - GlossomAdsEventTracker.lastSendTime) / 1000.0f
        }
        if (!isTimeout && isSuccess) {
            if (url.isNotBlank()) {
                // The counter and the last-event fields change only when there is a url to record.
                GlossomAdsEventTracker.incrementCount++
                GlossomAdsEventTracker.lastEventId = GlossomAdsEventTracker.eventId
                GlossomAdsEventTracker.lastEventType = url
            }

            GlossomAdsEventTracker.listener?.let {
                val decodeUrl = GlossomAdsUtils.decode(url)
                if (decodeUrl.isNotBlank()) {
                    it.onFinishEvent(decodeUrl, true, GlossomAdsEventTracker.uniqueId)
                } else {
                    LogUtil.detail("adfurikun", "send finish event failed. decoded url is null")
                }
            }
            LogUtil.detail("adfurikun", "send event url = " + GlossomAdsUtils.decode(url))
            // The send is ended whether or not a listener is set.
            GlossomAdsEventTracker.onSendFinished()

        } else {
            val reason = response?.errorMessage ?: ""
            LogUtil.detail("adfurikun", "failed to send event url = " + GlossomAdsUtils.decode(url) + ", reason = " + reason)

            if (url.isNotBlank()) {
                GlossomAdsEventTracker.statsLastErrorReason = reason
                GlossomAdsEventTracker.lastFailedEventId = GlossomAdsEventTracker.eventId
                GlossomAdsEventTracker.lastFailedEventType = url
                val retryInterval = GlossomAdsEventTracker.retryInterval
                // With a positive interval, the event is queued and the send ends here. With zero
                // or less, the response code and timeout flag are stored and scheduleRetry runs
                // instead, without onSendFinished.
                if (retryInterval > 0) {
                    GlossomAdsEventTracker.enqueueRetryEvent(reason, retryInterval)
                    GlossomAdsEventTracker.onSendFinished()
                } else {
                    GlossomAdsPreferencesUtil.setInt(AdfurikunSdk.getAppContext(), "GlossomAdsLibrary", "response_code", responseCode)
                    GlossomAdsPreferencesUtil.setBoolean(AdfurikunSdk.getAppContext(), "GlossomAdsLibrary", "is_timeout", isTimeout)
                    GlossomAdsEventTracker.scheduleRetry()
                }
            } else {
                GlossomAdsEventTracker.listener?.let {
                    val decodeUrl = GlossomAdsUtils.decode(url)
                    if (decodeUrl.isNotBlank()) {
                        it.onFinishEvent(decodeUrl, false, GlossomAdsEventTracker.uniqueId)
                    } else {
                        LogUtil.detail("adfurikun", "send finish event failed. decoded url is null")
                    }
                }
                GlossomAdsEventTracker.onSendFinished()
            }
        }
    }
}
