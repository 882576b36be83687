package app.accounting;

import java.io.IOException;
import java.util.Iterator;

/**
 * DROP PROCEDURE name: removes a script procedure from SYS.PROCEDURES.
 */
public final class DropProcedureCommand {

    public static void execute(DatabaseSession session, Iterator iter) throws IOException {
        if (!session.getUser().equals("DBA")) {
            throw new AccessDeniedException();
        }
        // The name is used as given, without changing its case.
        String name = ((SqlToken) iter.next()).toString();
        boolean exclusive = session.isExclusive();
        try {
            // Outside exclusive mode the delete runs in its own checkpointed transaction, and
            // rollbackAll in finally runs whether it succeeded or threw.
            if (!exclusive) {
                session.requireIdle();
                session.prepareCheckpoint();
            }
            // No deleted row means there is no such procedure.
            if (TableDropper.deleteRows(session, "SYS.PROCEDURES", false, "NAME", name) == 0) {
                throw new NoSuchProcedureException(name);
            }
            if (!exclusive) {
                session.resetTransaction(true);
            }
        } finally {
            if (!exclusive) {
                session.rollbackAll();
            }
        }
    }
}
