package app.accounting;

import static app.accounting.TestCompany.call;
import static app.accounting.TestCompany.connect;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lib.util.XArray;
import lib.util.XDate;
import lib.util.XMap;

/**
 * The journal window's lines (LedgerEntryForm) are saved through FRM_APUNTES (JournalLineEditor)
 * with no line number, which the database gives; the automatic counter-entry takes the next one.
 * The lines show in the ledger with the account balance the window joins (SUMAS_CUENTA), and in
 * the sums of the accounts above them.
 */
class JournalPostingTest {

    private static final XDate DATE = new XDate(2024, 3, 15);

    @TempDir
    Path base;

    /**
     * This is static because openYear is static and also serves MovementLevelChangeTest. That
     * test's AfterEach puts the folder back through restore().
     */
    private static Object previousDir;

    @AfterEach
    void restoreDataDirectory() throws Exception {
        restore();
    }

    static void restore() throws Exception {
        TestCompany.restore(previousDir);
    }

    /**
     * Each row becomes its columns joined by spaces and ended by ';'. A null column prints as
     * "null".
     */
    static String query(Connection c, String sql) throws SQLException {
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

    private static XArray list(Object... values) {
        XArray a = new XArray();
        for (Object v : values) {
            a.add(v);
        }
        return a;
    }

    /** A new line as the form sends it: the key schema, auto key, no order and no line number. */
    private static void postLine(Connection c, XDate date, String account, boolean debit, String amount,
            String counterpart, boolean counterEntry) throws SQLException {
        // The fields follow the column list below: entry 1, no line number, then the account,
        // date, side, amount and counterpart.
        XArray row = list(1, null, account, date, debit, new BigDecimal(amount), counterpart);
        // The last element is TRUE or null, never FALSE. Only the first line asks for the
        // counter-entry.
        call(c, "CALL FRM_APUNTES (?,?)", "INSERT", list("APUNTES", "ASIENTO,LINEA,CUENTA,FECHA,ESDEBE,VALOR,CONTRAP",
            "ASIENTO,LINEA", true, null, row, null, false, counterEntry ? Boolean.TRUE : null));
    }

    /** A company with its first year 2024 and the chart of accounts; returns the year's connection. */
    static Connection openYear(Path base) throws Exception {
        previousDir = TestCompany.useFolder(base);
        TestCompany.create("Diario SL", "B11223344", new XDate(2024, 1, 1), new XDate(2025, 4, 30));
        Connection c = connect("CONT_2024_1");
        try (Statement s = c.createStatement()) {
            s.executeUpdate("CALL NIC_CREAR_CUENTAS_RAIZ");
        }
        // The chart of accounts is committed before any entry uses its accounts.
        c.commit();
        XMap header = new XMap();
        header.put("CODIGO", 1);
        header.put("FECHA", DATE);
        header.put("DIARIO", 1);
        call(c, "CALL FRM_ASIENTOS ('INSERT',?)", header);
        // A sale paid by bank, with its counter-entry made by the program, then a sale on credit.
        postLine(c, DATE, "5720000000", true, "120.00", "7000000000", true);
        postLine(c, DATE, "4300000000", true, "30.00", null, false);
        postLine(c, DATE, "7000000000", false, "30.00", null, false);
        c.commit();
        return c;
    }

    @Test
    void anEntryOfSeveralLinesShowsInTheLedgerAndTheSums() throws Exception {
        try (Connection c = openYear(base)) {
            // Debits are 120.00 + 30.00 = 150.00. Credits are the counter-entry's 120.00 plus
            // 30.00, also 150.00. SALDO is the account's whole balance, not a running one: both
            // lines of 7000000000 show -(120.00 + 30.00) = -150.00.
            assertEquals("150.00 150.00;", query(c, "SELECT DEBE,HABER FROM ASIENTOS WHERE CODIGO=1"));
            // The journal window's query: each line with its account's balance.
            assertEquals("1 5720000000 true 120.00 120.00;2 7000000000 false 120.00 -150.00;"
                    + "3 4300000000 true 30.00 30.00;4 7000000000 false 30.00 -150.00;",
                query(c, "SELECT LINEA,CUENTA,ESDEBE,VALOR,P0.SALDO FROM APUNTES,SUMAS_CUENTA (CUENTA) P0"
                    + " ORDER BY ASIENTO,LINEA"));
            // The accounts above the lines carry the same sums in the month of the entry.
            assertEquals("4 30.00 0.00;57 120.00 0.00;7 0.00 150.00;",
                query(c, "SELECT CODIGO,DEBE3,HABER3 FROM CUENTAS WHERE CODIGO='4' OR CODIGO='57' OR CODIGO='7'"
                    + " ORDER BY CODIGO"));
            // The entry selection leaving out opening and closing lines (concepts 1 to 3) keeps the
            // lines with no concept: accounts from 4 to 5 give 4300000000's heading and its line.
            assertEquals(2, call(c, "CALL INF_SELECCION_APUNTES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", null, null, null,
                null, null, null, false, null, false, true, null, null, false, false, "4", "5").split("\n").length);
        }
    }
}
