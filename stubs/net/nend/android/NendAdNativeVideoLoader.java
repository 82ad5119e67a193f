// Stand-in for the nend SDK: net.nend.android.NendAdNativeVideoLoader.
package net.nend.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * No ad is fetched here: a load succeeds whenever the spot id is positive and the key is
 * non-blank.
 */
public class NendAdNativeVideoLoader {
    private final int spotId;
    private final String apiKey;
    private boolean released;

    public NendAdNativeVideoLoader(Context context, int spotId, String apiKey, NendAdNativeVideo.VideoClickOption option) {
        this.spotId = spotId;
        this.apiKey = apiKey;
    }

    public void loadAd(Callback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (released) return;
            if (spotId <= 0 || apiKey == null || apiKey.trim().isEmpty()) callback.onFailure(400);
            else callback.onSuccess(new NendAdNativeVideo());
        });
    }

    public void releaseLoader() {
        released = true;
    }

    public interface Callback {
        void onSuccess(NendAdNativeVideo video);

        void onFailure(int errorCode);
    }
}
