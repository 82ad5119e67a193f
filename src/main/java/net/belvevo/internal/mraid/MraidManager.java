package net.belvevo.internal.mraid;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import net.belvevo.internal.util.SystemInfoUtil;
import net.belvevo.util.BelvevoLog;

public class MraidManager {

    private static final BelvevoLog BELVEVO_LOG = new BelvevoLog(MraidManager.class);

    /**
     * Optional listener; while it is null, a successful open is reported only to the page.
     */
    private Callback mCallback;

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    public boolean isMraidCommand(String url) {
        return url.startsWith("mraid://open");
    }

    public void executeMraidCommand(WebView webView, String url) {

        Uri uri = Uri.parse(url);
        String command = uri.getHost();

        switch(command) {
            case "open":
                mraidOpen(webView, uri.getQueryParameter("openUrl"));
                break;
            default:
                String message = "Unsupported MRAID Command Called. Commmand:" + command;
                bridgeCallback(webView, command, false, message);
                BELVEVO_LOG.d(message);
        }
    }

    private void mraidOpen(WebView webView, String url) {
        if (url == null) {
            String message = "Invalid Parameter. url is necessary for MRAID Open.";
            bridgeCallback(webView, "open", false, message);
            BELVEVO_LOG.d(message);
            return;
        }
        // getQueryParameter has already decoded the address once.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK is required when an activity is started from a context that need not be an
        // Activity, as the WebView's context may be.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (SystemInfoUtil.isIntentAvailable(webView.getContext(), intent)) {
            // The page and the Callback are both told of success before startActivity is called.
            bridgeCallback(webView, "open", true, null);
            if (mCallback != null) {
                mCallback.onCompleteCommand("open");
            }
            BELVEVO_LOG.d("MRAID Open. url:" + url);
            webView.getContext().startActivity(intent);
        } else {
            String message = "This intent is not available. URL=" + url;
            bridgeCallback(webView, "open", false, message);
            BELVEVO_LOG.d(message);
        }

    }

    private void bridgeCallback(WebView webView, String method, Boolean result, String message) {
        // The guard on window.mraidbridge makes pages without the bridge ignore the call. A null
        // message stays null after escaping, so it is concatenated as the text 'null' inside the
        // quotes.
        String command = "javascript:if(window.mraidbridge){"
                + "window.mraidbridge."
                + "nativeCallback('" + escapeJsString(method) + "', "
                + result.toString() + ", '" + escapeJsString(message) + "');"
                + "}";
        webView.loadUrl(command);
    }

    // Escapes a value for use inside a single-quoted JavaScript string; null stays null.
    private static String escapeJsString(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first so that the backslashes added for quotes and line breaks
        // are not escaped again; for example, it's becomes it\'s.
        return value.replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r");
    }

    public interface Callback {
        void onCompleteCommand(String command);
    }
}
