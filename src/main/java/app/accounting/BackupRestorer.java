/*
 * Restores a gzip-compressed BD4 backup into a database by building it under a temporary name and
 * then swapping it into place. run validates the backup header and creates a fresh temporary
 * database. Over an exclusive connection it replays the backup's schema script, users and
 * procedures, then checkpoints and writes every table's rows straight into the temporary page
 * file. When the target database already exists, its users, grants and views are first read from
 * its page file into an in-memory statement stream, which is replayed instead of the backup's
 * users so existing permissions survive. The backup stream must be consumed strictly in order:
 * header, script, optional users and procedures chunks, table data, then end of file. A volatile
 * running flag, cleared by cancel, is checked between steps and makes run return before the
 * original database is touched.
 */
package app.accounting;

import client.jdbc.ClientConnection;
import client.jdbc.LDriver;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

/**
 * <p>Restores a BD4 backup file into a database.</p>
 *
 */
public final class BackupRestorer {

    /**
     * Time of the last printed progress line; it starts at zero, so the first progress check
     * always reports.
     */
    private long lastReportTime;

    /**
     * Command-line entry point: with two arguments the first is the database name and the second a
     * .bd4 file, or the word ALL and a directory whose backups are all restored.
     */
    public static void main(String[] args) {
        if (args.length != 2) {
            System.out.println("bd4.Restore");
            System.out.println("PARAMETROS:  baseDeDatos ficheroBD4");
            System.out.println("  ''  Todo:  all directorioCopias");
            System.exit(0);
        }

        // Index of the next argument to consume; passwd stays null and urlBase empty in the
        // two-argument form.
        int     arg      = 0;
        String  passwd   = null;
        String  urlBase  = "";

        try {
            if (args.length == 2) {
                new LDriver();
            }
            else {
                String port = args.length == 4 ? args[arg++] : "4000";
                passwd = args[arg++];
                urlBase = "127.0.0.1:" + port + "/";
            }

            // The name is upper-cased, so "all" and "ALL" both select directory mode and
            // single-database names are always restored in upper case.
            String  database = args[arg++].toUpperCase();
            File    file = new File(args[arg++]);

            if ("ALL".equalsIgnoreCase(database)) {
                restoreDirectory(urlBase, passwd, file);
            }
            else {
                restoreDatabase(urlBase, passwd, database, file);
            }
        }
        catch (AssertionError | Exception e) {
            // Any failure, including assertion errors raised while emitting grants, is reported
            // through Diagnostics instead of escaping main.
            lib.util.Diagnostics.printError(e);
        }

        lib.util.Diagnostics.exit();
    }

    /**
     * Restores every file ending in .bd4 (any case) found directly in the directory, using the
     * file name without its extension as the database name; for example "ventas.BD4" restores into
     * database "ventas".
     */
    private static void restoreDirectory(String urlBase, String passwd, File file)
                            throws IOException, SQLException {
        if (!file.isDirectory()) {
            throw new IOException("'" + file + "' no es un directorio.");
        }

        for (File f : file.listFiles()) {
            String name = f.getName();
            if (name.toLowerCase().endsWith(".bd4")) {
                name = name.substring(0, name.length() - 4);
                // The database directory under the base directory is created before restoring if
                // it does not exist yet; failing to create it stops the whole directory run.
                File dir = new File(DatabasePaths.getBaseDirectory() + name);

                if (!dir.exists() && !dir.mkdir()) {
                    throw new IOException("No se ha podido crear el directorio: " + dir);
                }
                restoreDatabase(urlBase, passwd, name, f);
            }
        }
    }

    /**
     * <p>Restores the backup of the given file into the database given</p>
     *
     * @param urlBase Database location, appended to the jdbc:bd4:// prefix.
     * @param file Source file.
     * @throws IOException On input/output error.
     * @throws java.sql.SQLException On SQL error.
     */
    public static void restoreInto(String urlBase, File file)
                            throws IOException, SQLException {
        // Here urlBase already includes the database name, and the fixed password "SQL" is used
        // for the DBA connection.
        new BackupRestorer("jdbc:bd4://" + urlBase, "SQL", file).run();
    }

