// Stand-in for Google Mobile Ads: com.google.android.gms.ads.nativead.MediaView (a plain FrameLayout).
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ImageView;
import com.google.android.gms.ads.MediaContent;

public class MediaView extends FrameLayout {
    private MediaContent mediaContent;

    public MediaView(Context context) { super(context); }

    public MediaContent getMediaContent() { return mediaContent; }

    public void setMediaContent(MediaContent mediaContent) { this.mediaContent = mediaContent; }

    /**
     * Ignores the scale type, which the real MediaView applies to its image.
     */
    public void setImageScaleType(ImageView.ScaleType scaleType) {}
}
