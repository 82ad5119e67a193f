// Stand-in for the Mintegral SDK: com.mbridge.msdk.out.MBRewardVideoHandler.
package com.mbridge.msdk.out;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Unlike the Mintegral SDK, no video is fetched or played here. A load succeeds whenever both ids
 * are non-blank, and show only posts the show, complete and close callbacks.
 */
public class MBRewardVideoHandler {
    private final MBridgeIds ids;
    private RewardVideoListener listener;
    private boolean ready;
    private int mute;

    public MBRewardVideoHandler(Context context, String placementId, String unitId) {
        ids = new MBridgeIds(placementId, unitId);
    }

    public void setRewardVideoListener(RewardVideoListener listener) {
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
                listener.onVideoLoadFail(ids, "placement id or unit id is empty");
                return;
            }
            listener.onLoadSuccess(ids);
            ready = true;
            listener.onVideoLoadSuccess(ids);
        });
    }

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

    public void clearBitmapCache() {
    }
}
