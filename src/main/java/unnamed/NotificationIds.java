/*
 * A process-wide atomic counter that starts at 1000, so the first id is 1001 and concurrent
 * callers get different ids.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Ids for notifications and pending intents, each new one distinct from those before.
 */
public final class NotificationIds {
    private static final AtomicInteger lastId = new AtomicInteger(1000);

    public static int next() {
        return lastId.incrementAndGet();
    }
}
