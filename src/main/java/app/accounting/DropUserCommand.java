package app.accounting;

import java.io.IOException;
import java.util.Iterator;

/**
 * DROP USER name: removes the user's SYS.USERS row and its grants.
 */
public final class DropUserCommand {

    public static void execute(DatabaseSession session, Iterator iter) throws IOException {
        if (!session.getUser().equals("DBA")) {
            throw new AccessDeniedException();
        }
        // Upper-cased, so "dba" is refused below too and the SYS rows are matched in upper case.
        String user = ((SqlToken) iter.next()).toString().toUpperCase();
        // The DBA login can never be dropped, even by DBA.
        if (user.equals("DBA")) {
            throw new AccessDeniedException();
        }
        boolean exclusive = session.isExclusive();
        try {
            if (!exclusive) {
                session.requireIdle();
                session.prepareCheckpoint();
            }
            if (TableDropper.deleteRows(session, "SYS.USERS", false, "LOGIN", user) == 0) {
                throw new DbException("No existe el usuario " + user);
            }
            // Grants are removed in the same transaction, after the user row has been found.
            DropUser.revokeGrants(session, user);
            if (!exclusive) {
                session.resetTransaction(true);
            }
            // The trigger registry and the user cache change only after every delete has
            // succeeded.
            if (Schema.isPlain(session.getName())) {
                session.getTriggerRegistry().removeUser(user);
            }
            session.clearUserCache();
        } finally {
            if (!exclusive) {
                session.rollbackAll();
            }
        }
    }
}
