package jp.tjkapp.adfurikunsdk.moviereward

import com.five_corp.ad.FiveAdNative

/**
 * What a Five worker hands to the app with its ad info: the worker and the Five ad, whose main view the app lays out.
 */
class FiveParts(val worker: NativeAdWorker, val fiveAdNative: FiveAdNative?)
