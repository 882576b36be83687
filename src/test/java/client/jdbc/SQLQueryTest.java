/*
 * Points the database directory at a temporary folder for the whole class, then runs two kinds of
 * test against the in-process driver. One creates a table, fills it, and checks that a SQLQuery
 * rebinds its parameter on each run and exposes the next row ahead of time. The other repeatedly
 * closes a connection and a child connection on two threads at once, failing if either close does
 * not finish. The directory swap goes through reflection on a static field and is undone after all
 * tests.
 */
package client.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.accounting.DataDirectory;
import app.accounting.DatabaseCreator;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.concurrent.CyclicBarrier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SQLQueryTest {
    @TempDir
    static Path base;
    private static Object previous;

    /** Databases live under the program's directory; the tests point it at a temporary folder. */
    @BeforeAll
    static void useBase() throws ReflectiveOperationException {
        // Keeps the field's value from before the tests so that restore can put it back.
        previous = jarDir().get(null);
        jarDir().set(null, base.toString() + File.separator);
    }

    @AfterAll
    static void restore() throws ReflectiveOperationException {
        jarDir().set(null, previous);
    }

    private static Field jarDir() throws NoSuchFieldException {
        Field dir = DataDirectory.class.getDeclaredField("jarDir");
        // setAccessible lets the test read and write the field whatever its access modifier.
        dir.setAccessible(true);
        return dir;
    }

    /**
     * A query run twice with different parameter values over an in-process connection: each run
     * sees only the rows its parameter selects, and the look-ahead row matches the next one.
     */
    @Test
    void bindsParametersOnEachRun() throws Exception {
        // The database is created under the temporary base set in useBase.
        DatabaseCreator.createDatabase("CONSULTAS", false);
        queryTwice();
    }

    /**
     * A connection and a child of it closed at the same moment on two threads: both closes end,
     * however the two threads meet.
     */
    @Test
    void aConnectionAndItsChildCloseTogether() throws Exception {
        DatabaseCreator.createDatabase("HIJOS", false);
        // Whether the two closes collide depends on timing, so many runs raise the chance of
        // hitting each ordering.
        for (int i = 0; i < 2000; i++) {
            ClientConnection parent = (ClientConnection) ConnectionFactory.connect("jdbc:bd4://HIJOS", "DBA", "SQL");
            ClientConnection child = new ClientConnection(parent, "jdbc:bd4://HIJOS", "DBA", "SQL");
            // The barrier holds both threads until each has arrived, then releases them together
            // so the two close calls overlap.
            CyclicBarrier together = new CyclicBarrier(2);
            Thread[] closing = {closer(together, child), closer(together, parent)};
            for (Thread t : closing) {
                // The ten-second timeout turns a close that never returns into a failed assertion
                // instead of a test that hangs.
                t.join(10000);
                assertFalse(t.isAlive(), "close still waiting after run " + i);
            }
            assertTrue(parent.isClosed() && child.isClosed());
        }
    }

    private static Thread closer(CyclicBarrier together, Connection connection) {
        Thread t = new Thread(() -> {
            try {
                together.await();
                connection.close();
            } catch (Exception e) {
                // An exception here ends only this thread; the test sees its effect through the
                // isClosed check.
                throw new IllegalStateException(e);
            }
        });
        // As a daemon, a thread stuck in close does not keep the JVM from exiting.
        t.setDaemon(true);
        t.start();
        return t;
    }

    private static void queryTwice() throws Exception {
        try (Connection connection = ConnectionFactory.connect("jdbc:bd4://CONSULTAS", "DBA", "SQL")) {
            try (Statement statement = connection.createStatement()) {
                statement.executeUpdate("CREATE TABLE T (A INTEGER NOT NULL, B CHAR(10), PRIMARY KEY (A))");
            }
            try (PreparedStatement insert = connection.prepareStatement("INSERT INTO T (A,B) VALUES (?,?)")) {
                for (int i = 1; i <= 5; i++) {
                    insert.setObject(1, i);
                    // Row 4 gets a null B, which the later get("B") on that row checks.
                    insert.setObject(2, i == 4 ? null : "V" + i);
                    insert.executeUpdate();
                }
            }
            connection.commit();
            try (SQLQuery query = new SQLQuery(connection, "SELECT A,B FROM T WHERE A>? ORDER BY A")) {
                // With parameter 2 the query selects rows 3, 4 and 5 in order.
                query.set(1, 2);
                query.run();
                assertEquals(3, query.getInt("A"));
                assertEquals("V3", query.getString("B"));
                assertTrue(query.hasFollowing());
                // getFollowing reads column A of row 4 while the query stays on row 3.
                assertEquals(4, query.getFollowing("A"));
                query.next();
                assertNull(query.get("B"));
                query.next();
                assertEquals(5, query.getInteger(1));
                assertFalse(query.hasFollowing());
                query.next();
                // Moving past row 5 leaves no current row.
                assertFalse(query.hasNext());

                // Rerunning with 4 must drop the earlier rows: only row 5 is returned.
                query.set(1, 4);
                query.run();
                assertEquals(5, query.getInt("A"));
                query.next();
                assertFalse(query.hasNext());
            }
        }
    }
}
