/*
 * Enables JavaScript and installs a WebViewClient that marks the view ready once a page finishes
 * loading. That client also passes each URL MraidManager recognizes as a command to it, instead of
 * loading the URL. loadAd uses the ad endpoint as the base URL, so relative links in the markup
 * resolve against it. notifyExposure tells the page's mraidbridge, if one exists, whether the ad
 * is viewable.
 */
package net.belvevo.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.belvevo.internal.mraid.MraidManager;
import net.belvevo.sdk.core.BuildConfig;

// The WebView of a banner: shows the ad markup and hands mraid:// commands to MraidManager.
@SuppressLint({"SetJavaScriptEnabled", "ViewConstructor"})
class BelvevoWebView extends WebView implements IBelvevoWebView {
    private final MraidManager mraidManager = new MraidManager();
    private boolean readied = false;

    BelvevoWebView(Context context, MraidManager.Callback onCommand) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        mraidManager.setCallback(onCommand);
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Only ever set, never reset, so isReadied stays true after the first finished
                // page.
                readied = true;
            }

            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (mraidManager.isMraidCommand(url)) {
                    mraidManager.executeMraidCommand(view, url);
                    return true;
                }
                // Returning false lets the WebView load any non-command URL itself.
                return false;
            }
        });
    }

    void loadAd(String markup) {
        loadDataWithBaseURL(BuildConfig.AD_ENDPOINT, markup, "text/html", "UTF-8", null);
    }

    @Override
    public void notifyExposure(boolean is_viewable) {
        loadUrl("javascript:if(window.mraidbridge){window.mraidbridge.notifyExposure(" + is_viewable + ");}");
    }

    @Override
    public boolean isReadied() {
        return readied;
    }
}
