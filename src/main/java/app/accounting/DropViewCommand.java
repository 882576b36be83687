package app.accounting;

import java.io.IOException;
import java.util.Iterator;

/**
 * DROP VIEW [user.]name: removes the SYS.VIEWS row and the alias.
 */
public final class DropViewCommand {

    public static void execute(DatabaseSession session, Iterator iter) throws IOException {
        if (!session.getUser().equals("DBA")) {
            throw new AccessDeniedException();
        }
        String view = ((SqlToken) iter.next()).toString();
        // Without an owner the view belongs to DBA: "SALES.V1" gives SALES and V1, and "V1" gives
        // DBA and V1.
        String user = "DBA";
        int pos = view.indexOf('.');
        // pos > 0 keeps a leading dot in the name, so ".V1" stays the view ".V1" of DBA.
        if (pos > 0) {
            user = view.substring(0, pos);
            view = view.substring(pos + 1);
        }
        boolean exclusive = session.isExclusive();
        try {
            if (!exclusive) {
                session.requireIdle();
                session.prepareCheckpoint();
            }
            // Both LOGIN and NAME must match; no row means there is no such view.
            if (TableDropper.deleteRows(session, "SYS.VIEWS", false, "LOGIN", user, "NAME", view) == 0) {
                throw new NoSuchTableException(user + "." + view);
            }
            // The alias is removed only after its row has been deleted.
            session.removeAlias(user, view);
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