    /**
     * <p>Restores the backup of the given file into the database
     * with the given name and password.</p>
     *
     * @param database Database name.
     * @param file Source file.
     * @throws IOException On input/output error.
     * @throws java.sql.SQLException On SQL error.
     */
    private static void restoreDatabase(String urlBase, String passwd, String database, File file)
                            throws IOException, SQLException {
        String url = "jdbc:bd4://" + urlBase + database;
        new BackupRestorer(url, passwd, file).run();
    }

    /**
     * Derives all names and paths from the URL: the working copy is the database name plus '_' in
     * the same base directory, reached through the URL plus '_'.
     */
    public BackupRestorer(String url, String password, File file) {
        this.url = url;
        lockUrl  = url + '_';
        databaseName = DatabasePaths.parseDatabaseName(url);
        tempName = databaseName + '_';
        this.password = password;
        backupFile  = file;
        databasePath = DatabasePaths.getBaseDirectory() + databaseName;
        tempPath = DatabasePaths.getBaseDirectory() + tempName;
    }

    /**
     * <p>Restores the backup.</p>
     *
     * @throws IOException On input/output error.
     * @throws java.sql.SQLException On SQL error.
     */
    public void run()
                            throws IOException, SQLException {
        // Row counters shared by the snapshot reader, the schema loader and the table writers;
        // they start from the system table object ids.
        CounterMap      counters    = new CounterMap(SysTableDef.objectIds);

        // The snapshot is taken only when the target database directory exists; it is null when
        // there is nothing to keep or it cannot be read, and then the backup's own users and
        // permissions are restored.
        try (   StreamDataReader sourceBackup = openBackup();
                StreamDataReader snapshot = new File(databasePath).exists()
                                                ? loadSnapshot(counters) : null)
        {
            Map<String,TableDefinition> tables;

            // The connection to the temporary database is closed at the end of this block, before
            // the page file is opened directly for bulk row writing.
            try (Connection con = openWorkingConnection()) {
                runCreateScript(con, sourceBackup);
                // Users from the backup are executed only when there is no snapshot; otherwise
                // their chunk is read and skipped to keep the stream aligned.
                restoreSchema(con, sourceBackup, snapshot == null);
                if (snapshot != null) {
                    // The snapshot stream has the same layout as a users chunk, so the same method
                    // replays the preserved users, grants and views.
                    restoreUsers(con, snapshot, true);
                }

                if (!running) {
                    return;
                }

                tables = checkpointAndLoadTables(con, counters);
            }

            restoreTables(tables, counters, sourceBackup);

            if (!running) {
                return;
            }

            // After all tables the backup must be exhausted: reading one more byte must hit end of
            // file, and any extra byte marks the file as corrupt.
            do {
                try {
                    sourceBackup.readUnsignedByte();
                    failCorrupt();
                }
                catch (EOFException eof) {
                    // ok
                }
            }
            while (false);

            // Only reached when the restore was not cancelled and the whole stream was valid, so
            // the original database is dropped only after a complete copy exists.
            replaceDatabase();

            System.out.println("Restauraci\u00f3n completada.");

            if (snapshot == null) {
                System.out.println("Se han restaurado los usuarios y los permisos de la copia de seguridad.");
            }
            else {
                System.out.println("Se han conservado los usuarios y los permisos de la base de datos original.");
            }
        }
    }

    /**
     * Any leftover temporary database from an earlier attempt is dropped first, so the restore
     * always starts from an empty database.
     */
    private Connection openWorkingConnection() throws IOException, SQLException {
        boolean extraName = new File(tempPath).exists();

        if (extraName) {
            DatabaseDropper.dropDatabase(tempName);
        }

        // The new database copies the original's mode: it is created secure when the original has
        // a "wal" subdirectory.
        boolean secure = new File(databasePath, "wal").isDirectory();

        DatabaseCreator.createDatabase(tempName, secure);

        return connect(lockUrl);
    }

