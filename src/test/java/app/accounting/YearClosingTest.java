package app.accounting;

import static app.accounting.TestCompany.call;
import static app.accounting.TestCompany.connect;
import static app.accounting.TestCompany.map;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lib.util.XDate;

/**
 * CERRAR_EJERCICIO (YearClosing, the year-closing menu entry): the income and expense accounts are
 * regularized into the profit and loss account, the balance-sheet accounts are closed, and the
 * next year's database is registered and opened with the mirror entry.
 */
class YearClosingTest {

    @TempDir
    Path base;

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
        Object previous = TestCompany.useFolder(base);
        // Entry 2 moves the 100 of sales from 700 into 129. Entry 3 then closes 129, 477 and 572
        // on their balances.
        String closed = "1.1 null 5720000000 D 121.00;1.2 null 7000000000 H 100.00;1.3 null 4770000000 H 21.00;"
            + "2.1 2 7000000000 D 100.00;2.2 2 1290000000 H 100.00;"
            + "3.1 3 1290000000 D 100.00;3.2 3 4770000000 D 21.00;3.3 3 5720000000 H 121.00;";
        // The opening entry mirrors entry 3 with the sides swapped: 572 on D, 129 and 477 on H.
        String opening = "1.1 1 1290000000 H 100.00;1.2 1 4770000000 H 21.00;1.3 1 5720000000 D 121.00;";
        try {
            TestCompany.create("Cierre SL", "B11223344", new XDate(2024, 1, 1), new XDate(2025, 4, 30));
            try (Connection c = connect("CONT_2024_1")) {
                try (Statement s = c.createStatement()) {
                    // The root accounts must exist before any line is booked on the ten-digit
                    // accounts.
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

                // The second argument false is the ordinary closing; TRUE is the rebuild further
                // down.
                call(c, "CALL CERRAR_EJERCICIO (?,?)", "1290000000", Boolean.FALSE);
                c.commit();
                // Entry 2 regularizes the sales into 129 (concept 2); entry 3 closes the balance
                // sheet accounts on the last day (concept 3).
                assertEquals(closed, lines(c));

                // The year is closed now: a second closing is refused with the program's message.
                SQLException again = assertThrows(SQLException.class,
                    () -> call(c, "CALL CERRAR_EJERCICIO (?,?)", "1290000000", Boolean.FALSE));
                assertTrue(again.getMessage().contains("El ejercicio 2024 ya está cerrado."), again.getMessage());
                // The refused closing is rolled back before the connection closes.
                c.rollback();
            }
            try (Connection c = connect("CONT"); Statement s = c.createStatement();
                 ResultSet rs = s.executeQuery("SELECT ANYO FROM BDDATOS ORDER BY EMPRESA")) {
                // A set, so the check depends neither on row order nor on repeated years.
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
                    // The new year's periods run from 1 January to 31 December 2025.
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
                    // The rebuild reproduces the same three entries, not a second copy.
                    assertEquals(closed, lines(c));
                }
                try (Connection c = connect("CONT_2025_1")) {
                    // The mirror entry stays entry 1, and the payment booked in 2025 keeps its
                    // number and lines.
                    assertEquals(opening + "2.1 null 4770000000 D 21.00;2.2 null 5720000000 H 21.00;", lines(c));
                }
            });
        } finally {
            TestCompany.restore(previous);
        }
    }
}
