package app.accounting;

import java.io.IOException;
import java.util.Iterator;

/**
 * DROP DATABASE name: a database in the same directory as the session's one.
 */
public final class DropDatabaseCommand {

    public static void execute(DatabaseSession session, Iterator iter) throws IOException {
        if (!session.getUser().equals("DBA")) {
            throw new AccessDeniedException();
        }
        // The name must be an identifier token; anything else fails before anything is dropped.
        SqlToken tk = (SqlToken) iter.next();
        if (tk.getCode() != SqlToken.IDENTIFICE) {
            throw new StatementExecException();
        }
        // The name is appended to the directory prefix of the session's database.
        DatabaseDropper.dropDatabase(DatabasePaths.getDirPrefix(session.getName()) + tk.toString());
    }
}
