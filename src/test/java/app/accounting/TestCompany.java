package app.accounting;

import java.awt.EventQueue;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import client.jdbc.ConnectionFactory;
import client.jdbc.XDriver;
import lib.util.XDate;
import lib.util.XMap;

/**
 * What the database tests share: the program's folder in a temporary directory, CONT built as the
 * first start builds it, a company and its first year made by CREAR_EMPRESA with the program's own
 * procedures, and short ways to run SQL through the bd4 driver.
 */
final class TestCompany {

    private TestCompany() {
    }

    /** Points the program's folder at {@code base}; returns the folder it had, for {@link #restore}. */
    static Object useFolder(Path base) throws ReflectiveOperationException {
        // jarDir is a static field, so every test in the same JVM sees the change until restore
        // runs. The new value always ends in the separator. The old value is returned as it was,
        // even if null.
        Field dir = DataDirectory.class.getDeclaredField("jarDir");
        dir.setAccessible(true);
        Object previous = dir.get(null);
        dir.set(null, base.toString() + File.separator);
        return previous;
    }

    static void restore(Object previous) throws ReflectiveOperationException {
        Field dir = DataDirectory.class.getDeclaredField("jarDir");
        dir.setAccessible(true);
        dir.set(null, previous);
    }

    static Connection connect(String database) throws SQLException {
        return ConnectionFactory.connect("jdbc:bd4://" + database, "DBA", "SQL");
    }

    /**
     * Registers the program's procedures as its start does, and makes CONT with its tables, its version and Spain, and
     * company 1 with its first year, from {@code start} to the last date for entries {@code end}.
     */
    static void create(String name, String taxId, XDate start, XDate end) throws Exception {
        // The driver keeps procedures statically across tests, so only the first create in a run
        // registers them. QUERY stands for the procedures and CREAR_EMPRESA for the actions.
        if (XDriver.getProcedure("QUERY") == null) {
            ProcedureRegistry.registerProcedures();
        }
        if (XDriver.getProcedure("CREAR_EMPRESA") == null) {
            ActionRegistry.registerActions();
        }
        // CONT's tables come from the schema script, and the two rows below need them.
        DatabaseCreator.createDatabase("CONT", false);
        try (Connection c = connect("CONT")) {
            FiscalYearCreator.runSchemaScript(new FiscalYearCreator(), c, "/apl/cont/prog/cont.txt");
            // PAISES must hold 'ES' before CREAR_EMPRESA is given "ES" as the country.
            run(c, "INSERT INTO VERSION (CODIGO,NOMBRE) VALUES (1,'8.3.1')");
            run(c, "INSERT INTO PAISES (CODIGO,NOMBRE) VALUES ('ES','España')");
            // Twelve values bind to the twelve placeholders in order; null leaves a field empty.
            run(c, "CALL CREAR_EMPRESA (?,?,?,?,?,?,?,?,?,?,?,?)", name, taxId, "ES", "Calle 1", null, "28001",
                "Madrid", "Madrid", null, 10, start, end);
        }
    }

