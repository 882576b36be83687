package app.accounting;

import static app.accounting.TestCompany.connect;
import static app.accounting.TestCompany.post;
import static app.accounting.TestCompany.rows;
import static app.accounting.TestCompany.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lib.util.XDate;

/**
 * Entries of several lines posted through FRM_ASIENTOS and FRM_APUNTES show in the account
 * statement (INF_EXTRACTO_CUENTAS, what the Extracto de cuentas report prints), one line per entry
 * and account within the dates asked, and in the account's period sums.
 */
class AccountStatementTest {

    @TempDir
    Path base;

    /**
     * Statement lines of the accounts from..to as "account entry debit credit;", each run on its own
     * connection as each report run is.
     */
    private static String statement(String from, String to, XDate first, XDate last) throws Exception {
        StringBuilder out = new StringBuilder();
        // Each statement gets its own connection, closed when the statement has been read.
        try (Connection c = connect("CONT_2024_1");
            PreparedStatement ps = c.prepareStatement("CALL INF_EXTRACTO_CUENTAS (?,?,?,?,?,?,?,?,?,?,?)")) {
            // Eleven parameters: the first and last dates, seven flags all off, then the first and
            // last account of the range.
            Object[] p = {first, last, false, false, false, false, false, false, false, from, to};
            for (int i = 0; i < p.length; i++) {
                ps.setObject(i + 1, p[i]);
            }
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                // Rows without an entry number are left out, so only the entry lines are compared.
                if (rs.getObject("ASIENTO") != null) {
                    // The account is trimmed so that trailing spaces don't enter the compared
                    // string.
                    out.append(rs.getString("CUENTA").trim()).append(' ').append(rs.getInt("ASIENTO")).append(' ')
                        .append(rs.getBigDecimal("DEBE")).append(' ').append(rs.getBigDecimal("HABER")).append(';');
                }
            }
        }
        return out.toString();
    }

    @Test
    void postedEntriesShowInTheAccountStatement() throws Exception {
        // The previous folder setting is kept and restored in the finally block, even when an
        // assertion fails.
        Object previous = TestCompany.useFolder(base);
        try {
            TestCompany.create("Extracto SL", "B11223344", new XDate(2024, 1, 1), new XDate(2025, 4, 30));
            try (Connection c = connect("CONT_2024_1")) {
                // The root accounts must exist before any line is posted to them.
                run(c, "CALL NIC_CREAR_CUENTAS_RAIZ");
                // A sale collected by bank, and a purchase paid by bank.
                post(c, 1, new XDate(2024, 3, 15), new Object[] {"5720000000", true, "121.00"},
                    new Object[] {"7000000000", false, "100.00"}, new Object[] {"4770000000", false, "21.00"});
                // Each entry balances: 121.00 debit against 100.00 + 21.00, then 50.00 + 10.50
                // against 60.50.
                post(c, 2, new XDate(2024, 6, 10), new Object[] {"6000000000", true, "50.00"},
                    new Object[] {"4720000000", true, "10.50"}, new Object[] {"5720000000", false, "60.50"});

                // The bank account's statement has one line per entry, its amount in the debit or the credit.
                assertEquals("5720000000 1 121.00 null;5720000000 2 null 60.50;",
                    statement("5720000000", "5720000000", new XDate(2024, 1, 1), new XDate(2024, 12, 31)));
                // The balances: the bank's sums of March (period 3) and June (period 6).
                assertEquals("121.00 0.00 0.00 60.50;",
                    rows(c, "SELECT DEBE3,HABER3,DEBE6,HABER6 FROM CUENTAS WHERE CODIGO='5720000000'"));

                // Only the first half of the year: the June entry is left out.
                assertEquals("5720000000 1 121.00 null;", statement("5720000000", "5720000000",
                    new XDate(2024, 1, 1), new XDate(2024, 3, 31)));
                // A range of accounts lists each account's lines in account order.
                assertEquals("4720000000 2 10.50 null;4770000000 1 null 21.00;",
                    statement("4700000000", "4799999999", new XDate(2024, 1, 1), new XDate(2024, 12, 31)));
            }
        } finally {
            TestCompany.restore(previous);
        }
    }
}
