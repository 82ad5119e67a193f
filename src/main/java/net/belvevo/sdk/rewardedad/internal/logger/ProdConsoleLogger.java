/*
 * Writes every log call through BelvevoLog under the single fixed tag Belvevo. The caller's tag
 * moves into the message text, and the frame id and session id are appended, so lines from
 * different frames and sessions can be told apart.
 */
package net.belvevo.sdk.rewardedad.internal.logger;

import java.util.Locale;
import java.util.UUID;

import net.belvevo.util.BelvevoLog;

public class ProdConsoleLogger implements ILogger {
    private static final String PROD_TAG = "Belvevo";

    private final String frameId;
    private final UUID sessionId;

    public ProdConsoleLogger(final String frameId, final UUID sessionId) {
        this.frameId = frameId;
        this.sessionId = sessionId;
    }

    @Override
    public void d(final String tag, final String message) {
        // With tag VastPlayer, message STATE_IDLE and frame f1, the output is "[VastPlayer]
        // STATE_IDLE (f1/<session uuid>)". Locale.ROOT keeps the formatting independent of the
        // device locale, and every level uses the same layout.
        BelvevoLog.d(PROD_TAG, String.format(Locale.ROOT, "[%s] %s (%s/%s)", tag, message, frameId, sessionId.toString()));
    }

    @Override
    public void e(final String tag, final String message) {
        BelvevoLog.e(PROD_TAG, String.format(Locale.ROOT, "[%s] %s (%s/%s)", tag, message, frameId, sessionId.toString()));
    }

    @Override
    public void i(final String tag, final String message) {
        BelvevoLog.i(PROD_TAG, String.format(Locale.ROOT, "[%s] %s (%s/%s)", tag, message, frameId, sessionId.toString()));
    }

    @Override
    public void w(final String tag, final String message) {
        BelvevoLog.w(PROD_TAG, String.format(Locale.ROOT, "[%s] %s (%s/%s)", tag, message, frameId, sessionId.toString()));
    }
}
