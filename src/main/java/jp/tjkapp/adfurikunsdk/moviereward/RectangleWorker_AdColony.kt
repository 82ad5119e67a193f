/*
 * Rectangle worker for AdColony that inherits all its behavior from BannerWorker_AdColony.
 */
package jp.tjkapp.adfurikunsdk.moviereward

class RectangleWorker_AdColony(adNetworkKey: String): BannerWorker_AdColony(adNetworkKey) {}