    /**
     * Builds an in-memory stream of SQL statements that recreates the existing database's users,
     * grants and views, prefixed by their count.
     */
    private StreamDataReader loadSnapshot(CounterMap counters) {
        try {
            GrowableByteOutput  bytes = new GrowableByteOutput();

            // Placeholder for the statement count, patched once the count is known.
            bytes.writeInt(0);

            int statements = emitStatements(counters, bytes);

            if (statements == 0) {
                return null;
            }

            byte[] array = bytes.getBuffer();

            // The count is written most significant byte first, for example 300 statements give
            // bytes 0, 0, 1, 44.
            array[0] = (byte) (statements >>> 24);
            array[1] = (byte) (statements >>> 16);
            array[2] = (byte) (statements >>>  8);
            array[3] = (byte)  statements;

            assert array != null;

            return new StreamDataReader(new ByteArrayInputStream(bytes.getBuffer(), 0, bytes.getCount()));
        }
        catch (IOException e) {
            // Any read failure on the existing database means no snapshot, so the backup's users
            // are used instead.
            return null;
        }
    }

    /**
     * Reads the original database's page file directly through one shared 64-entry cache, emitting
     * users first, then table grants, column grants and views, so users exist before grants refer
     * to them.
     */
    private int emitStatements(CounterMap counters, DataWriter output) throws IOException {
        File        file = new File(databasePath, "PAGES.dat");
        int         count;
        FileFactory    mainFile = new FileFactory(file, 0);
        BoundedCache   cache = new BoundedCache(64);

        count  = 0;
        count += emitUsers(mainFile, cache, counters, output);
        count += emitTableGrants(mainFile, cache, counters, output);
        count += emitColumnGrants(mainFile, cache, counters, output);
        count += emitViews(mainFile, cache, counters, output);

        return count;
    }

    /**
     * Emits one CREATE USER statement per user in the order of the USERGROUP,NAME index; when the
     * stored key is exactly 16 bytes the statement carries a "?" placeholder and the key bytes
     * follow the statement.
     */
    private int emitUsers(FileFactory pageFile,
                            BoundedCache     cache,
                            CounterMap     counters,
                            DataWriter     output)
                throws IOException {
        int         count = 0;
        StringBuilder   s = new StringBuilder();

        try (TableCursor access = openTableAccess(pageFile, cache, SysTableDef.sysUsers, counters)) {
            TreeIterator iter = access.indexCursor(
                            SysTableDef.sysUsers.findTreeForColumns("USERGROUP,NAME"));

            for (iter.first(); iter.hasCurrent(); iter.next()) {
                Row row = access.findMatch(iter.getCurrent());
                int col = 0;

                String  name = (String) row.getValue(col++);

                // The DBA user is not exported.
                if (name.equals("DBA")) {
                    continue;
                }

                // Columns are read by position: name, key, full name, user group and maximum
                // connections.
                byte[]  key = (byte[]) row.getValue(col++);
                boolean hasKey = key != null && key.length == 16;
                String  fullName = sqlLiteral(row, col++);
                String  userGroupName = (String) row.getValue(col++);
                Integer maxConn = (Integer) row.getValue(col++);

                s.setLength(0);
                // For example user ANA with a key, full name "Ana" and MAXCONN 5 gives "CREATE
                // USER ANA,? SET NAME='Ana',MAXCONN=5".
                s.append("CREATE USER ").append(name).append(',');
                s.append(hasKey ? "?" : "NULL");
                s.append(" SET NAME=").append(fullName);

                if (userGroupName != null) {
                    s.append(",USERGROUP=").append('\'').append(userGroupName).append('\'');
                }

                s.append(",MAXCONN=").append(maxConn);

                output.writeString(s.toString());
                if (hasKey) {
                    output.writeBytes(key);
                }
                count++;
            }
        }

        return count;
    }

