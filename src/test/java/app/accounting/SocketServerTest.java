package app.accounting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import client.jdbc.ConnectionFactory;

/** A server in a child JVM (MonitorServer.main, as `Cont bd4 PORT` starts it) serves a client over loopback. */
class SocketServerTest {

    @TempDir
    Path base;

    @Test
    void aClientInAnotherProcessLogsInWritesAndReads() throws Exception {
        // The database is made in the folder that will be the server's program directory.
        Field jarDir = DataDirectory.class.getDeclaredField("jarDir");
        jarDir.setAccessible(true);
        Object programDir = jarDir.get(null);
        jarDir.set(null, base.toString() + File.separator);
        try {
            DatabaseCreator.createDatabase("REMOTA", false);
        } finally {
            jarDir.set(null, programDir);
        }
        int port;
        // Binding port 0 and closing the socket gives a port number for the child server to bind.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // The child JVM gets the same classpath and uses base as its working directory. Its output
        // goes to server.log, which is useful when it fails to start.
        Process server = new ProcessBuilder(
                new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"),
                "app.accounting.MonitorServer", Integer.toString(port))
                .directory(base.toFile()).redirectErrorStream(true)
                .redirectOutput(base.resolve("server.log").toFile()).start();
        try {
            // The child needs time to start; connecting before it listens would fail.
            awaitPort(port);
            String url = "jdbc:bd4://localhost:" + port + "/REMOTA";
            try (Connection con = ConnectionFactory.connect(url, "DBA", "SQL"); Statement st = con.createStatement()) {
                st.executeUpdate("CREATE TABLE CLIENTES (CODIGO INTEGER NOT NULL, NOMBRE CHAR(30), PRIMARY KEY (CODIGO))");
                assertEquals(1, st.executeUpdate("INSERT INTO CLIENTES (CODIGO,NOMBRE) VALUES (7,'EVA')"));
                con.commit();
            }
            try (Connection con = ConnectionFactory.connect(url, "DBA", "SQL");
                 Statement st = con.createStatement();
                 ResultSet rs = st.executeQuery("SELECT CODIGO,NOMBRE FROM CLIENTES")) {
                assertTrue(rs.next());
                assertEquals(7, rs.getInt(1));
                assertEquals("EVA", rs.getString(2));
            }
            // One row per block at fetch size 1 (StringListCursor), as the client reads it.
            try (Connection con = ConnectionFactory.connect(url, "DBA", "SQL"); Statement st = con.createStatement()) {
                // With fetch size 1, each row comes in its own block.
                st.setFetchSize(1);
                try (ResultSet rs = st.executeQuery("GET DATABASE SCRIPT")) {
                    assertTrue(rs.next());
                    assertTrue(rs.getString(1).contains("CLIENTES"));
                }
            }
            // Over a socket the password is checked (in process it is not).
            assertThrows(SQLException.class, () -> ConnectionFactory.connect(url, "DBA", "MAL").close());
        } finally {
            // The child is stopped even when an assertion fails, with a wait of at most 10
            // seconds.
            server.destroy();
            server.waitFor(10, TimeUnit.SECONDS);
        }
    }

    /**
     * Cont bd4 PORT, then fdebug through it: FILES_DEBUG runs in the server, and the connection it
     * opens of its own (FilesCursor, jdbc:bd4://NAME) is served by that server.
     */
    @Test
    void fdebugThroughTheServerReachesTheDatabaseFromInside() throws Exception {
        // The databases go in the folder's home subfolder, where the server (its folder "" outside
        // a jar) finds them by a path that it can list.
        Files.createDirectory(base.resolve("home"));
        // useFolder puts the databases under base/home, and restore puts back the previous folder
        // once the database exists.
        Object programDir = TestCompany.useFolder(base);
        try {
            DatabaseCreator.createDatabase("DOCS", false);
        } finally {
            TestCompany.restore(programDir);
        }
        // File code 2 named F2.TXT is stored as "2_F2.TXT" under files/DOCS/0/0, the path that
        // FILES_DEBUG reports below.
        Path dir = Files.createDirectories(base.resolve("files/DOCS/0/0"));
        Files.writeString(dir.resolve("2_F2.TXT"), "F2");
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Process server = new ProcessBuilder(
                new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"),
                "app.accounting.Cont", "bd4", Integer.toString(port))
                .directory(base.toFile()).redirectErrorStream(true)
                .redirectOutput(base.resolve("server.log").toFile()).start();
        try {
            awaitPort(port);
            try (Connection con = ConnectionFactory.connect("jdbc:bd4://localhost:" + port + "/DOCS", "DBA", "SQL")) {
                TestCompany.run(con, "CREATE TABLE FILES (CODE INTEGER NOT NULL, NAME CHAR(100), PRIMARY KEY (CODE))");
                TestCompany.run(con, "INSERT INTO FILES (CODE,NAME) VALUES (2,'F2.TXT')");
                String out = TestCompany.run(con, "CALL FILES_DEBUG (?,?)", false, null);
                assertTrue(out.contains("Open: DOCS") && out.contains("2 : DOCS/0/0/2_F2.TXT"), out);
            }
        } finally {
            server.destroy();
            server.waitFor(10, TimeUnit.SECONDS);
        }
    }

    /**
     * Retries every 100 ms for up to 30 seconds, then rethrows the last connection error.
     */
    private static void awaitPort(int port) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            try (Socket probe = new Socket("127.0.0.1", port)) {
                return;
            } catch (java.io.IOException e) {
                if (System.currentTimeMillis() > end) throw e;
                Thread.sleep(100);
            }
        }
    }
}
