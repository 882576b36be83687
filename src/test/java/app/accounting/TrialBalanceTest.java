package app.accounting;

import static app.accounting.TestCompany.call;
import static app.accounting.TestCompany.connect;
import static app.accounting.TestCompany.map;
import static app.accounting.TestCompany.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import client.jdbc.SQLQuery;
import lib.util.XArray;
import lib.util.XDate;

/**
 * Entries of several lines posted through FRM_ASIENTOS and FRM_APUNTES reach the account sums,
 * and the trial balance (INF_BALANCE_COMPROBACION, the procedure TrialBalanceReader reads) gives
 * each account's debit and credit for the dates asked and for the whole year.
 */
class TrialBalanceTest {

    @TempDir
    Path base;

    /** Trial balance rows as "account debit credit yearDebit yearCredit;". */
    private static String trialBalance(Connection c, int level, XDate from, XDate to) throws SQLException {
        StringBuilder out = new StringBuilder();
        try (PreparedStatement ps = c.prepareStatement("CALL INF_BALANCE_COMPROBACION (?,?,?,?,?)")) {
            ps.setObject(1, null);
            ps.setObject(2, null);
            // The level picks the account length in the rows: 3 gives "572", 1 gives "5".
            ps.setObject(3, level);
            ps.setObject(4, from);
            ps.setObject(5, to);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                out.append(rs.getString("CODIGO").trim()).append(' ').append(rs.getBigDecimal("DEBE")).append(' ')
                    .append(rs.getBigDecimal("HABER")).append(' ').append(rs.getBigDecimal("DEBETOT")).append(' ')
                    .append(rs.getBigDecimal("HABERTOT")).append(';');
            }
        }
        return out.toString();
    }

    @Test
    void postedEntriesAddUpInTheTrialBalance() throws Exception {
        Object previous = TestCompany.useFolder(base);
        try {
            TestCompany.create("Sumas SL", "B87654321", new XDate(2024, 1, 1), new XDate(2025, 4, 30));
            try (Connection c = connect("CONT_2024_1")) {
                try (Statement s = c.createStatement()) {
                    // The root accounts are made and committed before posting, so the group-level
                    // rows below have parents to sum into.
                    s.executeUpdate("CALL NIC_CREAR_CUENTAS_RAIZ");
                }
                c.commit();
                // A sale paid by bank in March, and a purchase paid by bank in June.
                post(c, 1, new XDate(2024, 3, 15), new Object[] {"5720000000", true, "121.00"},
                    new Object[] {"7000000000", false, "100.00"}, new Object[] {"4770000000", false, "21.00"});
                post(c, 2, new XDate(2024, 6, 10), new Object[] {"6000000000", true, "50.00"},
                    new Object[] {"4720000000", true, "10.50"}, new Object[] {"5720000000", false, "60.50"});

                // The whole year: both entries, period and year columns alike.
                assertEquals("472 10.50 0.00 10.50 0.00;477 0.00 21.00 0.00 21.00;572 121.00 60.50 121.00 60.50;"
                    + "600 50.00 0.00 50.00 0.00;700 0.00 100.00 0.00 100.00;",
                    trialBalance(c, 3, null, new XDate(2024, 12, 31)));
                // Only the first quarter: the June entry stays in the year columns alone.
                assertEquals("472 0.00 0.00 10.50 0.00;477 0.00 21.00 0.00 21.00;572 121.00 0.00 121.00 60.50;"
                    + "600 0.00 0.00 50.00 0.00;700 0.00 100.00 0.00 100.00;",
                    trialBalance(c, 3, new XDate(2024, 1, 1), new XDate(2024, 3, 31)));
                // Group level: the sums roll up to the parent accounts.
                assertEquals("4 10.50 21.00 10.50 21.00;5 121.00 60.50 121.00 60.50;6 50.00 0.00 50.00 0.00;"
                    + "7 0.00 100.00 0.00 100.00;", trialBalance(c, 1, null, new XDate(2024, 12, 31)));

                // An entry dated after the year's last period is refused with the program's message.
                SQLException late = assertThrows(SQLException.class, () -> call(c, "CALL FRM_ASIENTOS ('INSERT',?)",
                    map("CODIGO", 3, "FECHA", new XDate(2025, 6, 1), "DIARIO", 1)));
                // The refusal is matched by a fragment of its Spanish message.
                assertTrue(late.getMessage().contains("no es válida"), late.getMessage());
                // Leaves no pending work from the refused call before the queries that follow.
                c.rollback();

                // No entry has an imputation: the imputation sums (INF_IMPUTACIONES, run as
                // ImputationSumsQuery and ImputationSumsPage run it) list them all under "Sin Imputación".
                XArray args = new XArray();
                // Six values passed as one XArray parameter: the level 3 fourth and the last date
                // sixth, the rest null.
                for (Object v : new Object[] {null, null, null, 3, null, new XDate(2024, 12, 31)}) {
                    args.add(v);
                }
                try (SQLQuery sums = new SQLQuery(c, "CALL INF_IMPUTACIONES (?)")) {
                    sums.set(1, args);
                    for (sums.run(); sums.hasNext(); sums.next()) {
                        // The worker's progress messages.
                    }
                    // With an empty list, the same call returns the sums rows checked below.
                    sums.set(1, new XArray());
                    StringBuilder out = new StringBuilder();
                    for (sums.run(); sums.hasNext(); sums.next()) {
                        // A header row has no amounts: its name stands for it.
                        out.append(sums.getBigDecimal(3) == null ? sums.getString(2) : sums.getString(1).trim() + " "
                            + sums.getBigDecimal(3) + " " + sums.getBigDecimal(4)).append(';');
                    }
                    // Zero prints as "0" here but "0.00" in the trial balance, because BigDecimal
                    // keeps each procedure's scale.
                    assertEquals("Sin Imputación;472 10.50 0;477 0 21.00;572 121.00 60.50;600 50.00 0;700 0 100.00;",
                        out.toString());
                }
            }
        } finally {
            // The folder is put back in finally, so later tests see the old one even after a
            // failure.
            TestCompany.restore(previous);
        }
    }
}
