/*
 * Tracks whether a banner is at least half visible and tells its front web view when that changes.
 * scheduleViewableCheck posts a runnable to the Handler every 200 ms. Each run computes isViewable
 * and passes it to setIsViewable, which notifies only on a change and only when the web view is
 * ready. The loop re-posts itself until the status is DESTROY. Window visibility changes either
 * start polling or force a non-viewable result. The two nested subclasses adapt AdBanner and
 * AdFullscreenBanner by reading their status, front web view, visible rect and measured size.
 */
package net.belvevo.view;

import android.graphics.Rect;
import android.os.Handler;
import android.view.View;

abstract class ViewabilityHandler {
    /**
     * Polling period in milliseconds, passed to postDelayed.
     */
    protected static final long VIEWABLE_CHECK_CYCLE = 200;
    /**
     * Holds the last value sent to the web view. Because it starts false, the first viewable
     * result triggers a notification.
     */
    protected boolean isViewableFlag = false;
    private final Handler handler;

    public ViewabilityHandler(Handler handler) {
        this.handler = handler;

    }

    public void scheduleViewableCheck() {
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                setIsViewable(isViewable());
                // Status is read after reporting, so the run that sees DESTROY still reports once
                // and then stops re-posting.
                if (getStatus() != BannerStatus.DESTROY) {
                    scheduleViewableCheck();
                }
            }
        }, VIEWABLE_CHECK_CYCLE);
    }

    abstract protected IBelvevoWebView getCurrentFrontWebView();
    abstract protected BannerStatus getStatus();
    abstract protected boolean getLocalVisibleRect(Rect rect);
    abstract protected int getMeasuredWidth();
    abstract protected int getMeasuredHeight();

    Rect getLocalVisibleRect() {
        Rect visibleRect = new Rect();
        if (getLocalVisibleRect(visibleRect)) {
            return visibleRect;
        }
        return null;
    }

    void setIsViewable(boolean is_viewable) {
        IBelvevoWebView webView = getCurrentFrontWebView();
        // While the web view is missing or not ready the flag stays unchanged, so a later check
        // reports the change.
        if (webView == null || !webView.isReadied()) return;
        if (isViewableFlag == is_viewable) return;
        isViewableFlag = is_viewable;

        notifyExposure();
    }

    public boolean isViewable() {
        BannerStatus banner_status = getStatus();
        if (banner_status != BannerStatus.VIEW) return false;

        IBelvevoWebView webView = getCurrentFrontWebView();
        if (webView == null || !webView.isReadied()) return false;

        Rect visible_rect = getLocalVisibleRect();
        if (visible_rect == null) return false;

        double area = getMeasuredWidth() * getMeasuredHeight();
        // A zero measured width or height gives no area, which counts as not viewable.
        if (area == 0) return false;

        // The integer visible area divided by the double area gives a fraction. A 300x250 banner
        // with 300x125 showing gives 37500 / 75000 = 0.5, which counts as viewable.
        return (visible_rect.width() * visible_rect.height() / area) >= 0.5 ? true : false;
    }

    public void notifyExposure() {
        getCurrentFrontWebView().notifyExposure(isViewableFlag);
    }

    public void onWindowVisibilityChanged(int visibility) {
        switch (visibility) {
        // Hiding reports non-viewable at once, and becoming visible starts polling.
        case View.GONE:
        case View.INVISIBLE:
            setIsViewable(false);
            break;
        case View.VISIBLE:
            scheduleViewableCheck();
            break;
        }
    }
    public void setVisibility(int visibility) {
        onWindowVisibilityChanged(visibility);
    }

    static class AdBannerViewabilityHandler extends ViewabilityHandler {
        private final AdBanner self;
        public AdBannerViewabilityHandler(Handler handler, AdBanner self) {
            super(handler);
            this.self = self;
        }
        protected IBelvevoWebView getCurrentFrontWebView() {
            return self.currentFrontWebView;
        }
        protected BannerStatus getStatus() {
            return self.status;
        }
        protected boolean getLocalVisibleRect(Rect rect) {
            return self.getLocalVisibleRect(rect);
        }
        protected int getMeasuredWidth() {
            return self.getMeasuredWidth();
        }
        protected int getMeasuredHeight() {
            return self.getMeasuredHeight();
        }
    }
    static class AdFullscreenBannerViewabilityHandler extends ViewabilityHandler {
        /**
         * Same adapter for the fullscreen banner, whose webView field serves as its front view.
         */
        private final AdFullscreenBanner self;
        public AdFullscreenBannerViewabilityHandler(Handler handler, AdFullscreenBanner self) {
            super(handler);
            this.self = self;
        }
        protected IBelvevoWebView getCurrentFrontWebView() {
            return self.webView;
        }
        protected BannerStatus getStatus() {
            return self.status;
        }
        protected boolean getLocalVisibleRect(Rect rect) {
            return self.getLocalVisibleRect(rect);
        }
        protected int getMeasuredWidth() {
            return self.getMeasuredWidth();
        }
        protected int getMeasuredHeight() {
            return self.getMeasuredHeight();
        }
    }
}
