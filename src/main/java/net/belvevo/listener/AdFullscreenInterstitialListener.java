/*
 * Callbacks for the load, show, tap and close of a full-screen interstitial; each does nothing
 * unless overridden.
 */
package net.belvevo.listener;

public abstract class AdFullscreenInterstitialListener {

    public void onReceiveAd() {
    }

    public void onLoadFailure(Exception exception) {
    }

    public void onShowAd() {
    }

    public void onShowFailure(Exception exception) {
    }

    public void onTapAd() {
    }

    public void onCloseAd() {
    }

    public void onCancelDisplayRate() {
    }
}