    /**
     * Quotes a string column as an SQL literal, escaping backslashes and single quotes with a
     * backslash, so O'Brien becomes 'O\'Brien'; a null value becomes the bare word NULL.
     */
    private String sqlLiteral(Row row, int col) {
        String s = (String) row.getValue(col);

        if (s == null) {
            return "NULL";
        }

        int  strLen = s.length();
        StringBuilder buf = new StringBuilder();

        buf.append('\'');

        for (int p = 0; p < strLen; p++) {
            char c = s.charAt(p);
            if (c == '\\' || c == '\'') {
                buf.append('\\');
            }
            buf.append(c);
        }

        buf.append('\'');

        return buf.toString();
    }

    /**
     * Emits one GRANT per table privilege row, ordered by login and type; only the type codes S,
     * I, U and D are accepted.
     */
    private int emitTableGrants(FileFactory pageFile,
                            BoundedCache     cache,
                            CounterMap     counters,
                            DataWriter     output)
                throws IOException {
        int         count = 0;
        StringBuilder   s = new StringBuilder();

        try (TableCursor access = openTableAccess(pageFile, cache, SysTableDef.sysTableGrants, counters)) {
            TreeIterator iter = access.indexCursor(
                            SysTableDef.sysTableGrants.findTreeForColumns("LOGIN,TYPE"));

            for (iter.first(); iter.hasCurrent(); iter.next()) {
                Row row = access.findMatch(iter.getCurrent());
                int col = 0;

                String login = (String) row.getValue(col++);
                char   type  = (Character) row.getValue(col++);
                String owner = (String) row.getValue(col++);
                String name  = (String) row.getValue(col++);

                s.setLength(0);
                s.append("GRANT ");
                switch (type) {
                    case 'S': s.append("SELECT"); break;
                    case 'I': s.append("INSERT"); break;
                    case 'U': s.append("UPDATE"); break;
                    case 'D': s.append("DELETE"); break;
                    default: throw new AssertionError();
                }

                s.append(" ON ");
                // Objects owned by DBA are named without owner, for example "GRANT SELECT ON
                // CLIENTES TO ANA", while others get "PEPE.CLIENTES".
                if (!"DBA".equals(owner)) {
                    s.append(owner).append('.');
                }
                s.append(name);

                s.append(" TO ");
                s.append(login);

                output.writeString(s.toString());
                count++;
            }
        }

        return count;
    }

    /**
     * Emits column-level grants in the form "GRANT UPDATE(PRECIO) ON ARTICULOS TO ANA"; only
     * SELECT and UPDATE codes are accepted.
     */
    private int emitColumnGrants(FileFactory pageFile,
                            BoundedCache     cache,
                            CounterMap     counters,
                            DataWriter     output)
                throws IOException {
        int         count = 0;
        StringBuilder   s = new StringBuilder();

        try (TableCursor access = openTableAccess(pageFile, cache, SysTableDef.sysColumnGrants, counters)) {
            TreeIterator iter = access.indexCursor(
                            SysTableDef.sysColumnGrants.findTreeForColumns("LOGIN,TYPE"));

            for (iter.first(); iter.hasCurrent(); iter.next()) {
                Row row = access.findMatch(iter.getCurrent());
                int col = 0;

                String login = (String) row.getValue(col++);
                // toString accepts the type whether it is stored as a character or as a string.
                String type  = row.getValue(col++).toString();
                String owner = (String) row.getValue(col++);
                String table = (String) row.getValue(col++);
                String colName = (String) row.getValue(col++);

                s.setLength(0);
                s.append("GRANT ");
                if ("S".equals(type)) {
                    s.append("SELECT");
                }
                else if ("U".equals(type)) {
                    s.append("UPDATE");
                }
                else {
                    throw new AssertionError();
                }
                s.append('(').append(colName).append(')');

                s.append(" ON ");
                if (!"DBA".equals(owner)) {
                    s.append(owner).append('.');
                }
                s.append(table);

                s.append(" TO ");
                s.append(login);

                output.writeString(s.toString());
                count++;
            }
        }

        return count;
    }

