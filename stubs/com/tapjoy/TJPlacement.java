// Stand-in for the Tapjoy SDK: com.tapjoy.TJPlacement.
package com.tapjoy;

import android.os.Handler;
import android.os.Looper;

/**
 * Unlike Tapjoy, nothing is fetched or shown here. A request succeeds whenever the limited connect
 * went through and the name is non-blank, and showContent only posts callbacks before dismissing
 * itself.
 */
public class TJPlacement {
    private static TJPlacement showing;
    private final String name;
    private final TJPlacementListener listener;
    private TJPlacementVideoListener videoListener;
    private String mediationName;
    private String adapterVersion;
    private boolean contentAvailable;
    private boolean contentReady;

    TJPlacement(String name, TJPlacementListener listener) {
        this.name = name;
        this.listener = listener;
    }

    public String getName() {
        return name;
    }

    public boolean isContentAvailable() {
        return contentAvailable;
    }

    public boolean isContentReady() {
        return contentReady;
    }

    public void setMediationName(String name) {
        mediationName = name;
    }

    public void setAdapterVersion(String version) {
        adapterVersion = version;
    }

    public void setVideoListener(TJPlacementVideoListener listener) {
        videoListener = listener;
    }

    public void requestContent() {
        Handler main = new Handler(Looper.getMainLooper());
        if (!Tapjoy.isLimitedConnected() || name == null || name.trim().isEmpty()) {
            main.post(() -> listener.onRequestFailure(this, new TJError(204, "not connected or placement name is empty")));
            return;
        }
        main.post(() -> {
            contentAvailable = true;
            listener.onRequestSuccess(this);
        });
        main.post(() -> {
            contentReady = true;
            listener.onContentReady(this);
        });
    }

    public void showContent() {
        if (!contentReady) return;
        contentReady = false;
        contentAvailable = false;
        showing = this;
        Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> listener.onContentShow(this));
        main.post(() -> {
            if (showing == this && videoListener != null) videoListener.onVideoStart(this);
        });
        main.post(() -> {
            if (showing == this && videoListener != null) videoListener.onVideoComplete(this);
        });
        main.post(() -> {
            if (showing == this) dismissContent();
        });
    }

    /** Closes the content being shown, if any. */
    public static boolean dismissContent() {
        TJPlacement placement = showing;
        if (placement == null) return false;
        showing = null;
        new Handler(Looper.getMainLooper()).post(() -> placement.listener.onContentDismiss(placement));
        return true;
    }
}
