package app.accounting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import client.jdbc.ConnectionFactory;
import client.jdbc.LDriver;

/** A replica in a child JVM receives the primary's database directory after its committed changes. */
class ReplicaTest {

    @TempDir
    Path base;

    /** The replica process: its program directory is its working directory. */
    static final class Replica {
        public static void main(String[] args) throws Exception {
            programDir().set(null, new File("").getAbsolutePath() + File.separator);
            ReplicaServer.serve(new ServerSocket(Integer.parseInt(args[0])));
        }
    }

    private static Field programDir() throws Exception {
        Field jarDir = DataDirectory.class.getDeclaredField("jarDir");
        jarDir.setAccessible(true);
        return jarDir;
    }

    @Test
    void aReplicaFollowsTheCommittedChangesOfThePrimary() throws Exception {
        Path primary = Files.createDirectory(base.resolve("principal"));
        Path replica = Files.createDirectory(base.resolve("replica"));
        Object saved = programDir().get(null);
        programDir().set(null, primary + File.separator);
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Process child = new ProcessBuilder(
                new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"),
                Replica.class.getName(), Integer.toString(port))
                .directory(replica.toFile()).redirectErrorStream(true)
                .redirectOutput(base.resolve("replica.log").toFile()).start();
        MonitorServer server = null;
        try {
            DatabaseCreator.createDatabase("PRIMA", false);
            awaitPort(port);
            try (Connection con = ConnectionFactory.connect("jdbc:bd4://PRIMA", "DBA", "SQL"); Statement st = con.createStatement()) {
                Field field = LDriver.class.getDeclaredField("server");
                field.setAccessible(true);
                server = (MonitorServer) field.get(null);
                // What ClientHandler.handleRegistration does once the replica has registered.
                server.registrar.register("127.0.0.1", port, 60000);
                server.startMonitoring();
                st.executeUpdate("CREATE TABLE CLIENTES (CODIGO INTEGER NOT NULL, NOMBRE CHAR(30), PRIMARY KEY (CODIGO))");
                st.executeUpdate("INSERT INTO CLIENTES (CODIGO,NOMBRE) VALUES (3,'ROSA')");
                con.commit();
            }
            // A DDL statement checkpoints and sends the directory's differences to the replica.
            try (Connection con = ConnectionFactory.connect("jdbc:bd4://PRIMA", "DBA", "SQL"); Statement st = con.createStatement()) {
                st.executeUpdate("CREATE TABLE OTRA (CODIGO INTEGER NOT NULL, PRIMARY KEY (CODIGO))");
            }
            // The replica answers 39 once it has stored everything sent before it (SyncWorker.acknowledge).
            StorageHost host = server.registrar;
            assertTrue(host.isRunning(), "La sincronización con la réplica se ha interrumpido");
            assertTimeoutPreemptively(Duration.ofSeconds(30), () -> host.syncAndWait("PRIMA"));
            // The replica's copy, opened beside the primary under another name, holds the row.
            Path copy = Files.createDirectory(primary.resolve("COPIA"));
            try (var files = Files.list(replica.resolve("PRIMA"))) {
                for (Path f : (Iterable<Path>) files::iterator) {
                    if (Files.isRegularFile(f)) Files.copy(f, copy.resolve(f.getFileName()));
                }
            }
            try (Connection con = ConnectionFactory.connect("jdbc:bd4://COPIA", "DBA", "SQL");
                 Statement st = con.createStatement();
                 ResultSet rs = st.executeQuery("SELECT CODIGO,NOMBRE FROM CLIENTES")) {
                assertTrue(rs.next());
                assertEquals(3, rs.getInt(1));
                assertEquals("ROSA", rs.getString(2));
            }
        } finally {
            if (server != null) server.registrar.close();
            child.destroy();
            child.waitFor(10, TimeUnit.SECONDS);
            programDir().set(null, saved);
        }
    }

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
