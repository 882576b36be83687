package app.accounting;

/**
 * Check run while waiting for a lock; true cancels the wait.
 */
public interface BooleanTask {

    boolean run();
}
