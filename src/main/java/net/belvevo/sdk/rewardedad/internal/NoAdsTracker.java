/*
 * Reports a no-ad response by sending the VAST no-ad error tracking events through an
 * AdEventTracker created for the session on the application's main looper.
 */
package net.belvevo.sdk.rewardedad.internal;

import android.content.Context;

import java.util.UUID;

import net.belvevo.sdk.rewardedad.internal.entity.RewardedAd;
import net.belvevo.sdk.rewardedad.internal.logger.ConsoleLogger;

/**
 * <h2>`No Ads` response trackers reporter</h2>
 */
public class NoAdsTracker {
    private static final String TAG = "NoAdsTracker";

    private final RewardedAd.NoAd ad;
    private final AdEventTracker tracker;

    public NoAdsTracker(Context context, UUID sessionId, RewardedAd.NoAd ad, ConsoleLogger logger) {
        this.ad = ad;
        this.tracker = new AdEventTracker(context, sessionId, context.getMainLooper(), logger);
    }

    public void send() {
        tracker.sendTrackingEvents(ad.getVast().noAdErrors);
    }
}
