/*
 * A FrameLayout that loads ad markup for a frame and shows it in a BelvevoWebView. load asks
 * AdLoader for the markup. On success, on the main thread, the new WebView replaces any earlier
 * one and the status moves to VIEW, while a DESTROY status makes late results be ignored. Window
 * visibility moves the status between VIEW and BACKGROUND, and a return to visible after a tap
 * reports onBackApplication. Every visibility change is also passed on to a ViewabilityHandler.
 */
package net.belvevo.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import net.belvevo.internal.mraid.MraidManager;
import net.belvevo.listener.AdBannerListener;

@SuppressLint("ViewConstructor")
public class AdBanner extends FrameLayout {
    BelvevoWebView currentFrontWebView;
    BannerStatus status = BannerStatus.INIT;
    private final String frameId;
    private final AdBannerListener listener;
    private final ViewabilityHandler viewabilityHandler;
    /**
     * Set when the WebView completes an MRAID command and read when the window becomes visible
     * again.
     */
    private boolean leftApplication = false;

    public AdBanner(Context context, String frameId, AdBannerListener listener) {
        super(context);
        this.frameId = frameId;
        this.listener = listener;
        this.viewabilityHandler = new ViewabilityHandler.AdBannerViewabilityHandler(new Handler(Looper.getMainLooper()), this);
    }

    public void load() {
        status = BannerStatus.LOAD;
        AdLoader.load(frameId, new AdLoader.Callback() {
            @Override
            public void onLoaded(String markup) {
                // destroy may run while the request is in flight. The result is then dropped
                // instead of adding a WebView to a destroyed banner.
                if (status == BannerStatus.DESTROY) {
                    return;
                }
                BelvevoWebView webView = new BelvevoWebView(getContext(), new MraidManager.Callback() {
                    @Override
                    public void onCompleteCommand(String command) {
                        leftApplication = true;
                        if (listener != null) listener.onTapAd(AdBanner.this);
                    }
                });
                webView.loadAd(markup);
                // The old views are cleared and the old WebView destroyed before the new one is
                // added, so a second load swaps the ad in place.
                removeAllViews();
                if (currentFrontWebView != null) currentFrontWebView.destroy();
                addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                currentFrontWebView = webView;
                status = BannerStatus.VIEW;
                if (listener != null) listener.onReceiveAd(AdBanner.this);
            }

            @Override
            public void onFailed(Exception e) {
                // Failures after destroy are dropped, just like late successes.
                if (status != BannerStatus.DESTROY && listener != null) listener.onFailure(AdBanner.this, e);
            }
        });
    }

    public void destroy() {
        // Once the status is DESTROY, only a new load call moves it away, because
        // onWindowVisibilityChanged acts only on VIEW and BACKGROUND.
        status = BannerStatus.DESTROY;
        removeAllViews();
        if (currentFrontWebView != null) {
            currentFrontWebView.destroy();
            currentFrontWebView = null;
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // For example, VIEW with GONE goes to BACKGROUND, and BACKGROUND with VISIBLE returns to
        // VIEW. In INIT, LOAD or DESTROY the status is left alone.
        if (status == BannerStatus.VIEW && visibility != View.VISIBLE) {
            status = BannerStatus.BACKGROUND;
        } else if (status == BannerStatus.BACKGROUND && visibility == View.VISIBLE) {
            status = BannerStatus.VIEW;
            // leftApplication is cleared on every return, so a tap reports onBackApplication at
            // most once, and only when a listener exists.
            if (leftApplication && listener != null) listener.onBackApplication(this);
            leftApplication = false;
        }
        // Called for every window visibility change, whatever the status, after the status update
        // above.
        viewabilityHandler.onWindowVisibilityChanged(visibility);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // The null check guards calls made while the field is still unassigned, i.e. before the
        // constructor body runs.
        if (viewabilityHandler != null) viewabilityHandler.setVisibility(visibility);
    }
}