    /**
     * Rebuilds each view as "CREATE VIEW [login.]name AS SELECT cols FROM [owner.]table [WHERE
     * expr]", using * when no column list is stored.
     */
    private int emitViews(FileFactory pageFile,
                            BoundedCache     cache,
                            CounterMap     counters,
                            DataWriter     output)
                throws IOException {
        int         count = 0;
        StringBuilder   s = new StringBuilder();

        try (TableCursor access = openTableAccess(pageFile, cache, SysTableDef.sysViews, counters)) {
            TreeIterator iter = access.indexCursor(
                            SysTableDef.sysViews.findTreeForColumns("LOGIN,NAME"));

            for (iter.first(); iter.hasCurrent(); iter.next()) {
                Row row = access.findMatch(iter.getCurrent());
                int col = 0;

                String login = (String) row.getValue(col++);
                String name  = (String) row.getValue(col++);
                String owner = (String) row.getValue(col++);
                String table = (String) row.getValue(col++);
                String ops   = (String) row.getValue(col++);
                String expr  = (String) row.getValue(col++);

                s.setLength(0);
                s.append("CREATE VIEW ");

                if (!"DBA".equals(login)) {
                    s.append(login).append('.');
                }
                s.append(name);

                s.append(" AS SELECT ");
                s.append(ops == null ? "*" : ops);

                s.append(" FROM ");
                if (!"DBA".equals(owner)) {
                    s.append(owner).append('.');
                }
                s.append(table);

                if (expr != null) {
                    s.append(" WHERE ").append(expr);
                }

                output.writeString(s.toString());
                count++;
            }
        }

        return count;
    }

    /**
     * Swaps the finished temporary database into place: the original is dropped if present and the
     * temporary directory is moved to the original path.
     */
    private void replaceDatabase()
                        throws IOException {
        File    sourceFile = new File(databasePath);
        File    targetFile = new File(tempPath);

        if (sourceFile.exists()) {
            DatabaseDropper.dropDatabase(databaseName);
        }

        if (!FileUtils.move(targetFile, sourceFile)) {
            throw new IOException("No se puede renombrar la base de datos '" +
                                    databasePath + "' en su restauraci\u00f3n.");
        }

        DatabasePaths.isReadOnly(databasePath);
    }

    /**
     * Returns true only when the live database script equals the backup's script, ignoring lines
     * starting with COMMENT on both sides; a mismatch, extra lines on either side or any exception
     * gives false.
     */
    private boolean matchesScript(Connection con, StreamDataReader sourceBackup) {
        boolean differences = true;
        try (Statement statement = con.createStatement()) {
            ResultSet   rs = statement.executeQuery("GET DATABASE SCRIPT");
            int         numLines = sourceBackup.readInt();

main:
            for (; running && rs.next(); ) {
                String rsLine = rs.getString(1);

                if (rsLine.startsWith("COMMENT")) {
                    continue main;
                }

                // Advances through the backup's lines to the next non-COMMENT one; it stays null
                // when the backup has no lines left, which then fails the comparison.
                String fileLine = null;

                do {
                    if (numLines > 0) {
                        fileLine = sourceBackup.readString();
                        numLines--;

                        if (fileLine.startsWith("COMMENT")) {
                            continue;
                        }
                    }

                    break;
                }
                while (true);

                if (!rsLine.equals(fileLine)) {
                    return false;
                }
            }

            // The loop stopped with server lines still pending, so the server has more script than
            // the backup.
            if (rs.next()) {
                differences = false;
            }
            else if (differences) {
                differences = true;

                // The backup may only have COMMENT lines left; any other remaining line means its
                // script is longer.
                for (; numLines > 0; ) {
                    String fileLine = sourceBackup.readString();
                    numLines--;

                    if (!fileLine.startsWith("COMMENT")) {
                        differences = false;
                        break;
                    }
                }
            }
        }
        catch (Exception e) {
            differences = false;
        }

        return differences;
    }

