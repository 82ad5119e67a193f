// Stand-in for Fyber (DT Exchange): com.fyber.inneractive.sdk.external.InneractiveFullscreenVideoContentController.
package com.fyber.inneractive.sdk.external;

public class InneractiveFullscreenVideoContentController {
    private VideoContentListener eventsListener;

    public VideoContentListener getEventsListener() { return eventsListener; }

    public void setEventsListener(VideoContentListener listener) { eventsListener = listener; }

    public void destroy() { eventsListener = null; }
}
