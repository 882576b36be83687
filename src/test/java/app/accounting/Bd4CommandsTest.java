package app.accounting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import client.jdbc.ConnectionFactory;
import client.jdbc.XDriver;

/**
 * The "Cont bd4 ..." and "Cont recover" jobs. Each runs in a child JVM, as from the command line:
 * the tools end with System.exit, and a process keeps every database it opened.
 */
class Bd4CommandsTest {

    @TempDir
    Path base;

    /** Child process: the program folder comes in bd4.base; "sql DB ..." runs statements, "crash DB" dies after a commit. */
    public static void main(String[] args) throws Exception {
        // The child runs without the test's setup, so it points the program folder at the test's
        // temporary folder itself, before any database is opened.
        Field jarDir = DataDirectory.class.getDeclaredField("jarDir");
        jarDir.setAccessible(true);
        jarDir.set(null, System.getProperty("bd4.base") + File.separator);
        // Registration is held by a static registry, so each child process must repeat it. The
        // fdebug and recover CONT jobs call these procedures.
        XDriver.addProcedure("FILES_DEBUG", FileDebugger.class);
        XDriver.addProcedure("RECOVER_CONT", LedgerChecker.class);
        if (args[0].equals("recover")) {
            RecoveryRunner.main(Arrays.copyOfRange(args, 1, args.length));
        } else if (args[0].equals("sql") || args[0].equals("crash")) {
            Connection con = ConnectionFactory.connect("jdbc:bd4://" + args[1], "DBA", "SQL");
            con.setAutoCommit(false);
            Statement st = con.createStatement();
            for (int i = 2; i < args.length; i++) {
                // Anything not starting with SELECT goes through executeUpdate, including a bare
                // "COMMIT" such as the one the crash test passes.
                if (!args[i].startsWith("SELECT")) {
                    st.executeUpdate(args[i]);
                    continue;
                }
                ResultSet rs = st.executeQuery(args[i]);
                while (rs.next()) {
                    // Only the first two columns are printed, so every SELECT passed here must
                    // name at least two. The rows go out with no newline.
                    System.out.print(rs.getObject(1) + "," + rs.getObject(2) + ";");
                }
            }
            // halt skips the commit below and any shutdown hook. Only what an earlier "COMMIT"
            // statement committed stays in the log.
            if (args[0].equals("crash")) {
                // The last statement is left uncommitted; the process dies before any checkpoint.
                Runtime.getRuntime().halt(0);
            }
            con.commit();
            con.close();
        } else {
            CommandLine.runCommand(args);
        }
    }

    /**
     * Output comes back in UTF-8 so the accented Spanish messages compare as written. The exit
     * code is not checked.
     */
    private String run(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dbd4.base=" + base, "-Dfile.encoding=UTF-8", "-Dsun.stdout.encoding=UTF-8", "-Dsun.stderr.encoding=UTF-8", "-cp", System.getProperty("java.class.path"), Bd4CommandsTest.class.getName()));
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // The output is read to the end before waitFor, so a child that fills the pipe cannot
        // block while the parent waits.
        String out = new String(p.getInputStream().readAllBytes(), "UTF-8");
        p.waitFor();
        return out;
    }

    private String select(String db, String sql) throws Exception {
        String out = run("sql", db, sql);
        // The rows are printed last and without a newline, so what follows the last '\n' is just
        // the rows. For "Rehaciendo transacciones\n1,UNO;" this gives "1,UNO;". With no newline,
        // lastIndexOf gives -1 and the whole output is kept.
        return out.substring(out.lastIndexOf('\n') + 1);
    }

    @Test
    void newMakesTheDatabaseInTheProgramFolder() throws Exception {
        // The name is given in lower case but the folder and the database come out as NUEVA.
        run("new", "nueva");
        assertTrue(Files.isRegularFile(base.resolve("NUEVA/PAGES.dat")));
        assertTrue(Files.isRegularFile(base.resolve("NUEVA/BD4.version")));
        assertEquals("DBA,null;", select("NUEVA", "SELECT LOGIN,NAME FROM SYS.USERS ORDER BY LOGIN"));
    }

