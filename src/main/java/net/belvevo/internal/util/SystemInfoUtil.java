/*
 * Reports whether any installed activity can handle the intent, asking the package manager with no
 * query flags.
 */
package net.belvevo.internal.util;

import android.content.Context;
import android.content.Intent;

public final class SystemInfoUtil {

    private SystemInfoUtil() {
    }

    public static boolean isIntentAvailable(Context context, Intent intent) {
        return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }
}
