package jp.tjkapp.adfurikunsdk.moviereward

/**
 * Base of the "light" workers: a native or rectangle ad whose view the ad network draws itself, so
 * the ad info carries the network's parts instead of the worker.
 */
abstract class LightAdWorker : NativeAdWorker()
