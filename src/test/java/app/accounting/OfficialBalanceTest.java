package app.accounting;

import static app.accounting.TestCompany.connect;
import static app.accounting.TestCompany.post;
import static org.junit.jupiter.api.Assertions.assertEquals;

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
 * The official balances (INF_BALANCE, read by OfficialBalanceReport) over the abbreviated balance
 * sheet and profit and loss account that NIC_CREAR_BALANCES defines in BALANCES: each heading adds
 * up its accounts, and the assets equal the equity and liabilities with the year's result.
 */
class OfficialBalanceTest {

    @TempDir
    Path base;

    /** Balance rows with an amount, as "kind code amount;". */
    private static String balance(Connection c, int code) throws SQLException {
        return balance(c, code, 1);
    }

    /** The same, running the statement {@code runs} times and keeping the last run's rows. */
    private static String balance(Connection c, int code, int runs) throws SQLException {
        StringBuilder out = new StringBuilder();
        try (PreparedStatement ps = c.prepareStatement("CALL INF_BALANCE (?,?,?,?,?,?,?,?)")) {
            // The balance is asked for the whole of 2024.
            Object[] params = {code, null, new XDate(2024, 1, 1), new XDate(2024, 12, 31), null, false, false, true};
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            for (int run = 1; run < runs; run++) {
                ps.executeQuery().close();
            }
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                // Heading rows with no amount are left out of the text.
                if (rs.getObject("SALDO") != null) {
                    out.append(rs.getString("TIPO")).append(' ').append(rs.getString("CODIGO")).append(' ')
                        .append(rs.getBigDecimal("SALDO")).append(';');
                }
            }
        }
        return out.toString();
    }

    @Test
    void balanceSheetAndResultsAddUpFromTheAccounts() throws Exception {
        Object previous = TestCompany.useFolder(base);
        try {
            TestCompany.create("Balances SL", "B44556677", new XDate(2024, 1, 1), new XDate(2025, 4, 30));
            try (Connection c = connect("CONT_2024_1")) {
                try (Statement s = c.createStatement()) {
                    s.executeUpdate("CALL NIC_CREAR_CUENTAS_RAIZ");
                    s.executeUpdate("CALL NIC_CREAR_BALANCES");
                }
                c.commit();
                // A sale collected by bank and a purchase paid by bank, both with VAT.
                post(c, 1, new XDate(2024, 3, 15), new Object[] {"5720000000", true, "121.00"},
                    new Object[] {"7000000000", false, "100.00"}, new Object[] {"4770000000", false, "21.00"});
                // Entry 2: supplies 50.00 + VAT receivable 10.50 = 60.50 paid from the bank.
                post(c, 2, new XDate(2024, 6, 10), new Object[] {"6000000000", true, "50.00"},
                    new Object[] {"4720000000", true, "10.50"}, new Object[] {"5720000000", false, "60.50"});

                // Profit and loss (balance 4): sales less supplies give the year's result.
                assertEquals("C 1 100.00;C 4 -50.00;A A 50.00;A C 50.00;A D 50.00;", balance(c, 4));
                // Run again on the same statement, the balance lists the same rows once.
                assertEquals("C 1 100.00;C 4 -50.00;A A 50.00;A C 50.00;A D 50.00;", balance(c, 4, 2));
                // Balance sheet (balance 3): VAT receivable and bank on the assets side; the result
                // and the VAT payable on the other, both totals 71.00.
                assertEquals("A B 71.00;A B.III 10.50;C B.III.3 10.50;C B.VII 60.50;A · 71.00;"
                    + "A A 50.00;A A.1 50.00;C A.1.VII 50.00;A C 21.00;A C.V 21.00;C C.V.2 21.00;A · 71.00;",
                    balance(c, 3));
            }
        } finally {
            TestCompany.restore(previous);
        }
    }
}
