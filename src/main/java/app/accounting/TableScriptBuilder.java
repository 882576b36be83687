package app.accounting;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * GET DATABASE SCRIPT: CREATE TABLE for every user table, then their COMMENT ON and the ALTER TABLE
 * that adds foreign keys and indexes. GET DATABASE SCHEME and GET TABLE SCHEME name give the
 * commented CREATE TABLE of every table or of one.
 */
public final class TableScriptBuilder {

    public static BaseStream build(DatabaseSession session, boolean single, Iterator i) {
        // Only a SCRIPT token produces the full script. Any other token produces the commented
        // CREATE TABLE of every table.
        boolean script = ((SqlToken) i.next()).getCode() == SqlToken.SCRIPT;
        ArrayList creates = new ArrayList();
        ArrayList comments = new ArrayList();
        ArrayList alters = new ArrayList();
        for (String name : (Iterable<String>) session.getTableNames()) {
            TableDefinition def = session.getTableDefinition(name);
            // Catalog tables of schema SYS and temporary tables never appear in the output.
            if (def.getSchema().equals("SYS") || def.isTemporary()) {
                continue;
            }
            if (!script) {
                creates.add(def.getCreateSql(session.getUser()));
                continue;
            }
            // In script mode CREATE is emitted without comments. The COMMENT ON and ALTER
            // statements are gathered apart and appended after it.
            creates.add(def.getCreateSqlPlain(session.getUser()));
            comments.addAll(def.getCommentSql(session.getUser()));
            String alter = def.getAlterSql(session.getUser());
            if (alter != null) {
                alters.add(alter);
            }
        }
        // Every CREATE precedes every ALTER, so a foreign key can reference a table that comes
        // later in name order.
        creates.addAll(comments);
        creates.addAll(alters);
        return new StringListCursor(single, "SCRIPT", creates);
    }

    public static BaseStream buildTable(DatabaseSession session, boolean single, Iterator i) {
        // Anything other than SCHEME after TABLE throws.
        if (((SqlToken) i.next()).getCode() != SqlToken.SCHEME) {
            throw new StatementExecException();
        }
        SqlToken name = (SqlToken) i.next();
        // An identifier token is used as written; any other token supplies its value as the table
        // name.
        Object table = name.getCode() == SqlToken.IDENTIFICE ? name.toString() : name.getObject();
        ArrayList rows = new ArrayList();
        rows.add(session.getTableDefinition(String.valueOf(table)).getCreateSql(session.getUser()));
        return new StringListCursor(single, "SCHEME", rows);
    }
}
