// Stand-in for the AMoAd SDK: com.amoad.AMoAdNativeFailureListener.
package com.amoad;

import android.view.View;

public interface AMoAdNativeFailureListener {
    void onFailure(String sid, String tag, View templateView);
}
