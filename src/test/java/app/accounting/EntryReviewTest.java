package app.accounting;

import static app.accounting.TestCompany.call;
import static app.accounting.TestCompany.connect;
import static app.accounting.TestCompany.map;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lib.util.XDate;

/**
 * APUNTES_REPASAR (LineReviewer, behind the entry review window EntryReviewFrame): the review mark
 * of one line or of every line of an account is switched, the account's reviewed sums follow it,
 * and a line changed since it was read is refused.
 */
class EntryReviewTest {

    @TempDir
    Path base;

    /**
     * Columns are joined by a space and each row ends in ';', for example "1 1 true;".
     */
    private static String query(Connection c, String sql) throws SQLException {
        StringBuilder out = new StringBuilder();
        try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
            while (rs.next()) {
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    out.append(i > 1 ? " " : "").append(rs.getObject(i));
                }
                out.append(';');
            }
        }
        return out.toString();
    }

    @Test
    void reviewMarksMoveTheReviewedSums() throws Exception {
        Object previous = TestCompany.useFolder(base);
        try {
            TestCompany.create("Repaso SL", "B55667788", new XDate(2024, 1, 1), new XDate(2025, 4, 30));
            try (Connection c = connect("CONT_2024_1")) {
                try (Statement s = c.createStatement()) {
                    s.executeUpdate("CALL NIC_CREAR_CUENTAS_RAIZ");
                }
                c.commit();
                // Two collections of the same sale account, in two entries.
                for (int entry = 1; entry <= 2; entry++) {
                    // Entry 1 is on 10-2-2024 for 30.00, and entry 2 on 10-4-2024 for 70.00.
                    XDate date = new XDate(2024, 2 * entry, 10);
                    BigDecimal amount = new BigDecimal(entry == 1 ? "30.00" : "70.00");
                    call(c, "CALL FRM_ASIENTOS ('INSERT',?)", map("CODIGO", entry, "FECHA", date, "DIARIO", 1));
                    call(c, "CALL FRM_APUNTES ('INSERT',?)", map("ASIENTO", entry, "LINEA", 1, "CUENTA", "5720000000",
                        "ESDEBE", true, "VALOR", amount, "FECHA", date));
                    call(c, "CALL FRM_APUNTES ('INSERT',?)", map("ASIENTO", entry, "LINEA", 2, "CUENTA", "7000000000",
                        "ESDEBE", false, "VALOR", amount, "FECHA", date));
                }
                c.commit();

                // One line: the mark goes on and the bank's reviewed balance (RDEBE-RHABER) comes back.
                assertEquals("30.00\n",
                    call(c, "CALL APUNTES_REPASAR (?,?,?,?,?,?)", 1, 1, "5720000000", true, new BigDecimal("30.00"), false));
                // A line whose mark is no longer the one the caller saw is refused.
                SQLException stale = assertThrows(SQLException.class, () -> call(c,
                    "CALL APUNTES_REPASAR (?,?,?,?,?,?)", 1, 1, "5720000000", true, new BigDecimal("30.00"), false));
                assertTrue(stale.getMessage().contains("El apunte seleccionado ha sido modificado por otro usuario."),
                    stale.getMessage());
                // Every unreviewed line of the sales account at once.
                assertEquals("-100.00\n", call(c, "CALL APUNTES_REPASAR (?,?)", "7000000000", false));
                c.commit();
                // Only the bank line of entry 2 (2 1) stays unmarked: neither call touched it.
                assertEquals("1 1 true;1 2 true;2 1 false;2 2 true;",
                    query(c, "SELECT ASIENTO,LINEA,REPASO FROM APUNTES ORDER BY ASIENTO,LINEA"));
                // The bank's reviewed debit is the 30.00 of entry 1 only. The sales account's
                // reviewed credit is 30.00 + 70.00 = 100.00.
                assertEquals("30.00 0.00;0.00 100.00;", query(c,
                    "SELECT RDEBE,RHABER FROM CUENTAS WHERE CODIGO='5720000000' OR CODIGO='7000000000' ORDER BY CODIGO"));
            }
        } finally {
            // The folder is restored in finally, so a failure does not leave the next test on this
            // folder.
            TestCompany.restore(previous);
        }
    }
}
