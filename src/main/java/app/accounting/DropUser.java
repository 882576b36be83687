package app.accounting;

import java.io.IOException;

/**
 * Removes every table and column grant held by a user.
 */
public final class DropUser {

    public static void revokeGrants(DatabaseSession session, String user) throws IOException {
        // Rows are matched by LOGIN only; the SYS.USERS row is left to the caller.
        TableDropper.deleteRows(session, "SYS.TABGRANTS", false, "LOGIN", user);
        TableDropper.deleteRows(session, "SYS.COLGRANTS", false, "LOGIN", user);
    }
}
