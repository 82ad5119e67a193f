package net.belvevo.view;

/**
 * Web view contract that reports readiness and receives viewability changes as exposure
 * notifications.
 */
public interface IBelvevoWebView {

	void notifyExposure(boolean is_viewable);
	boolean isReadied();
}
