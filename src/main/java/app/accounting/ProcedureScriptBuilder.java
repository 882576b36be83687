package app.accounting;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * GET PROCEDURE name: the script of a stored procedure, as one row.
 */
public final class ProcedureScriptBuilder {

    public static BaseStream build(DatabaseSession session, boolean single, Iterator i) throws IOException {
        // The next token is taken as the procedure name unchanged.
        String name = ((SqlToken) i.next()).toString();
        TableCursor cursor = session.openTable("SYS.PROCEDURES");
        TableDefinition def = cursor.getTable();
        HashMap values = new HashMap();
        values.put("NAME", name);
        // Only NAME is given among the key values.
        Row row = cursor.findMatch(new Key(def.getPrimaryKey().getColumns(), values));
        // An unknown name is an error, not an empty result.
        if (row == null) {
            throw new NoSuchProcedureException(name);
        }
        ArrayList rows = new ArrayList();
        rows.add(row.getValue(def.getColumnPosition("PROSCRIPT")));
        // The result is one row with one column, SCRIPT.
        return new StringListCursor(single, "SCRIPT", rows);
    }
}
