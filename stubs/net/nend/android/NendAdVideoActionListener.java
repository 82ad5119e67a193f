// Stand-in for the nend SDK: net.nend.android.NendAdVideoActionListener.
package net.nend.android;

public interface NendAdVideoActionListener {
    void onLoaded(NendAdVideo ad);

    void onFailedToLoad(NendAdVideo ad, int errorCode);

    void onShown(NendAdVideo ad);

    void onFailedToPlay(NendAdVideo ad);

    void onAdClicked(NendAdVideo ad);

    void onInformationClicked(NendAdVideo ad);

    void onClosed(NendAdVideo ad);
}
