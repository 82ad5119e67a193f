/*
 * Closes a Closeable, doing nothing for null and swallowing any IOException that close throws.
 */
package net.belvevo.sdk.rewardedad.internal.io;

import java.io.Closeable;
import java.io.IOException;

final class IOUtils {

    private IOUtils() {
    }

    static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }
}