    @Test
    void committedRowsComeBackAfterTheProcessDiesBeforeACheckpoint() throws Exception {
        run("new", "CAIDA");
        run("sql", "CAIDA", "CREATE TABLE T (A INTEGER NOT NULL, B CHAR(10), PRIMARY KEY (A))");
        // Rows 1 and 2 are committed by the "COMMIT" argument. Row 3 is still open when the
        // process halts.
        run("crash", "CAIDA", "INSERT INTO T (A,B) VALUES (1,'UNO')", "INSERT INTO T (A,B) VALUES (2,'DOS')", "COMMIT",
                "INSERT INTO T (A,B) VALUES (3,'TRES')");
        // A non-empty WAL shows the committed rows exist only in the log at this point.
        assertTrue(base.resolve("CAIDA/WAL.dat").toFile().length() > 0);
        // Opening the database replays the log. Only rows 1 and 2 come back, so the uncommitted
        // row 3 is not redone.
        String out = run("sql", "CAIDA", "SELECT A,B FROM T ORDER BY A");
        assertTrue(out.contains("Rehaciendo transacciones"), out);
        assertTrue(out.endsWith("1,UNO;2,DOS;"), out);
    }

    @Test
    void backupThenRestoreGivesBackTheTablesAndRows() throws Exception {
        run("new", "ORIG");
        run("sql", "ORIG", "CREATE TABLE T (A INTEGER NOT NULL, B CHAR(1), PRIMARY KEY (A), INDEX (B))",
                "INSERT INTO T (A,B) VALUES (1,'X')", "INSERT INTO T (A,B) VALUES (2,'Y')",
                "CREATE USER PEPE,NULL SET NAME='Pepe'", "GRANT SELECT ON T TO PEPE");
        File copies = Files.createDirectory(base.resolve("copias")).toFile();
        File file = new File(copies, "ORIG.bd4");
        run("backup", "ORIG", file.getPath());
        // These changes come after the backup, so the rows seen after the restore prove it
        // replaced them.
        run("sql", "ORIG", "DELETE FROM T WHERE A=1", "INSERT INTO T (A,B) VALUES (9,'Z')");
        assertEquals("2,Y;9,Z;", select("ORIG", "SELECT A,B FROM T ORDER BY A"));

        String restored = run("restore", "ORIG", file.getPath());
        assertTrue(restored.contains("Restauración completada."), restored);
        assertEquals("1,X;2,Y;", select("ORIG", "SELECT A,B FROM T ORDER BY A"));
        // The user and grant made before the backup come back as well as the rows.
        assertEquals("PEPE,S;", select("ORIG", "SELECT LOGIN,TYPE FROM SYS.TABGRANTS ORDER BY LOGIN,TYPE"));

        // "restore all FOLDER" restores every NAME.bd4 of the folder into database NAME.
        assertTrue(file.renameTo(new File(copies, "OTRA.bd4")));
        // The rename makes the same copy restore into a new database, OTRA.
        run("restore", "all", copies.getPath());
        assertEquals("X,1;Y,2;", select("OTRA", "SELECT B,A FROM T ORDER BY B"));
    }

    @Test
    void fdebugListsAndWithTrueDeletesTheUnreferencedDocuments() throws Exception {
        run("new", "DOC");
        run("sql", "DOC", "CREATE TABLE FILES (CODE INTEGER NOT NULL, NAME CHAR(100), PRIMARY KEY (CODE))",
                "CREATE TABLE DOCS (CODIGO INTEGER NOT NULL, FICHERO INTEGER, PRIMARY KEY (CODIGO), FOREIGN KEY (FICHERO) REFERENCES FILES)",
                "INSERT INTO FILES (CODE,NAME) VALUES (2,'F2.TXT')", "INSERT INTO FILES (CODE,NAME) VALUES (3,'F3.TXT')",
                "INSERT INTO FILES (CODE,NAME) VALUES (4,'F4.TXT')", "INSERT INTO DOCS (CODIGO,FICHERO) VALUES (1,4)");
        // Row 2 has its file but no reference, row 3 has neither, row 4 is referenced, file 5 has no row.
        Path dir = Files.createDirectories(base.resolve("files/DOC/0/0"));
        for (String f : new String[] {"2_F2.TXT", "4_F4.TXT", "5_F5.TXT"}) {
            // Documents sit under files/DB/0/0 as CODE_NAME.
            Files.writeString(dir.resolve(f), f);
        }
        String listed = run("fdebug", "DOC");
        assertTrue(listed.contains("2 : DOC/0/0/2_F2.TXT") && listed.contains("5 : DOC/0/0/5_F5.TXT"), listed);
        assertFalse(listed.contains("4_F4.TXT"), listed);
        // Without TRUE the two deletable FILES rows (2 and 3) are only counted. The row count and
        // the file count below show nothing was touched.
        assertTrue(listed.contains("Borrados de la tabla FILES: 2"), listed);
        assertEquals(3, dir.toFile().list().length);
        assertEquals("2,F2.TXT;3,F3.TXT;4,F4.TXT;", select("DOC", "SELECT CODE,NAME FROM FILES ORDER BY CODE"));

        // With TRUE, the file of row 2 and the file with no row (5) are removed. Only the
        // referenced 4_F4.TXT is left.
        run("fdebug", "DOC", "TRUE");
        assertEquals(List.of("4_F4.TXT"), Arrays.asList(dir.toFile().list()));
        // A deleted code is kept negated, so it is not handed out again.
        assertEquals("-3,null;-2,null;4,F4.TXT;", select("DOC", "SELECT CODE,NAME FROM FILES ORDER BY CODE"));
    }

