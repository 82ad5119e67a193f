// Stand-in for the nend SDK: the playing state of a net.nend.android.NendAdVideo.
package net.nend.android;

public class NendAdVideoPlayingState {
    private NendAdVideoPlayingStateListener listener;

    public void setPlayingStateListener(NendAdVideoPlayingStateListener listener) {
        this.listener = listener;
    }

    void started(NendAdVideo video) {
        if (listener != null) listener.onStarted(video);
    }

    void completed(NendAdVideo video) {
        if (listener != null) listener.onCompleted(video);
    }
}
