// Stand-in for Facebook Audience Network: com.facebook.ads.NativeAdLayout (a plain FrameLayout that holds the native ad's views).
package com.facebook.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class NativeAdLayout extends FrameLayout {
    public NativeAdLayout(Context context) { super(context); }
}
