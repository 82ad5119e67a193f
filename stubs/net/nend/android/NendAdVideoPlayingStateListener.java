// Stand-in for the nend SDK: net.nend.android.NendAdVideoPlayingStateListener.
package net.nend.android;

public interface NendAdVideoPlayingStateListener {
    void onStarted(NendAdVideo video);

    void onStopped(NendAdVideo video);

    void onCompleted(NendAdVideo video);
}
