/*
 * Lays out a full-screen ad on a black background: the given BelvevoWebView fills the frame, and
 * the close button is added after it so it draws above it. The click listener comes from whoever
 * builds the banner; in AdFullscreenInterstitial it calls dismiss. Window and view visibility
 * changes are forwarded to a ViewabilityHandler. Unlike AdBanner, this class does not change the
 * status field itself; its owner sets it.
 */
package net.belvevo.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

// A full-screen ad: the ad's WebView under a close button.
@SuppressLint("ViewConstructor")
public class AdFullscreenBanner extends FrameLayout {
    BelvevoWebView webView;
    BannerStatus status = BannerStatus.INIT;
    private final ViewabilityHandler viewabilityHandler;

    AdFullscreenBanner(Context context, BelvevoWebView webView, View.OnClickListener onClose) {
        super(context);
        this.webView = webView;
        this.viewabilityHandler = new ViewabilityHandler.AdFullscreenBannerViewabilityHandler(new Handler(Looper.getMainLooper()), this);
        setBackgroundColor(Color.BLACK);
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        ImageButton closeButton = new ImageButton(context);
        closeButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        closeButton.setOnClickListener(onClose);
        // Gravity.END places the button at the top right in left-to-right layouts and at the top
        // left in right-to-left ones.
        addView(closeButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        viewabilityHandler.onWindowVisibilityChanged(visibility);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Null-checked because the field is unassigned if this runs before the constructor body.
        if (viewabilityHandler != null) viewabilityHandler.setVisibility(visibility);
    }
}
