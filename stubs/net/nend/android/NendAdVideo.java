// Stand-in for the nend SDK: net.nend.android.NendAdVideo, base of the interstitial and rewarded videos.
package net.nend.android;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Unlike nend, nothing is fetched or played here. A load succeeds for a positive spot id and a
 * non-blank key, always with the NORMAL type, and showAd only posts callbacks in turn.
 */
public abstract class NendAdVideo {
    private final int spotId;
    private final String apiKey;
    private final NendAdVideoPlayingState playingState = new NendAdVideoPlayingState();
    NendAdVideoActionListener actionListener;
    private NendAdVideoType type;
    private String mediationName;
    private boolean loaded;

    NendAdVideo(Context context, int spotId, String apiKey) {
        this.spotId = spotId;
        this.apiKey = apiKey;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public NendAdVideoType getType() {
        return type;
    }

    public NendAdVideoPlayingState playingState() {
        return playingState;
    }

    public void setMediationName(String name) {
        mediationName = name;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (actionListener == null) return;
            if (spotId <= 0 || apiKey == null || apiKey.trim().isEmpty()) {
                actionListener.onFailedToLoad(this, 400);
                return;
            }
            loaded = true;
            type = NendAdVideoType.NORMAL;
            actionListener.onLoaded(this);
        });
    }

    public void showAd(Activity activity) {
        Handler main = new Handler(Looper.getMainLooper());
        if (!loaded) {
            main.post(() -> actionListener.onFailedToPlay(this));
            return;
        }
        loaded = false;
        main.post(() -> actionListener.onShown(this));
        main.post(() -> playingState.started(this));
        main.post(() -> playingState.completed(this));
        main.post(this::onPlayCompleted);
        main.post(() -> actionListener.onClosed(this));
    }

    void onPlayCompleted() {
    }

    public void releaseAd() {
        loaded = false;
        actionListener = null;
    }
}
