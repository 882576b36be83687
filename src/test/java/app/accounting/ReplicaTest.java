package app.accounting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import client.jdbc.ConnectionFactory;
import client.jdbc.LDriver;

/** A replica in a child JVM follows the primary's committed changes: WAL records at once, the directory at a checkpoint. */
class ReplicaTest {

    @TempDir
    Path base;

    /** The replica process (Cont sync 127.0.0.1 PORT LOCAL_PORT): its program directory is its working directory. */
    static final class Replica {
        public static void main(String[] args) throws Exception {
            // ProcessBuilder.directory makes the replica folder the working directory, so the
            // child keeps its database files under replica/.
            programDir().set(null, new File("").getAbsolutePath() + File.separator);
            ReplicaServer.main(args);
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
        int port = freePort(), replicaPort = freePort();
        // Registration needs TLS: a key made here, for the primary's listener and the replica's trust.
        Path keys = base.resolve("claves.p12"), trust = base.resolve("confianza.p12"), cert = base.resolve("bd4.cer");
        // The key is valid for 2 days, which is enough for one run. The same store password is
        // used for the trust store and the child.
        keytool("-genkeypair", "-alias", "bd4", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2", "-keystore", keys.toString(), "-storepass", "secreto", "-keypass", "secreto");
        keytool("-exportcert", "-alias", "bd4", "-keystore", keys.toString(), "-storepass", "secreto", "-file", cert.toString());
        keytool("-importcert", "-noprompt", "-alias", "bd4", "-file", cert.toString(), "-keystore", trust.toString(), "-storepass", "secreto");
        // The key store is set only in this JVM, for the primary's TLS listener. The child
        // receives only the trust store, through its command line.
        System.setProperty("javax.net.ssl.keyStore", keys.toString());
        System.setProperty("javax.net.ssl.keyStorePassword", "secreto");
        PrintStream out = System.out;
        Process child = null;
        MonitorServer server = null;
        try {
            DatabaseCreator.createDatabase("PRIMA", false);
            try (Connection con = ConnectionFactory.connect("jdbc:bd4://PRIMA", "DBA", "SQL"); Statement st = con.createStatement()) {
                // The primary's server is taken from a static field of the driver after the first
                // connection has been opened.
                Field field = LDriver.class.getDeclaredField("server");
                field.setAccessible(true);
                MonitorServer primaryServer = server = (MonitorServer) field.get(null);
                Thread listener = new Thread(() -> {
                    try {
                        primaryServer.listen(port);
                    } catch (java.io.IOException e) {
                        throw new java.io.UncheckedIOException(e);
                    }
                });
                // A daemon thread, so a listen call that never returns does not keep the JVM
                // alive.
                listener.setDaemon(true);
                listener.start();
                // The child starts only once the port accepts connections; otherwise its
                // registration could be refused.
                awaitPort(port);
                // The child runs with the same java binary and class path as this JVM.
                child = new ProcessBuilder(
                        new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"),
                        "-Djavax.net.ssl.trustStore=" + trust, "-Djavax.net.ssl.trustStorePassword=secreto",
                        Replica.class.getName(), "127.0.0.1", Integer.toString(port), Integer.toString(replicaPort))
                        .directory(replica.toFile()).redirectErrorStream(true)
                        .redirectOutput(base.resolve("replica.log").toFile()).start();
                // The replica registers over TLS; ClientHandler.handleRegistration starts the sync towards it.
                long ready = System.currentTimeMillis() + 30000;
                // Changes are made only after the replica has registered, waiting at most 30 s.
                while (!server.registrar.isWritable()) {
                    assertTrue(System.currentTimeMillis() < ready, "La réplica no se ha registrado");
                    Thread.sleep(100);
                }
                st.executeUpdate("CREATE TABLE CLIENTES (CODIGO INTEGER NOT NULL, NOMBRE CHAR(30), PRIMARY KEY (CODIGO))");
                st.executeUpdate("INSERT INTO CLIENTES (CODIGO,NOMBRE) VALUES (3,'ROSA')");
                con.commit();
                // A DDL statement checkpoints and sends the directory's differences to the replica.
                st.executeUpdate("CREATE TABLE OTRA (CODIGO INTEGER NOT NULL, PRIMARY KEY (CODIGO))");
                con.commit();
                // Clients go on in plain text on the port where the replica registered over TLS.
                try (Connection remote = ConnectionFactory.connect("jdbc:bd4://127.0.0.1:" + port + "/PRIMA", "DBA", "SQL");
                        Statement rst = remote.createStatement()) {
                    rst.executeUpdate("INSERT INTO CLIENTES (CODIGO,NOMBRE) VALUES (4,'LUIS')");
                    // Commit only when the remote connection is not in auto-commit mode.
                    if (!remote.getAutoCommit()) remote.commit();
                }
                // With no checkpoint after it, this row travels as WAL records: the replica's WAL.dat
                // ends as the primary's, and opening the copy replays it.
                Path wal = primary.resolve("PRIMA").resolve("WAL.dat"), copy = replica.resolve("PRIMA").resolve("WAL.dat");
                long end = System.currentTimeMillis() + 30000;
                while (!endsWithRecordsOf(wal, copy)) {
                    assertTrue(System.currentTimeMillis() < end, "El WAL no ha llegado a la réplica");
                    Thread.sleep(100);
                }
                assertCopyHoldsBothRows(replica, primary, "COPIAWAL");
            }
            // Closing the database archives its WAL and sends the directory's differences; the replica
            // answers 39 once it has stored everything sent before it (SyncWorker.acknowledge).
            StorageHost host = server.registrar;
            assertTrue(host.isRunning(), "La sincronización con la réplica se ha interrumpido");
            // The preemptive timeout runs the sync in another thread and aborts it after 30 s
            // instead of hanging.
            assertTimeoutPreemptively(Duration.ofSeconds(30), () -> host.syncAndWait("PRIMA"));
            assertCopyHoldsBothRows(replica, primary, "COPIA");
        } finally {
            // The server is shut down before the child is destroyed. The child gets up to 10 s to
            // exit.
            if (server != null) server.shutdown();
            // System.out is restored in case the server or the replica code replaced it.
            System.setOut(out);
            if (child != null) {
                child.destroy();
                child.waitFor(10, TimeUnit.SECONDS);
            }
            // The class-wide program directory is put back for the other tests.
            programDir().set(null, saved);
        }
    }

    private static boolean endsWithRecordsOf(Path wal, Path copy) throws Exception {
        // The copy, minus its first 4 bytes, must equal the tail of the primary's WAL. For
        // example, with a 100-byte primary and a 40-byte copy, primary bytes 64–100 must equal
        // copy bytes 4–40. A copy of 4 bytes or less never matches.
        if (!Files.exists(copy)) return false;
        byte[] mine = Files.readAllBytes(wal), theirs = Files.readAllBytes(copy);
        return theirs.length > 4 && theirs.length <= mine.length
                && Arrays.equals(mine, mine.length - theirs.length + 4, mine.length, theirs, 4, theirs.length);
    }

    /** The replica's copy, opened beside the primary under another name, holds both rows. */
    private static void assertCopyHoldsBothRows(Path replica, Path primary, String name) throws Exception {
        // createDirectory fails if the folder exists, so each copy name is used only once. Only
        // regular files are copied.
        Path copy = Files.createDirectory(primary.resolve(name));
        try (var files = Files.list(replica.resolve("PRIMA"))) {
            for (Path f : (Iterable<Path>) files::iterator) {
                if (Files.isRegularFile(f)) Files.copy(f, copy.resolve(f.getFileName()));
            }
        }
        try (Connection con = ConnectionFactory.connect("jdbc:bd4://" + name, "DBA", "SQL");
             Statement st = con.createStatement();
             ResultSet rs = st.executeQuery("SELECT CODIGO,NOMBRE FROM CLIENTES ORDER BY CODIGO")) {
            // The first row is ROSA, created before the checkpoint. The second is LUIS, carried
            // only by WAL records or the later sync.
            assertTrue(rs.next());
            assertEquals("ROSA", rs.getString(2));
            assertTrue(rs.next());
            assertEquals(4, rs.getInt(1));
            assertEquals("LUIS", rs.getString(2));
        }
    }

    private static int freePort() throws Exception {
        try (ServerSocket free = new ServerSocket(0)) {
            return free.getLocalPort();
        }
    }

    private static void keytool(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/keytool").getPath()));
        command.addAll(List.of(args));
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        // The output is drained so keytool cannot block on a full pipe. Exit code 0 is required.
        p.getInputStream().readAllBytes();
        assertEquals(0, p.waitFor());
    }

    private static void awaitPort(int port) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            try (Socket probe = new Socket("127.0.0.1", port)) {
                return;
            } catch (java.io.IOException e) {
                // Connection attempts repeat every 100 ms for up to 30 s; after that the last
                // failure is thrown.
                if (System.currentTimeMillis() > end) throw e;
                Thread.sleep(100);
            }
        }
    }
}
