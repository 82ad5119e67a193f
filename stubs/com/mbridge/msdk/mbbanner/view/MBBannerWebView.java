// Stand-in for the Mintegral SDK: com.mbridge.msdk.mbbanner.view.MBBannerWebView (probed by name only).
package com.mbridge.msdk.mbbanner.view;

public class MBBannerWebView {
}
