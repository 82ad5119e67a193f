// Stand-in for the AMoAd SDK: com.amoad.AMoAdInterstitialVideo.
package com.amoad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.HashMap;
import java.util.Map;

public class AMoAdInterstitialVideo {
    private static final Map<String, AMoAdInterstitialVideo> instances = new HashMap<>();
    private final String sid;
    private Listener listener;
    private boolean cancellable;
    private boolean loaded;

    private AMoAdInterstitialVideo(String sid) {
        this.sid = sid;
    }

    public static synchronized AMoAdInterstitialVideo sharedInstance(Context context, String sid, String tag) {
        String key = sid + "/" + tag;
        if (!instances.containsKey(key)) instances.put(key, new AMoAdInterstitialVideo(sid));
        return instances.get(key);
    }

    public void setCancellable(boolean cancellable) {
        this.cancellable = cancellable;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Fetches nothing: success depends only on a non-blank sid, while AMoAd loads an ad from its
     * servers.
     */
    public void load(Context context) {
        new Handler(Looper.getMainLooper()).post(() -> {
            loaded = sid != null && !sid.trim().isEmpty();
            listener.onLoad(this, loaded ? AdResult.Success : AdResult.Failure);
        });
    }

    /**
     * Plays no video; all four callbacks are posted at once.
     */
    public void show(Context context) {
        Handler main = new Handler(Looper.getMainLooper());
        if (!loaded) {
            main.post(() -> listener.onFailed(this));
            return;
        }
        loaded = false;
        main.post(() -> listener.onStart(this));
        main.post(() -> listener.onShown(this));
        main.post(() -> listener.onComplete(this));
        main.post(() -> listener.onDismissed(this));
    }

    public void dismiss(Context context) {
        loaded = false;
    }

    public interface Listener {
        void onLoad(AMoAdInterstitialVideo ad, AdResult result);

        void onStart(AMoAdInterstitialVideo ad);

        void onShown(AMoAdInterstitialVideo ad);

        void onComplete(AMoAdInterstitialVideo ad);

        void onFailed(AMoAdInterstitialVideo ad);

        void onDismissed(AMoAdInterstitialVideo ad);

        void onClick(AMoAdInterstitialVideo ad);
    }
}
