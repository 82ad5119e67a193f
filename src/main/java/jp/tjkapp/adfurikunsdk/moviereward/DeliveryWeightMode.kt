/*
 * The three delivery weight modes: WATERFALL, HYBRID and RANDOM.
 */
package jp.tjkapp.adfurikunsdk.moviereward

enum class DeliveryWeightMode { WATERFALL, HYBRID, RANDOM }
