/*
 * Holds one development and one production ILogger, both built for the same frame id and session
 * id, and hands them out on request.
 */
package net.belvevo.sdk.rewardedad.internal.logger;

import java.util.UUID;

public class ConsoleLogger {
    private final ILogger devel;
    private final ILogger prod;

    public ConsoleLogger(final String frameId, final UUID sessionId) {
        devel = new DevelConsoleLogger(frameId, sessionId);
        prod = new ProdConsoleLogger(frameId, sessionId);
    }

    public ILogger devel() {
        return devel;
    }

    public ILogger prod() {
        return prod;
    }
}