    @Test
    void recoverContChecksAndRepairsTheCustomersPendingTotals() throws Exception {
        run("new", "EMPRESA");
        run("sql", "EMPRESA", "CREATE TABLE CLIENTES (CODIGO INTEGER NOT NULL, PAGOSPDT DECIMAL(2), PRIMARY KEY (CODIGO))",
                "CREATE TABLE COBROS (CODIGO INTEGER NOT NULL, CLIENTE INTEGER, SITUACION CHAR(1), IMPORTE DECIMAL(2),"
                        + " PRIMARY KEY (CODIGO), INDEX (CLIENTE))",
                "INSERT INTO CLIENTES (CODIGO,PAGOSPDT) VALUES (1,0)", "INSERT INTO CLIENTES (CODIGO,PAGOSPDT) VALUES (2,5)",
                "INSERT INTO COBROS (CODIGO,CLIENTE,SITUACION,IMPORTE) VALUES (1,1,'0',10)",
                "INSERT INTO COBROS (CODIGO,CLIENTE,SITUACION,IMPORTE) VALUES (2,1,'1',5)",
                "INSERT INTO COBROS (CODIGO,CLIENTE,SITUACION,IMPORTE) VALUES (3,1,'2',7)",
                "INSERT INTO COBROS (CODIGO,CLIENTE,SITUACION,IMPORTE) VALUES (4,2,'0',5)");
        // For customer 1, SITUACION '0' and '1' count as pending: 10 + 5 = 15, and '2' (7) does
        // not. The stored 0 is off, so it is reported. Customer 2 stores 5 and owes 5, so it is
        // not.
        String checked = run("recover", "CONT", "EMPRESA", "SELECT", "CLIENTES");
        assertTrue(checked.contains("CLIENTES 1") && !checked.contains("CLIENTES 2"), checked);
        // SELECT mode only reports; the totals stay as they were.
        assertEquals("1,0.00;2,5.00;", select("EMPRESA", "SELECT CODIGO,PAGOSPDT FROM CLIENTES ORDER BY CODIGO"));
        run("recover", "CONT", "EMPRESA", "UPDATE", "CLIENTES");
        assertEquals("1,15.00;2,5.00;", select("EMPRESA", "SELECT CODIGO,PAGOSPDT FROM CLIENTES ORDER BY CODIGO"));
        assertTrue(run("recover", "CONT", "EMPRESA", "SELECT", "OTRO").contains("Subproceso erróneo: OTRO"));
    }

    @Test
    void recoverOfALocalDatabaseTakesTheGivenLoginAndPassword() throws Exception {
        run("new", "LOCAL");
        run("sql", "LOCAL", "CREATE TABLE CLIENTES (CODIGO INTEGER NOT NULL, PAGOSPDT DECIMAL(2), PRIMARY KEY (CODIGO))",
                "CREATE TABLE COBROS (CODIGO INTEGER NOT NULL, CLIENTE INTEGER, SITUACION CHAR(1), IMPORTE DECIMAL(2),"
                        + " PRIMARY KEY (CODIGO), INDEX (CLIENTE))",
                "INSERT INTO CLIENTES (CODIGO,PAGOSPDT) VALUES (1,0)",
                "INSERT INTO COBROS (CODIGO,CLIENTE,SITUACION,IMPORTE) VALUES (1,1,'0',10)");
        // For a local database the login and password come between the database name and the mode.
        String checked = run("recover", "CONT", "LOCAL", "DBA", "SQL", "SELECT", "CLIENTES");
        assertTrue(checked.contains("CLIENTES 1"), checked);
    }
}
