/*
 * Implementations keep the flag, and a cancel must become visible to the thread calling
 * isCancelled.
 */
package unnamed;

/**
 * A flag that one thread raises to ask work running on another thread to stop early.
 */
public interface CancellationToken {
    void cancel();

    boolean isCancelled();
}
