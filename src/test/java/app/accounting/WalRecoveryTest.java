package app.accounting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WalRecoveryTest {

    @TempDir
    Path dir;

    private static Row procedure(TableCursor cursor, String name) {
        TableDefinition table = cursor.getTable();
        Row row = new Row(table);
        row.setConvertedValue(table.getColumnPosition("NAME"), name);
        row.setConvertedValue(table.getColumnPosition("PROSCRIPT"), "return 1;");
        return row;
    }

    /**
     * A new database's path in the temporary folder. The creator works in the base directory (the
     * working one when not run from a jar), so the new database is moved there at once.
     */
    private String newDatabase(String prefix) throws Exception {
        String name = prefix + System.nanoTime();
        DatabaseCreator.createDatabase(name, false);
        Path created = Path.of(name), db = Files.createDirectory(dir.resolve(name));
        try (var files = Files.list(created)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                Files.move(f, db.resolve(f.getFileName()));
            }
        }
        Files.delete(created);
        return db.toString();
    }

    private static Row find(TableCursor cursor, String name) throws Exception {
        Key key = new Key(cursor.getTable().getPrimaryKey().getColumns());
        key.set(0, name);
        key.freeze();
        return cursor.findMatch(key);
    }

    /**
     * A process that dies after a commit but before any checkpoint leaves WAL.dat behind; the next
     * open drops PAGES.map, redoes the committed changes and skips the uncommitted ones. Changes
     * already checkpointed into PAGES.dat are not redone.
     */
    @Test
    void committedRowsSurviveProcessDeath() throws Exception {
        String path = newDatabase("P1SWAL");

        DatabaseHandle first = new DatabaseHandle(null, new StorageHost(() -> { }, () -> { }), path, null);
        DatabaseSession session = first.createConnection(first.schema, "DBA", null, null, null);
        TableCursor cursor = session.openTable("SYS.PROCEDURES");
        session.logRecord(cursor, procedure(cursor, "CONFIRMADO"));
        session.resetTransaction(false);
        // A checkpoint puts CONFIRMADO into PAGES.dat, so the next open must not redo it again.
        assertTrue(session.checkpoint());
        session.logRecord(cursor, procedure(cursor, "DESPUES"));
        session.resetTransaction(false);
        session.logRecord(cursor, procedure(cursor, "PENDIENTE"));
        assertNotNull(find(cursor, "PENDIENTE"));
        assertTrue(new File(path, "WAL.dat").exists());
        // The process dies here: nothing is closed or checkpointed.

        DatabaseHandle second = new DatabaseHandle(null, new StorageHost(() -> { }, () -> { }), path, null);
        DatabaseSession reopened = second.createConnection(second.schema, "DBA", null, null, null);
        TableCursor recovered = reopened.openTable("SYS.PROCEDURES");
        Row row = find(recovered, "CONFIRMADO");
        assertNotNull(row);
        assertEquals("return 1;", row.getValue(recovered.getTable().getColumnPosition("PROSCRIPT")));
        assertNotNull(find(recovered, "DESPUES"));
        assertNull(find(recovered, "PENDIENTE"));
    }

    /**
     * A checkpoint from another session on the same thread archives the log in the middle of a
     * transaction; the changes logged after it still roll back.
     */
    @Test
    void changesLoggedAfterAnArchiveRollBack() throws Exception {
        DatabaseHandle handle = new DatabaseHandle(null, new StorageHost(() -> { }, () -> { }), newDatabase("P2SWAL"), null);
        DatabaseSession session = handle.createConnection(handle.schema, "DBA", null, null, null);
        DatabaseSession other = handle.createConnection(handle.schema, "DBA", null, null, null);
        TableCursor cursor = session.openTable("SYS.PROCEDURES");
        session.prepareCheckpoint();
        session.logRecord(cursor, procedure(cursor, "ANTES"));
        assertTrue(other.checkpoint());
        session.logRecord(cursor, procedure(cursor, "UNO"));
        session.logRecord(cursor, procedure(cursor, "DOS"));
        session.rollbackAll();
        assertNull(find(cursor, "UNO"));
        assertNull(find(cursor, "DOS"));
    }
}