    /**
     * Compares the live database reached by the real URL with the backup's script without changing
     * anything; any failure is treated as not up to date.
     */
    public boolean isUpToDate() {
        boolean differences = true;

        try (Connection con = connect(url);
             StreamDataReader sourceBackup = openBackup())
        {
            differences = matchesScript(con, sourceBackup);
        }
        catch (Exception e) {
            differences = false;
        }

        return differences;
    }

    /**
     * CHECKPOINT flushes the tables just created by the script to the page file, which is then
     * read directly; definitions and indexes are keyed by full table name for matching against the
     * backup.
     */
    private Map checkpointAndLoadTables(Connection con, CounterMap counters)
                throws SQLException {
        try (Statement stmt = con.createStatement()) {
            stmt.executeUpdate("CHECKPOINT");
        }

        HashMap tables = new HashMap();

        for (TableDefinition tab : (ArrayList<TableDefinition>) SchemaExporter.readTables(con, counters)) {
            tables.put(tab.getFullName(), tab);
        }
        SchemaExporter.readIndexes(con, tables, counters);

        return tables;
    }

    /**
     * Opens every table of the temporary database on one shared page file and 64-entry cache,
     * keyed by the same names as the definitions.
     */
    private Map openPageFiles(Map tables, CounterMap counters) throws IOException {
        File        file = new File(tempPath, "PAGES.dat");

        FileFactory        mainFile = new FileFactory(file, 0);
        BoundedCache   cache = new BoundedCache(64);

        Map result = new HashMap();

        for (Map.Entry entry : (Set<Map.Entry>) tables.entrySet()) {
            String  name = (String) entry.getKey();

            System.out.println("Open " + name + "...");
            result.put(name, openTable(mainFile, cache, (TableDefinition) entry.getValue(), counters));
        }

        return result;
    }

    private Table openTable(FileFactory pageFile, BoundedCache cache, TableDefinition tab, CounterMap counters)
                    throws IOException {
        // Each table gets its own counter list from the shared counter map.
        return new Table(pageFile, cache, tab, counters.getList(tab));
    }

    private TableCursor openTableAccess(FileFactory pageFile, BoundedCache cache, TableDefinition tab, CounterMap counters)
                    throws IOException {
        return openTable(pageFile, cache, tab, counters).openCursor();
    }

    /**
     * Executes the backup's script lines in order; the first int of the section is the line count,
     * and cancelling stops before the next line.
     */
    private void runCreateScript(Connection con, StreamDataReader sourceBackup)
                        throws IOException, SQLException {
        String  progressTitle = "Creando base de datos... ";

        System.out.println(progressTitle);

        try (Statement stmt = con.createStatement()) {
            int     numLines = sourceBackup.readInt();

            for (int i = 0; i < numLines && running; i++) {
                if (shouldReportProgress()) {
                    reportProgress(progressTitle + i + " / " + numLines);
                }

                stmt.executeUpdate(sourceBackup.readString());
            }
        }
    }

    /**
     * Chunks must appear in the fixed order users, then procedures, both optional, followed by the
     * SYS.TABLES marker; any other name at that point marks the file as corrupt.
     */
    private void restoreSchema(Connection con, StreamDataReader sourceBackup, boolean onlyCreate)
                    throws IOException, SQLException {
        String  chunkName;

        chunkName = sourceBackup.readString();

        if (chunkName.equals("BD4_USERS")) {
            restoreUsers(con, sourceBackup, onlyCreate);
            chunkName = sourceBackup.readString();
        }

        if (chunkName.equals("SYS.PROCEDURES")) {
            restoreProcedures(con, sourceBackup);
            chunkName = sourceBackup.readString();
        }

        if (!chunkName.equals("SYS.TABLES")) {
            failCorrupt();
        }
    }