    /**
     * Runs a statement or a CALL and returns its rows' first column, one per line; the rows are read
     * to the end, since a procedure that reports its progress runs while they are read.
     */
    static String call(Connection c, String sql, Object... params) throws SQLException {
        StringBuilder out = new StringBuilder();
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            // execute is false for an update count, so an INSERT returns an empty string.
            if (ps.execute()) {
                ResultSet rs = ps.getResultSet();
                while (rs.next()) {
                    // A null first column is written as "null".
                    out.append(rs.getObject(1)).append('\n');
                }
            }
        }
        return out.toString();
    }

    /** {@link #call} and commit. */
    static String run(Connection c, String sql, Object... params) throws SQLException {
        String out = call(c, sql, params);
        c.commit();
        return out;
    }

    /**
     * Runs {@code r} on the event thread, then lets the work the forms queue for later run too: each
     * wait is queued as the forms queue theirs (invokeLater from app.), so the loop of a guarded
     * action holds it, as it holds theirs, until the action has ended and what it held has run.
     */
    static void onEventThread(Runnable r) throws Exception {
        EventQueue.invokeAndWait(r);
        // Each round's latch runs only after everything queued before it. Work queued while a
        // round runs lands behind that latch, so four rounds let four levels of queued-from-queued
        // work finish.
        for (int i = 0; i < 4; i++) {
            java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
            EventQueue.invokeLater(done::countDown);
            done.await();
        }
    }

    /**
     * Ticks {@code rows} of {@code grid}, then runs {@code accept} on the event thread; not waited
     * for, since the accept opens a modal dialog.
     */
    static void tickAndAccept(DataGrid grid, Runnable accept, int... rows) throws ReflectiveOperationException {
        Method toggle = DataGrid.class.getDeclaredMethod("toggleChecked", int.class);
        toggle.setAccessible(true);
        // Not invokeAndWait: the accept opens a modal dialog and would block until it closes.
        EventQueue.invokeLater(() -> {
            try {
                for (int row : rows) {
                    toggle.invoke(grid, row);
                }
            } catch (ReflectiveOperationException e) {
                // A Runnable cannot throw checked exceptions, so the reflective failure is
                // wrapped.
                throw new IllegalStateException(e);
            }
            accept.run();
        });
    }

    /** The accounting window on {@code database}, its errors kept in {@code errors}. */
    static ApplicationWindow window(String database, java.util.List<String> errors) {
        ApplicationWindow window = new ApplicationWindow("Contabilidad") {
            @Override
            public void logError(Throwable e) {
                errors.add(e.getMessage());
            }

            @Override
            protected QueryDialog createSearch(String tableName) {
                return new QueryDialog(this, tableName, tableName, 10, 40);
            }
        };
        try {
            window.setDatabaseName(null);
            window.setConnection(window.connect(database, "DBA", "SQL"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return window;
    }

    /** Closes a test's window and its connection, if it was made. */
    static void dispose(ApplicationWindow window) throws Exception {
        if (window != null) {
            EventQueue.invokeAndWait(() -> {
                try {
                    // A failure to close is ignored so the window is still disposed.
                    window.closeConnection();
                } catch (Exception ignore) {
                }
                window.dispose();
            });
        }
    }

    static XMap map(Object... pairs) {
        XMap m = new XMap();
        // Keys and values alternate. An odd count throws ArrayIndexOutOfBoundsException on the
        // last key.
        for (int i = 0; i < pairs.length; i += 2) {
            m.put(pairs[i], pairs[i + 1]);
        }
        return m;
    }

    /** Rows as "a b c;" in the order the query gives, texts trimmed. */
    static String rows(Connection c, String sql) throws SQLException {
        StringBuilder out = new StringBuilder();
        try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
            while (rs.next()) {
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    Object v = rs.getObject(i);
                    // Only Strings are trimmed; other values print by toString, and null prints as
                    // "null".
                    out.append(i > 1 ? " " : "").append(v instanceof String ? ((String) v).trim() : v);
                }
                out.append(';');
            }
        }
        return out.toString();
    }

    /**
     * Posts entry {@code code} of journal 1 on {@code date} through FRM_ASIENTOS and FRM_APUNTES, as
     * the Asientos form saves it; each line is {account, debit?, amount}.
     */
    static void post(Connection c, int code, XDate date, Object[]... lines) throws SQLException {
        // The entry goes in before its lines. Nothing is committed until all lines are in, and a
        // failed line is not rolled back here.
        call(c, "CALL FRM_ASIENTOS ('INSERT',?)", map("CODIGO", code, "FECHA", date, "DIARIO", 1));
        int line = 1;
        for (Object[] l : lines) {
            // Lines are numbered from 1 in the order given. l[2] must be a String, and its scale
            // is kept: "121.00" stays 121.00.
            call(c, "CALL FRM_APUNTES ('INSERT',?)", map("ASIENTO", code, "LINEA", line++, "CUENTA", l[0],
                "ESDEBE", l[1], "VALOR", new BigDecimal((String) l[2]), "FECHA", date));
        }
        c.commit();
    }
}
