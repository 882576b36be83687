package app.accounting;

/**
 * Lock handle returned by the lock managers; release() gives it back. NOOP is held by nobody.
 */
public interface Grant {

    /**
     * One shared instance for every caller that needs no lock.
     */
    Grant NOOP = new NoLock();

    boolean isHeld();

    boolean isShared();

    void release();
}
