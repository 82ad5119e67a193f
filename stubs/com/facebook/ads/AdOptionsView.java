// Stand-in for Facebook Audience Network: com.facebook.ads.AdOptionsView (the AdChoices view; a plain FrameLayout).
package com.facebook.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdOptionsView extends FrameLayout {
    public AdOptionsView(Context context, NativeAd nativeAd, NativeAdLayout nativeAdLayout) { super(context); }
}
