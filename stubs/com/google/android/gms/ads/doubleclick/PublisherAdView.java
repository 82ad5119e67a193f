// Stand-in for Google Mobile Ads: the legacy com.google.android.gms.ads.doubleclick.PublisherAdView (Ad Manager banner).
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import com.google.android.gms.ads.BaseAdView;

public final class PublisherAdView extends BaseAdView {
    public PublisherAdView(Context context) { super(context); }
}
