package app.accounting;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Statement run by StatementRunner against the session it holds weakly. execute returns the update
 * count, or the stream of rows for a call.
 */
public abstract class Command implements AutoCloseable {

    /**
     * Weak, so getSession can return null once the session is no longer held elsewhere.
     */
    private final WeakReference sessionRef;
    protected final boolean autoCommit;

    protected Command(WeakReference sessionRef, boolean autoCommit) {
        this.sessionRef = sessionRef;
        this.autoCommit = autoCommit;
    }

    protected final DatabaseSession getSession() {
        return (DatabaseSession) sessionRef.get();
    }

    /**
     * previous is the stream from the earlier command, if there was one.
     */
    public abstract Object execute(DataReader in, DataWriter out, BaseStream previous) throws IOException;

    /** Commands that hold nothing beyond the session have nothing to close. */
    @Override
    public void close() {
    }
}
