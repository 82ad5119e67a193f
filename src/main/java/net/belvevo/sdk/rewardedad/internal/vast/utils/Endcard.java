/*
 * Chooses one VAST companion ad to show as an end card and renders it into a WebView. The
 * constructor ranks the creative's companion ads against the screen's DisplayMetrics, keeps the
 * best one, and fixes a type from its resources. renderEndcard later loads that resource, and the
 * getters expose the chosen ad's click and event tracking URLs. With no companion ad or no usable
 * resource the type is NONE, canShow returns false and rendering does nothing.
 */
package net.belvevo.sdk.rewardedad.internal.vast.utils;

import android.util.DisplayMetrics;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.belvevo.sdk.rewardedad.internal.vast.VastAd;
import net.belvevo.sdk.rewardedad.internal.vast.models.VastCompanionAd;

public class Endcard {
    private enum Type {
        IFRAME,
        HTML,
        STATIC_IMAGE,
        NONE,
    }
    private final Type type;
    private VastCompanionAd companionAd;
    private String uri;
    private String generatedHtml;

    public Endcard(VastAd ad, DisplayMetrics displayMetrics) {
        // Takes the top-ranked companion ad, or null when the list is empty.
        companionAd = selectCompanionAd(ad.creative.companionAds, displayMetrics);
        if (companionAd != null) {
            // Resources are checked in a fixed order: HTML first, then iframe, then static image.
            // An ad that carries several uses only the first one found.
            if (companionAd.htmlResourceUri != null) {
                type = Type.HTML;
                uri = companionAd.htmlResourceUri;
            } else if (companionAd.iframeResourceUri != null) {
                type = Type.IFRAME;
                uri = companionAd.iframeResourceUri;
            } else if (companionAd.staticResource != null) {
                type = Type.STATIC_IMAGE;
                // Percent signs are doubled so String.format writes them literally. The two %s
                // slots take the video click-through URI for the link and the static image URI for
                // the img source.
                final String VAST_PING_HTML_TEMPLATE = "<!DOCTYPE html><head><meta name=viewport content=\"width=device-width,initial-scale=1,minimum-scale=1.0,maximum-scale=1.0,user-scalable=no\"><style>* { -webkit-user-select: none; -webkit-touch-callout: none; }</style></head><body style=\"margin: 0px; padding: 0px; background-color: black;\"><div style=\"height: 100%%; background-color: black;\"><a href=\"%s\"><img style=\"position: absolute; top: 0; bottom: 0; left: 0; right: 0; margin: auto; max-width: 100%%; max-height: 100%%; background-color: black;\" src=\"%s\"/></a></div></body></html>";
                generatedHtml = String.format(VAST_PING_HTML_TEMPLATE, ad.getVideoClickThroughUri(), companionAd.staticResource.uri);
            } else {
                type = Type.NONE;
            }
        } else {
            type = Type.NONE;
        }
    }

    private static VastCompanionAd selectCompanionAd(List<VastCompanionAd> companionAds, DisplayMetrics displayMetrics) {
        // currently, only first element in organized list is returned.
        if (companionAds.size() == 0) {
            return null;
        }
        return sortCompanionAds(companionAds, displayMetrics).get(0);
    }

    /**
     * Returns a sorted copy and leaves the input list untouched. Ads are ordered by how close
     * their aspect ratio is to the screen's, then by how well each side matches the screen, then
     * by height.
     */
    static List<VastCompanionAd> sortCompanionAds(List<VastCompanionAd> companionAds, final DisplayMetrics metrics) {
        final List<VastCompanionAd> ordered = new ArrayList<>(companionAds);
        // Example: a 1080x1920 screen gives 0.5625.
        final float screenAspectRatio = metrics.widthPixels / (float)metrics.heightPixels;
        Collections.sort(ordered, new Comparator<VastCompanionAd>() {
            @Override
            public int compare(VastCompanionAd lhs, VastCompanionAd rhs) {
                float lhsAspectRatio = lhs.width / lhs.height;
                float rhsAspectRatio = rhs.width / rhs.height;
                if (lhsAspectRatio != rhsAspectRatio) {
                    // The shorter distance from the screen's aspect ratio to the creative's aspect ratio, the nearer the position to zero it comes.
                    float lhsDistanceFromScreenAspectRatio = Math.abs(screenAspectRatio - lhsAspectRatio);
                    float rhsDistanceFromScreenAspectRatio = Math.abs(screenAspectRatio - rhsAspectRatio);
                    return Float.compare(lhsDistanceFromScreenAspectRatio, rhsDistanceFromScreenAspectRatio);
                } else {
                    // When the difference between vertical length of the creative and that of the screen, plus the difference between horizontal length of the creative and that of the screen, is small, the creative comes nearer to position 0.
                    float lhsScalingFactor = Math.max(metrics.heightPixels, lhs.height.floatValue()) / Math.min(metrics.heightPixels, lhs.height.floatValue()) + Math.max(metrics.widthPixels, lhs.width.floatValue()) / Math.min(metrics.widthPixels, lhs.width.floatValue());
                    float rhsScalingFactor = Math.max(metrics.heightPixels, rhs.height.floatValue()) / Math.min(metrics.heightPixels, rhs.height.floatValue()) + Math.max(metrics.widthPixels, rhs.width.floatValue()) / Math.min(metrics.widthPixels, rhs.width.floatValue());
                    if (lhsScalingFactor != rhsScalingFactor) {
                        return lhsScalingFactor <= rhsScalingFactor ? -1 : 1;
                    } else {
                        // Prioritize bigger creative.
                        return Float.compare(rhs.height.floatValue(), lhs.height.floatValue());
                    }
                }
            }
        });
        return ordered;
    }


    public boolean canShow() {
        return type != Type.NONE;
    }
    public List<String> getCompanionAdClickTrackings() {
        if (companionAd == null) {
            return Collections.emptyList();
        }
        return companionAd.clickTrackings;
    }

    public List<String> getCompanionAdTrackingEvent(String eventName) {
        if (companionAd == null) {
            return Collections.emptyList();
        }
        // An event name with no entry in the map gives an empty list rather than null.
        List<String> trackings = companionAd.trackings.get(eventName);
        return trackings == null ? Collections.<String>emptyList() : trackings;
    }

    public void renderEndcard(WebView webView) {
        // HTML and iframe ads are loaded by URL. Static images use the HTML built in the
        // constructor with no base URL. NONE loads nothing.
        if (type == Type.IFRAME || type == Type.HTML) {
            webView.loadUrl(uri);
        } else if (type == Type.STATIC_IMAGE) {
            webView.loadDataWithBaseURL(null, generatedHtml, "text/html", "utf-8", null);
        }
    }

}