    /**
     * Reads a count and that many statements; when onlyCreate is false every statement and key is
     * still read but none is executed.
     */
    private void restoreUsers(Connection con, StreamDataReader sourceBackup, boolean onlyCreate)
                    throws IOException, SQLException {
        if (onlyCreate) {
            System.out.println("Creando usuarios y permisos...");
        }

        try (Statement stmt = con.createStatement()) {
            byte[]  key = new byte[16];
            int     count = sourceBackup.readInt();

            for (int i = 0; running && i < count; i++) {
                String  sql = sourceBackup.readString();

                boolean special = false;

                if (sql.startsWith("CREATE USER ")) {
                    int comma = sql.indexOf(",");

                    // A CREATE USER whose first comma is followed by "? " has a 16-byte key after
                    // it in the stream, bound as the statement's only parameter.
                    if (comma > 0 && sql.substring(comma, comma + 3).equals(",? ")) {
                        special = true;
                    }
                }

                if (special) {
                    // The key is consumed even when nothing is executed, otherwise the following
                    // statements would be read out of position.
                    sourceBackup.readBytes(key, 0, key.length);
                }

                if (!onlyCreate) {
                    continue;
                }

                try {
                    if (special) {
                        try (PreparedStatement ps = con.prepareStatement(sql)) {
                            ps.setObject(1, key);
                            ps.executeUpdate();
                        }
                    }
                    else {
                        stmt.executeUpdate(sql);
                    }
                }
                catch (SQLException e) {
                    System.out.println("\n" + sql);
                    System.out.println(e);
                }
            }
        }
    }

    /**
     * Each procedure is stored as a name and a body; the body is passed as a parameter rather than
     * spliced into the SQL text.
     */
    private void restoreProcedures(Connection con, StreamDataReader sourceBackup)
                    throws IOException, SQLException {
        if (!running) {
            return;
        }

        String  progressTitle = "Restore  SYS.PROCEDURES... ";

        System.out.println(progressTitle);

        int count = sourceBackup.readInt();
        for (int i = 0; running && i < count; i++) {
            if (shouldReportProgress()) {
                reportProgress(progressTitle + i + " / " + count);
            }

            String  name = sourceBackup.readString();
            String  sourceBody = sourceBackup.readString();

            try (PreparedStatement ps =
                        con.prepareStatement("CREATE PROCEDURE " + name + ",?")) {
                ps.setObject(1, sourceBody);
                ps.executeUpdate();
            }
        }
    }

    /**
     * The backup's table count must equal the number of tables created by the script; tables are
     * then restored in the order they appear in the stream.
     */
    private void restoreTables(Map tables, CounterMap counters, StreamDataReader sourceBackup)
                        throws IOException {
        if (!running) {
            return;
        }

        Map tables2 = openPageFiles(tables, counters);

        if (tables2.size() != sourceBackup.readInt()) {
            failCorrupt();
        }

        for (int i = 0; running && i < tables2.size(); i++) {
            restoreTable(tables2, sourceBackup);
        }
    }

    /**
     * Each table block is its name, its row count and then the rows; a name not created by the
     * script stops the restore.
     */
    private void restoreTable(Map tables, StreamDataReader sourceBackup)
                        throws IOException {
        String  tableName = sourceBackup.readString();
        int     numRows = sourceBackup.readInt();
        String  progressTitle = "Restore " + tableName + "... ";

        System.out.println(progressTitle);

        Table   tab = (Table) tables.get(tableName);
        if (tab == null) {
            throw new IOException("No existe la tabla " + tableName);
        }

        TableDefinition  srcTableDef = tab.getSchema();
        TableDefinition  tableDef = srcTableDef;

        // Version 1 rows are decoded with adjusted column definitions and copied value by value
        // into rows of the real definition before storing.
        if (backupVersion == 1) {
            tableDef = convertTableDef(srcTableDef);
        }

        // Backups before version 4 carry a record number in each row that the reader must consume.
        boolean hasRecno = (backupVersion < 4);
        try (TableCursor cursor = tab.openCursor()) {
            for (int i = 0; running && i < numRows; i++) {
                if (shouldReportProgress()) {
                    reportProgress(progressTitle + i + " / " + numRows);
                }

                Row row = new Row(tableDef, sourceBackup, hasRecno);

                if (backupVersion == 1) {
                    Row converted = new Row(srcTableDef);

                    for (int col = 0; col < srcTableDef.getColumnCount(); col++) {
                        converted.setValue(col, row.getValue(col), false);
                    }
                    row = converted;
                }
                cursor.storeRow(row);
            }

            // Indexes are rebuilt once after all rows are stored instead of being kept up to date
            // row by row.
            cursor.rebuildIndexes();
        }
    }

