package app.accounting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import client.jdbc.ConnectionFactory;

class EmbeddedDatabaseTest {

    /**
     * Not static, so each test gets a fresh folder and fresh databases.
     */
    @TempDir
    Path base;

    private Field jarDir;
    private Object programDir;

    // The databases live in the program's directory; here that directory is the temporary folder.
    @BeforeEach
    void useTemporaryProgramDirectory() throws Exception {
        jarDir = DataDirectory.class.getDeclaredField("jarDir");
        jarDir.setAccessible(true);
        // The real value is saved so that restoreProgramDirectory can put it back for the tests
        // that run later.
        programDir = jarDir.get(null);
        jarDir.set(null, base.toString() + File.separator);
    }

    @AfterEach
    void restoreProgramDirectory() throws Exception {
        jarDir.set(null, programDir);
    }

    private static Connection connect(String database) throws Exception {
        return ConnectionFactory.connect("jdbc:bd4://" + database, "DBA", "SQL");
    }

    private static void createClients(String database) throws Exception {
        DatabaseCreator.createDatabase(database, false);
        try (Connection con = connect(database); Statement st = con.createStatement()) {
            st.executeUpdate("CREATE TABLE CLIENTES (CODIGO INTEGER NOT NULL, NOMBRE CHAR(30), PRIMARY KEY (CODIGO))");
            // Code 2 is inserted before code 1, so the ORDER BY read below checks the order and
            // not the insertion order.
            assertEquals(1, st.executeUpdate("INSERT INTO CLIENTES (CODIGO,NOMBRE) VALUES (2,'LUIS')"));
            st.executeUpdate("INSERT INTO CLIENTES (CODIGO,NOMBRE) VALUES (1,'ANA')");
            // The rows are committed before the connection closes; assertClients reads them on a
            // new connection.
            con.commit();
        }
    }

    private static void assertClients(String database) throws Exception {
        try (Connection con = connect(database);
             Statement st = con.createStatement();
             ResultSet rs = st.executeQuery("SELECT CODIGO,NOMBRE FROM CLIENTES ORDER BY CODIGO")) {
            assertTrue(rs.next());
            assertEquals(1, rs.getInt(1));
            assertEquals("ANA", rs.getString(2));
            assertTrue(rs.next());
            // The name is read by column label here and by index above, so both ways are covered.
            assertEquals("LUIS", rs.getString("NOMBRE"));
            assertFalse(rs.next());
        }
    }

    @Test
    void rowsInsertedInProcessAreReadBackAfterReconnecting() throws Exception {
        createClients("PRUEBA");
        assertClients("PRUEBA");
    }

    @Test
    void aBackupRestoredUnderAnotherNameHoldsTheSameRows() throws Exception {
        createClients("ORIGEN");
        File copy = base.resolve("origen.bd4").toFile();
        // The arguments are the database name, then the path of the backup file.
        DatabaseBackup.backupDatabase(new String[] {"ORIGEN", copy.getPath()});
        // The backup is restored under a different name, COPIA; the rows must come back the same.
        new BackupRestorer("jdbc:bd4://COPIA", "SQL", copy).run();
        assertClients("COPIA");
    }
}
