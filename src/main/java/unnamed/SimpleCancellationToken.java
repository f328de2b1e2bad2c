/*
 * Cancellation is one-way: the flag is only ever set to true, and nothing resets it.
 */
package unnamed;

/**
 * A CancellationToken held in one volatile flag, so a cancel from any thread is seen at once.
 */
public class SimpleCancellationToken implements CancellationToken {
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
