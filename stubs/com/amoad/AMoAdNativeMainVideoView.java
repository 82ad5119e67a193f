// Stand-in for the AMoAd SDK: com.amoad.AMoAdNativeMainVideoView, a plain view.
package com.amoad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AMoAdNativeMainVideoView extends FrameLayout {
    private Listener listener;
    private boolean rendered;
    private boolean played;

    public AMoAdNativeMainVideoView(Context context) {
        super(context);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    void render() {
        rendered = true;
        if (isAttachedToWindow()) play();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (rendered) play();
    }

    /**
     * Plays no video: start and complete are posted back to back.
     */
    private void play() {
        if (played) return;
        played = true;
        Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> {
            if (listener != null) listener.onStart(this);
        });
        main.post(() -> {
            if (listener != null) listener.onComplete(this);
        });
    }

    public interface Listener {
        void onStart(AMoAdNativeMainVideoView view);

        void onComplete(AMoAdNativeMainVideoView view);

        void onFailed(AMoAdNativeMainVideoView view);
    }
}
