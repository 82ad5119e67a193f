// Stand-in for Fyber (DT Exchange): com.fyber.inneractive.sdk.external.VideoContentListener.
package com.fyber.inneractive.sdk.external;

public interface VideoContentListener {
    void onProgress(int totalDurationInMsec, int positionInMsec);

    void onPlayerError();

    void onCompleted();
}
