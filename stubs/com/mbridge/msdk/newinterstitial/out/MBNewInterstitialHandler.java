// Stand-in for the Mintegral SDK: com.mbridge.msdk.newinterstitial.out.MBNewInterstitialHandler.
package com.mbridge.msdk.newinterstitial.out;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.mbridge.msdk.out.MBridgeIds;
import com.mbridge.msdk.out.RewardInfo;

public class MBNewInterstitialHandler {
    private final MBridgeIds ids;
    private NewInterstitialListener listener;
    private boolean ready;
    private int mute;

    public MBNewInterstitialHandler(Context context, String placementId, String unitId) {
        ids = new MBridgeIds(placementId, unitId);
    }

    public void setInterstitialVideoListener(NewInterstitialListener listener) {
        this.listener = listener;
    }

    public boolean isReady() {
        return ready;
    }

    public void playVideoMute(int mute) {
        this.mute = mute;
    }

    public void load() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!ids.isValid()) {
                listener.onResourceLoadFail(ids, "placement id or unit id is empty");
                return;
            }
            listener.onLoadCampaignSuccess(ids);
            ready = true;
            listener.onResourceLoadSuccess(ids);
        });
    }

    /**
     * Displays nothing: a ready ad posts show, video complete and close in turn, whereas the real
     * handler plays the ad and waits for the user.
     */
    public void show() {
        Handler main = new Handler(Looper.getMainLooper());
        if (!ready) {
            main.post(() -> listener.onShowFail(ids, "no ad is ready"));
            return;
        }
        ready = false;
        main.post(() -> listener.onAdShow(ids));
        main.post(() -> listener.onVideoComplete(ids));
        main.post(() -> listener.onAdClose(ids, new RewardInfo()));
    }

    public void clearVideoCache() {
        ready = false;
    }
}