    // Column definitions as read from version 1 backups.
    private TableDefinition convertTableDef(TableDefinition tab1) {
        // Types 3 and 2 get length -1, and types 1 and 12 longer than one get one more, for
        // example 10 becomes 11; other columns keep their length.
        TableDefinition  tab2 = new TableDefinition(tab1.getSchema(), tab1.getTableName(), null);

        for (int i = 0; i < tab1.getColumnCount(); i++) {
            ColumnDef  col1 = tab1.getColumn(i);
            int     type  = col1.getSqlType();
            int     length  = col1.getScale();

            if (type == 3 || type == 2) {
                length = -1;
            }
            else if (length > 1 && (type == 1 || type == 12)) {
                length++;
            }

            tab2.addColumn(col1.getName(), type, length, true);
        }

        return tab2;
    }

    /**
     * Connects as DBA and switches the session to exclusive mode before returning it.
     */
    private Connection connect(String url) throws SQLException {
        Connection con = new ClientConnection(url, "DBA", password);

        try (Statement stmt = con.createStatement()) {
            stmt.executeUpdate("SET EXCLUSIVE MODE");
        }

        return con;
    }

    /**
     * Validates the header: the marker "BD4_BACKUP", a version from 1 to 5 stored for later row
     * decoding, and the marker "BD4_SCRIPT" that starts the script section.
     */
    private StreamDataReader openBackup() throws IOException {
        StreamDataReader    result;
        result = new StreamDataReader(new BufferedInputStream(
                            new GZIPInputStream(new FileInputStream(backupFile))));

        if (!result.readString().equals("BD4_BACKUP")) {
            throw new IOException(backupFile + " no es una copia de seguridad BD4.");
        }

        backupVersion = result.readInt();
        if (backupVersion < 1 || backupVersion > 5) {
            throw new IOException("Versi\u00f3n err\u00f3nea de copia de seguridad: " + backupVersion);
        }

        if (!result.readString().equals("BD4_SCRIPT")) {
            failCorrupt();
        }

        return result;
    }

    private void failCorrupt() throws IOException {
        throw new IOException("El fichero " + backupFile + " est\u00e1 corrupto.");
    }

    /**
     * True when more than one second has passed since the last printed progress line.
     */
    private boolean shouldReportProgress() {
        return System.currentTimeMillis() - lastReportTime > 1000L;
    }

    private void reportProgress(String message) throws IOException {
        // When Diagnostics.isSafeStdout() returns true the restore stops with a cancellation error
        // instead of printing.
        if (lib.util.Diagnostics.isSafeStdout()) {
            throw new IOException("Se ha cancelado el proceso.");
        }
        lastReportTime = System.currentTimeMillis();
        System.out.println(message);
    }

    /**
     * May be called from another thread; the flag is volatile so running loops see the change at
     * their next check.
     */
    public void cancel() {
        running = false;
    }

    private volatile boolean running = true;

    private String      url;
    /**
     * URL of the temporary working database, the real URL plus '_'.
     */
    private String      lockUrl;
    private String      password;
    private String      databaseName;
    private String      tempName;
    private String      databasePath;
    private String      tempPath;
    private File        backupFile;
    /**
     * Version read from the header by openBackup; it decides record numbers and version 1
     * conversion when reading rows.
     */
    private int         backupVersion;
}
