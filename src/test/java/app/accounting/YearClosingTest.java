package app.accounting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import client.jdbc.ConnectionFactory;
import client.jdbc.XDriver;
import lib.util.XDate;
import lib.util.XMap;

/**
 * CERRAR_EJERCICIO (YearClosing, the year-closing menu entry): the income and expense accounts are
 * regularized into the profit and loss account, the balance-sheet accounts are closed, and the
 * next year's database is registered and opened with the mirror entry.
 */
class YearClosingTest {

    @TempDir
    Path base;

    private static Connection connect(String database) throws Exception {
        return ConnectionFactory.connect("jdbc:bd4://" + database, "DBA", "SQL");
    }

    private static void register(String name, Class<?> type) {
        if (XDriver.getProcedure(name) == null) {
            XDriver.addProcedure(name, type);
        }
    }

    /** Runs a CALL and reads its rows to the end (progress messages come as rows). */
    private static void call(Connection c, String sql, Object... params) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
            }
        }
    }

    private static XMap map(Object... pairs) {
        XMap m = new XMap();
        for (int i = 0; i < pairs.length; i += 2) {
            m.put(pairs[i], pairs[i + 1]);
        }
        return m;
    }

    /** Lines as "entry.line concept account D|H amount;" in entry order. */
    private static String lines(Connection c) throws SQLException {
        StringBuilder out = new StringBuilder();
        try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery(
            "SELECT ASIENTO,LINEA,CONCEP,CUENTA,ESDEBE,VALOR FROM APUNTES ORDER BY ASIENTO,LINEA")) {
            while (rs.next()) {
                out.append(rs.getObject(1)).append('.').append(rs.getObject(2)).append(' ').append(rs.getObject(3))
                    .append(' ').append(rs.getString(4).trim()).append(rs.getBoolean(5) ? " D " : " H ")
                    .append(rs.getBigDecimal(6)).append(';');
            }
        }
        return out.toString();
    }

    @Test
    void closingAYearRegularizesClosesAndOpensTheNext() throws Exception {
        Field dir = DataDirectory.class.getDeclaredField("jarDir");
        dir.setAccessible(true);
        Object previous = dir.get(null);
        dir.set(null, base.toString() + File.separator);
        register("CREAR_EMPRESA", CompanyCreator.class);
        register("NIC_CREAR_CUENTAS_RAIZ", AccountChartLoader.class);
        register("FRM_ASIENTOS", JournalEntryEditor.class);
        register("FRM_APUNTES", JournalLineEditor.class);
        register("CERRAR_EJERCICIO", YearClosing.class);
        String closed = "1.1 null 5720000000 D 121.00;1.2 null 7000000000 H 100.00;1.3 null 4770000000 H 21.00;"
            + "2.1 2 7000000000 D 100.00;2.2 2 1290000000 H 100.00;"
            + "3.1 3 1290000000 D 100.00;3.2 3 4770000000 D 21.00;3.3 3 5720000000 H 121.00;";
        String opening = "1.1 1 1290000000 H 100.00;1.2 1 4770000000 H 21.00;1.3 1 5720000000 D 121.00;";
        try {
            DatabaseCreator.createDatabase("CONT", false);
            try (Connection c = connect("CONT")) {
                FiscalYearCreator.runSchemaScript(new FiscalYearCreator(), c, "/apl/cont/prog/cont.txt");
                try (Statement s = c.createStatement()) {
                    s.executeUpdate("INSERT INTO VERSION (CODIGO,NOMBRE) VALUES (1,'8.3.1')");
                    s.executeUpdate("INSERT INTO PAISES (CODIGO,NOMBRE) VALUES ('ES','España')");
                }
                c.commit();
                call(c, "CALL CREAR_EMPRESA (?,?,?,?,?,?,?,?,?,?,?,?)", "Cierre SL", "B11223344", "ES",
                    "Calle 3", null, "28003", "Madrid", "Madrid", null, 10, new XDate(2024, 1, 1),
                    new XDate(2025, 4, 30));
                c.commit();
            }
            try (Connection c = connect("CONT_2024_1")) {
                try (Statement s = c.createStatement()) {
                    s.executeUpdate("CALL NIC_CREAR_CUENTAS_RAIZ");
                }
                c.commit();
                // A sale of 100 plus 21 of VAT, collected by bank.
                XDate date = new XDate(2024, 3, 15);
                call(c, "CALL FRM_ASIENTOS ('INSERT',?)", map("CODIGO", 1, "FECHA", date, "DIARIO", 1));
                Object[][] entry = {{"5720000000", true, "121.00"}, {"7000000000", false, "100.00"},
                    {"4770000000", false, "21.00"}};
                for (int i = 0; i < entry.length; i++) {
                    call(c, "CALL FRM_APUNTES ('INSERT',?)", map("ASIENTO", 1, "LINEA", i + 1, "CUENTA", entry[i][0],
                        "ESDEBE", entry[i][1], "VALOR", new BigDecimal((String) entry[i][2]), "FECHA", date));
                }
                c.commit();

                call(c, "CALL CERRAR_EJERCICIO (?,?)", "1290000000", Boolean.FALSE);
                c.commit();
                // Entry 2 regularizes the sales into 129 (concept 2); entry 3 closes the balance
                // sheet accounts on the last day (concept 3).
                assertEquals(closed, lines(c));

                // The year is closed now: a second closing is refused with the program's message.
                SQLException again = assertThrows(SQLException.class,
                    () -> call(c, "CALL CERRAR_EJERCICIO (?,?)", "1290000000", Boolean.FALSE));
                assertTrue(again.getMessage().contains("El ejercicio 2024 ya está cerrado."), again.getMessage());
                c.rollback();
            }
            try (Connection c = connect("CONT"); Statement s = c.createStatement();
                 ResultSet rs = s.executeQuery("SELECT ANYO FROM BDDATOS ORDER BY EMPRESA")) {
                java.util.TreeSet<String> years = new java.util.TreeSet<>();
                while (rs.next()) {
                    years.add(String.valueOf(rs.getObject(1)));
                }
                assertEquals("[2024, 2025]", years.toString());
            }
            try (Connection c = connect("CONT_2025_1")) {
                // The new year opens with entry 1, the mirror of the closing entry (concept 1).
                assertEquals(opening, lines(c));
                try (Statement s = c.createStatement();
                     ResultSet rs = s.executeQuery("SELECT FECHA0,FECHA12 FROM PARCONT")) {
                    rs.next();
                    assertEquals("01-01-2025 31-12-2025", rs.getObject(1) + " " + rs.getObject(2));
                }
                // A payment booked in the new year before the closing is run again.
                XDate paid = new XDate(2025, 2, 1);
                call(c, "CALL FRM_ASIENTOS ('INSERT',?)", map("CODIGO", 2, "FECHA", paid, "DIARIO", 1));
                call(c, "CALL FRM_APUNTES ('INSERT',?)", map("ASIENTO", 2, "LINEA", 1, "CUENTA", "4770000000",
                    "ESDEBE", true, "VALOR", new BigDecimal("21.00"), "FECHA", paid));
                call(c, "CALL FRM_APUNTES ('INSERT',?)", map("ASIENTO", 2, "LINEA", 2, "CUENTA", "5720000000",
                    "ESDEBE", false, "VALOR", new BigDecimal("21.00"), "FECHA", paid));
                c.commit();
            }
            // Closing again with "reconstruir" rebuilds the entries in both years in place; it used
            // to wait for ever on a table lock left by the accumulating task, hence the timeout.
            assertTimeoutPreemptively(Duration.ofSeconds(60), () -> {
                try (Connection c = connect("CONT_2024_1")) {
                    call(c, "CALL CERRAR_EJERCICIO (?,?)", "1290000000", Boolean.TRUE);
                    c.commit();
                    assertEquals(closed, lines(c));
                }
                try (Connection c = connect("CONT_2025_1")) {
                    assertEquals(opening + "2.1 null 4770000000 D 21.00;2.2 null 5720000000 H 21.00;", lines(c));
                }
            });
        } finally {
            dir.set(null, previous);
        }
    }
}
