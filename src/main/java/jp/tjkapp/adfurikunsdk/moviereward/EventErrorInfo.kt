/*
 * Event type, error code and optional message, sent with playback-failure events.
 */
package jp.tjkapp.adfurikunsdk.moviereward

class EventErrorInfo(val eventType: String, val errorCode: Int, val errorMessage: String?)
