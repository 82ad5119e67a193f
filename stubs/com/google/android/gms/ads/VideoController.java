// Stand-in for Google Mobile Ads: com.google.android.gms.ads.VideoController (the stand-in's ads hold no video).
package com.google.android.gms.ads;

public final class VideoController {
    private VideoLifecycleCallbacks callbacks;

    public boolean hasVideoContent() { return false; }

    /**
     * Callbacks set here are stored but never invoked in this stub.
     */
    public void setVideoLifecycleCallbacks(VideoLifecycleCallbacks callbacks) { this.callbacks = callbacks; }

    public abstract static class VideoLifecycleCallbacks {
        public void onVideoStart() {}

        public void onVideoEnd() {}

        public void onVideoPause() {}

        public void onVideoPlay() {}

        public void onVideoMute(boolean isMuted) {}
    }
}
