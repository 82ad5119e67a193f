/*
 * Wraps a ProdConsoleLogger built with the same frame id and session id. Each of the four log
 * levels is forwarded only when BuildConfig.DEBUG is true, so with DEBUG false every call is
 * dropped.
 */
package net.belvevo.sdk.rewardedad.internal.logger;

import java.util.UUID;

import net.belvevo.sdk.rewardedad.BuildConfig;

public class DevelConsoleLogger implements ILogger {
    private final ProdConsoleLogger logger;

    public DevelConsoleLogger(final String frameId, final UUID sessionId) {
        this.logger = new ProdConsoleLogger(frameId, sessionId);
    }

    @Override
    public void d(final String tag, final String message) {
        if (BuildConfig.DEBUG) logger.d(tag, message);
    }

    @Override
    public void e(final String tag, final String message) {
        if (BuildConfig.DEBUG) logger.e(tag, message);
    }

    @Override
    public void i(final String tag, final String message) {
        if (BuildConfig.DEBUG) logger.i(tag, message);
    }

    @Override
    public void w(final String tag, final String message) {
        if (BuildConfig.DEBUG) logger.w(tag, message);
    }
}
