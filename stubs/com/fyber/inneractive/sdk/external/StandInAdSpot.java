// Stand-in for Fyber (DT Exchange): the ad spot that InneractiveAdSpotManager creates (answers requests on the main looper).
package com.fyber.inneractive.sdk.external;

import standin.StandInAds;

final class StandInAdSpot implements InneractiveAdSpot {
    private String requestedSpotId;
    private InneractiveUnitController unitController;
    private RequestListener requestListener;
    private boolean ready;

    @Override public String getRequestedSpotId() { return requestedSpotId; }

    @Override public boolean isReady() { return ready; }

    @Override public InneractiveUnitController getSelectedUnitController() { return ready ? unitController : null; }

    @Override public void addUnitController(InneractiveUnitController controller) {
        unitController = controller;
        if (controller instanceof InneractiveFullscreenUnitController) ((InneractiveFullscreenUnitController) controller).adSpot = this;
        if (controller instanceof InneractiveAdViewUnitController) ((InneractiveAdViewUnitController) controller).adSpot = this;
    }

    @Override public RequestListener getRequestListener() { return requestListener; }

    @Override public void setRequestListener(RequestListener listener) { requestListener = listener; }

    /**
     * No network request is made: any non-blank spot id succeeds and a blank one fails with
     * INVALID_INPUT.
     */
    @Override public void requestAd(InneractiveAdRequest request) {
        requestedSpotId = request.getSpotId();
        ready = false;
        StandInAds.post(() -> {
            ready = !StandInAds.isBlank(requestedSpotId);
            if (requestListener == null) return;
            if (ready) requestListener.onInneractiveSuccessfulAdRequest(this);
            else requestListener.onInneractiveFailedAdRequest(this, InneractiveErrorCode.INVALID_INPUT);
        });
    }

    @Override public void destroy() {
        ready = false;
        requestListener = null;
        unitController = null;
    }
}
