// Stand-in for the nend SDK: net.nend.android.NendAdView, a plain banner view.
package net.nend.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

/**
 * Imitates the nend banner without any network: loadAd reports success or failure based only on
 * the spot id and api key given.
 */
public class NendAdView extends FrameLayout {
    private final int spotId;
    private final String apiKey;
    private NendAdInformationListener listener;
    private NendError nendError;
    private boolean received;

    public NendAdView(Context context, int spotId, String apiKey) {
        super(context);
        this.spotId = spotId;
        this.apiKey = apiKey;
        setOnClickListener(v -> {
            if (received && listener != null) listener.onClick(this);
        });
    }

    public void setListener(NendAdInformationListener listener) {
        this.listener = listener;
    }

    public void removeListener() {
        listener = null;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) return;
            if (spotId <= 0 || apiKey == null || apiKey.trim().isEmpty()) {
                nendError = NendError.INVALID_INPUT_DATA;
                listener.onFailedToReceiveAd(this);
                return;
            }
            received = true;
            listener.onReceiveAd(this);
        });
    }

    /**
     * Pause and resume do nothing here, whereas the real view stops and restarts its ad reloading.
     */
    public void pause() {
    }

    public void resume() {
    }

    public NendError getNendError() {
        return nendError;
    }

    public enum NendError {
        INVALID_INPUT_DATA("spot id or api key is invalid");

        private final String message;

        NendError(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }
}
