// Stand-in for the Mintegral SDK: com.mbridge.msdk.out.MBSplashLoadListener.
package com.mbridge.msdk.out;

public interface MBSplashLoadListener {
    void onLoadSuccessed(MBridgeIds ids, int type);

    void onLoadFailed(MBridgeIds ids, String message, int code);

    void isSupportZoomOut(MBridgeIds ids, boolean isSupport);
}
