// Stand-in for Fyber (DT Exchange): com.fyber.inneractive.sdk.external.InneractiveAdSpot.
package com.fyber.inneractive.sdk.external;

public interface InneractiveAdSpot {
    String getRequestedSpotId();

    boolean isReady();

    InneractiveUnitController getSelectedUnitController();

    void addUnitController(InneractiveUnitController controller);

    RequestListener getRequestListener();

    void setRequestListener(RequestListener listener);

    void requestAd(InneractiveAdRequest request);

    void destroy();

    interface RequestListener {
        void onInneractiveSuccessfulAdRequest(InneractiveAdSpot adSpot);

        void onInneractiveFailedAdRequest(InneractiveAdSpot adSpot, InneractiveErrorCode errorCode);
    }
}
