// Stand-in for the AMoAd SDK: com.amoad.AMoAdNativeListener.
package com.amoad;

import android.view.View;

public interface AMoAdNativeListener {
    void onReceived(String sid, String tag, View templateView, Result result);

    void onIconReceived(String sid, String tag, View templateView, Result result);

    void onImageReceived(String sid, String tag, View templateView, Result result);

    void onClicked(String sid, String tag, View templateView);

    enum Result {
        Success, Failure
    }
}
