/*
 * Thin wrapper over android.util.Log. The static methods log under any tag, and an instance logs
 * debug messages under the simple name of the class it was made for.
 */
package net.belvevo.util;

import android.util.Log;

public class BelvevoLog {
    private final String tag;

    public BelvevoLog(Class<?> owner) {
        this.tag = owner.getSimpleName();
    }

    public void d(String message) {
        d(tag, message);
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }

    public static void i(String tag, String message) {
        Log.i(tag, message);
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
    }
}
