// Stand-in for the nend SDK: net.nend.android.NendAdInformationListener.
package net.nend.android;

public interface NendAdInformationListener {
    void onReceiveAd(NendAdView view);

    void onFailedToReceiveAd(NendAdView view);

    void onClick(NendAdView view);

    void onDismissScreen(NendAdView view);

    void onInformationButtonClick(NendAdView view);
}
