package app.accounting;

import java.io.IOException;
import java.util.Iterator;

/**
 * DROP TABLE name. Temporary (#) tables are dropped by anyone; others only by DBA.
 */
public final class DropTableCommand {

    public static void execute(DatabaseSession session, Iterator iter) throws IOException {
        String name = ((SqlToken) iter.next()).toString();
        // Checked before the DBA test, so any user may drop a # table.
        if (name.charAt(0) == '#') {
            session.dropTempTable(name);
            return;
        }
        if (!session.getUser().equals("DBA")) {
            throw new AccessDeniedException();
        }
        session.dropTable(name);
    }
}
