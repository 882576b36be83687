package app.accounting;

import java.io.IOException;
import java.util.Iterator;

/**
 * LOCK TABLE name|* IN SHARED|EXCLUSIVE MODE: the locks are held until the transaction ends.
 */
public final class SettingCommand {

    public static void setMode(DatabaseSession session, Iterator i) throws IOException {
        // The tokens must be name, IN, a mode word, MODE and nothing more. A statement cut short
        // makes next throw NoSuchElementException instead.
        SqlToken target = (SqlToken) i.next();
        if (((SqlToken) i.next()).getCode() != SqlToken.IN) {
            throw new StatementExecException();
        }
        // Any mode word other than EXCLUSIVE counts as shared.
        boolean write = ((SqlToken) i.next()).getCode() == SqlToken.EXCLUSIVE;
        if (((SqlToken) i.next()).getCode() != SqlToken.MODE || i.hasNext()) {
            throw new StatementExecException();
        }
        // A '*' target covers every table: exclusive takes all locks now, while shared only marks
        // the session state.
        if (target.getCode() != SqlToken.MULOP) {
            session.prepareCheckpoint();
            session.queueRelease(session.pinTable(target.toString(), write));
        } else if (write) {
            session.prepareCheckpoint();
            session.acquireAllLocks();
        } else {
            session.markState(false);
        }
    }
}
