package net.belvevo.view;

/**
 * Lifecycle states of a banner; viewability counts only in VIEW, and polling stops at DESTROY.
 */
enum BannerStatus {
	INIT,
	LOAD,
	VIEW,
	BACKGROUND,
	DESTROY,
}
