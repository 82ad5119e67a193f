// Stand-in for the nend SDK: net.nend.android.NendAdNativeMediaView, a plain view that plays its video when shown.
package net.nend.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

/**
 * No video plays here: attaching the view posts start and then completion at once, or an error
 * when no video is set.
 */
public class NendAdNativeMediaView extends FrameLayout {
    private NendAdNativeVideo media;
    private NendAdNativeMediaViewListener listener;

    public NendAdNativeMediaView(Context context) {
        super(context);
    }

    public void setMedia(NendAdNativeVideo media) {
        this.media = media;
    }

    public void setMediaViewListener(NendAdNativeMediaViewListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Handler main = new Handler(Looper.getMainLooper());
        if (media == null || !media.hasVideo()) {
            main.post(() -> {
                if (listener != null) listener.onError(1, "no video to play");
            });
            return;
        }
        main.post(() -> {
            if (listener != null) listener.onStartPlay(this);
        });
        main.post(() -> {
            if (listener != null) listener.onCompletePlay(this);
        });
    }
}
