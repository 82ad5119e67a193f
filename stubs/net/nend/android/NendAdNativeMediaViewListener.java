// Stand-in for the nend SDK: net.nend.android.NendAdNativeMediaViewListener.
package net.nend.android;

public interface NendAdNativeMediaViewListener {
    void onStartPlay(NendAdNativeMediaView view);

    void onStopPlay(NendAdNativeMediaView view);

    void onOpenFullScreen(NendAdNativeMediaView view);

    void onCloseFullScreen(NendAdNativeMediaView view);

    void onCompletePlay(NendAdNativeMediaView view);

    void onError(int errorCode, String errorMessage);
}
