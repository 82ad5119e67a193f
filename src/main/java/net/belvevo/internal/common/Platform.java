/*
 * Names the platform; ANDROID is its only value.
 */
package net.belvevo.internal.common;

public enum Platform {
    ANDROID
}
