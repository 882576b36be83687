package app.accounting;

import static app.accounting.TestCompany.call;
import static app.accounting.TestCompany.connect;
import static app.accounting.TestCompany.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lib.util.XDate;

/**
 * A fixed-asset card entered as the card window enters it (CUENTASMOV_IMPORTAR for its accounts,
 * then AMORTIZ_INSERT) is amortized by the run (AMORTIZ_REALIZAR), which writes the amortization
 * line, the accumulated amount and the journal entry; the listing (INF_AMORTIZ) shows the card in
 * the situations its dialog offers, and the undo (AMORTIZ_DESHACER) takes the run back.
 */
class AmortizationRunTest {

    @TempDir
    Path base;

    /** INF_AMORTIZ rows as "type code name accumulated;" for a situation condition. */
    private static String listing(Connection c, String situation) throws SQLException {
        StringBuilder out = new StringBuilder();
        try (PreparedStatement ps = c.prepareStatement("CALL INF_AMORTIZ (?,?,?,?,?)")) {
            // The first four parameters stay null; only the situation condition is set.
            ps.setObject(1, null);
            ps.setObject(2, null);
            ps.setObject(3, null);
            ps.setObject(4, null);
            // The situation is passed as condition text, such as "FECHABAJ<>NULL".
            ps.setObject(5, situation);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                out.append(rs.getInt("TIPO")).append(' ').append(rs.getInt("CODIGO")).append(' ')
                    .append(rs.getString("NOMBRE").trim()).append(' ').append(rs.getBigDecimal("ACUMULADA")).append(';');
            }
        }
        return out.toString();
    }

    /** AMORTIZ_INSERT as AmortizationCard.insert sends it: a new card of type 4 bought on {@code date}. */
    private static void insertCard(Connection c, XDate date, String cost, String rate) throws SQLException {
        // Type 4, code 1; the date goes in places 5 and 11, the cost in 13 and the yearly rate in
        // 15.
        call(c, "CALL AMORTIZ_INSERT (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", 4, 1, "Torno", true, date,
            "2130000000", "2813000000", "6810000000", BigDecimal.ZERO, null, date, 1, new BigDecimal(cost),
            BigDecimal.ZERO, new BigDecimal(rate), BigDecimal.ZERO, null, true);
    }

    @Test
    void theRunAmortizesTheCardAndPostsItsEntry() throws Exception {
        Object previous = TestCompany.useFolder(base);
        try {
            TestCompany.create("Activos SL", "B55667788", new XDate(2024, 1, 1), new XDate(2025, 4, 30));
            try (Connection c = connect("CONT_2024_1")) {
                try (Statement s = c.createStatement()) {
                    s.executeUpdate("CALL NIC_CREAR_CUENTAS_RAIZ");
                }
                // The root accounts are committed before the card accounts are imported into them.
                c.commit();
                call(c, "CALL CUENTASMOV_IMPORTAR (?,?)", "2130000000", "Maquinaria");
                call(c, "CALL CUENTASMOV_IMPORTAR (?,?)", "2813000000", "Maquinaria");
                call(c, "CALL CUENTASMOV_IMPORTAR (?,?)", "6810000000", "Maquinaria");
                c.commit();

                // A card whose cost is not above its residual value is refused with the program's message.
                SQLException noCost = assertThrows(SQLException.class,
                    () -> insertCard(c, new XDate(2024, 1, 1), "0", "10"));
                assertTrue(noCost.getMessage().contains("El coste inicial debe ser mayor que 0"), noCost.getMessage());
                // The rollback clears the refused insert before the valid card is entered.
                c.rollback();

                // A machine of 10000 put to use on 1 January, 10% a year.
                insertCard(c, new XDate(2024, 1, 1), "10000", "10");
                c.commit();
                call(c, "CALL AMORTIZ_REALIZAR (?)", true);
                c.commit();

                String line = rows(c, "SELECT FECHA,IMPORTE,ASIENTO FROM AMORLIN");
                // 10000 at 10% a year is 1000.00, dated at year end; the entry number is not
                // fixed, so only the start of the line is checked.
                assertTrue(line.startsWith("31-12-2024 1000.00 "), line);
                assertEquals("1000.00;", rows(c, "SELECT ACUMULADA FROM AMORTIZ"));
                // The entry charges the amortization account and credits the accumulated one.
                assertEquals("6810000000 true 1000.00;2813000000 false 1000.00;",
                    rows(c, "SELECT CUENTA,ESDEBE,VALOR FROM APUNTES ORDER BY ASIENTO"));

                // The amortization listing (INF_AMORTIZ) with the situations its dialog offers.
                assertEquals("4 1 Torno 1000.00;", listing(c, null));
                // No card is written off, so this situation lists nothing.
                assertEquals("", listing(c, "FECHABAJ<>NULL"));
                assertEquals("4 1 Torno 1000.00;", listing(c, "CODIGO<>NULL"));

                // Renumbering the entries by date, as the year closing does, carries the line's entry along.
                TestCompany.post(c, 2, new XDate(2024, 3, 1), new Object[] {"2130000000", true, "5.00"},
                    new Object[] {"2813000000", false, "5.00"});
                // The March entry sorts before the 31 December run entry, which therefore becomes
                // entry 2.
                call(c, "CALL ASIENTOS_RENUMERAR");
                c.commit();
                assertEquals("2;", rows(c, "SELECT ASIENTO FROM AMORLIN"));

                // Undoing the run takes the line, the accumulated amount and the entry away.
                call(c, "CALL AMORTIZ_DESHACER");
                c.commit();
                assertEquals("", rows(c, "SELECT FECHA FROM AMORLIN"));
                assertEquals("0.00;", rows(c, "SELECT ACUMULADA FROM AMORTIZ"));
                // Only the lines of the hand-posted March entry remain.
                assertEquals("2130000000;2813000000;", rows(c, "SELECT CUENTA FROM APUNTES"));

                // A press put to use two years before and declared fully amortized by then is
                // finished on the date of its last past line.
                call(c, "CALL AMORTIZ_INSERT (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", 4, 2, "Prensa", true,
                    new XDate(2022, 1, 1), "2130000000", "2813000000", "6810000000", new BigDecimal("10000"), null,
                    new XDate(2022, 1, 1), 1, new BigDecimal("10000"), BigDecimal.ZERO, new BigDecimal("10"),
                    BigDecimal.ZERO, null, true);
                // Its 10000 is declared already accumulated, so it is finished at 31-12-2023, the
                // last year end before this year.
                assertEquals("31-12-2023 10000.00;", rows(c, "SELECT FECHAFIN,ACUMULADA FROM AMORTIZ WHERE TIPO=4 AND CODIGO=2"));
            }
        } finally {
            TestCompany.restore(previous);
        }
    }
}
