/*
 * Loads one full-screen ad for a frame and shows it over an activity's content. load fetches the
 * markup through AdLoader and, on the main thread, builds the WebView and an AdFullscreenBanner
 * whose close button calls dismiss. show adds that banner with addContentView, and dismiss removes
 * it and destroys its WebView. The loaded flag allows one show per load: show clears it, so a
 * second show without a new load fails.
 */
package net.belvevo.view;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import net.belvevo.internal.common.Platform;
import net.belvevo.internal.mraid.MraidManager;
import net.belvevo.listener.AdFullscreenInterstitialListener;

public class AdFullscreenInterstitial implements IBelvevoInterstitial {
    private final Activity activity;
    private String frameId;
    private final AdFullscreenInterstitialListener listener;
    private AdFullscreenBanner banner;
    private boolean loaded = false;

    public AdFullscreenInterstitial(Activity activity, String frameId, AdFullscreenInterstitialListener listener) {
        this.activity = activity;
        this.frameId = frameId;
        this.listener = listener;
    }

    @Override
    public void setPlatform(Platform platform, String appId, String slotId) {
        // Only the slot id is used; it replaces the frame id for the next load, while platform and
        // appId are ignored.
        this.frameId = slotId;
    }

    @Override
    public void load() {
        AdLoader.load(frameId, new AdLoader.Callback() {
            @Override
            public void onLoaded(String markup) {
                BelvevoWebView webView = new BelvevoWebView(activity, new MraidManager.Callback() {
                    @Override
                    public void onCompleteCommand(String command) {
                        // The listener is called without null checks here and below, so it must be
                        // non-null.
                        listener.onTapAd();
                    }
                });
                webView.loadAd(markup);
                // Built at load time, so the markup starts loading in the WebView before show is
                // called.
                banner = new AdFullscreenBanner(activity, webView, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });
                loaded = true;
                listener.onReceiveAd();
            }

            @Override
            public void onFailed(Exception e) {
                listener.onLoadFailure(e);
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    @Override
    public void show() {
        if (!loaded || activity.isFinishing()) {
            // The message tells which check failed; a missing ad is reported ahead of a finishing
            // activity.
            listener.onShowFailure(new IllegalStateException(loaded ? "Activity is finishing." : "No ad loaded."));
            return;
        }
        // Cleared before the banner is added, so a second show of the same ad reports "No ad
        // loaded.".
        loaded = false;
        activity.addContentView(banner, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        banner.status = BannerStatus.VIEW;
        listener.onShowAd();
    }

    public void dismiss() {
        // Returns quietly when nothing is shown, e.g. before show or on a second close click, so
        // onCloseAd fires once per shown ad.
        if (banner == null || banner.getParent() == null) {
            return;
        }
        ((ViewGroup) banner.getParent()).removeView(banner);
        banner.status = BannerStatus.DESTROY;
        banner.webView.destroy();
        banner = null;
        listener.onCloseAd();
    }
}
