/*
 * Builds a company whose bank 1 uses account 5720000000, posts a customer payment, then drives
 * BANCO_CONCILIAR through JDBC over four statements: June's, with one line matched and one posted
 * by FINALIZ; July's, with a line left unmatched; one read from Norma 43 text for a bank known
 * only by IBAN; and August's, run on a new connection after journal documents are switched on.
 * Each check turns a result set into text with call or rows and compares whole strings. The
 * company folder is swapped for a temporary one and put back in finally.
 */
package app.accounting;

import static app.accounting.TestCompany.connect;
import static app.accounting.TestCompany.map;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lib.util.XArray;
import lib.util.XDate;

/**
 * BANCO_CONCILIAR (Personal › Bancos › Conciliaciones): a statement imported for a bank is matched
 * with the journal lines whose counterpart is the bank's account; the reconciliation then posts
 * an entry for each line that names an account and has none.
 */
class BankReconciliationTest {

    @TempDir
    Path base;

    /**
     * Binds params to the placeholders in order, since JDBC counts from 1. Returns every row as
     * its columns joined by one space, each row ending in ';', so an empty result gives an empty
     * string.
     */
    private static String call(Connection c, String sql, Object... params) throws SQLException {
        StringBuilder out = new StringBuilder();
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    out.append(i > 1 ? " " : "").append(rs.getObject(i));
                }
                out.append(';');
            }
        }
        return out.toString();
    }

    private static String rows(Connection c, String sql) throws SQLException {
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

    /**
     * Wraps the values in an XArray; nested calls make the statement, a list of lines that are
     * each a list of fields.
     */
    private static XArray line(Object... values) {
        XArray a = new XArray();
        for (Object v : values) {
            a.add(v);
        }
        return a;
    }

    @Test
    void statementLinesAreMatchedAndTheRestPosted() throws Exception {
        // useFolder returns the setting it replaces, and restore in finally hands it back even
        // when an assertion fails.
        Object previous = TestCompany.useFolder(base);
        try {
            TestCompany.create("Banco SL", "B22334455", new XDate(2024, 1, 1), new XDate(2025, 4, 30));
            try (Connection c = connect("CONT_2024_1")) {
                try (Statement s = c.createStatement()) {
                    // Bank 1 is tied to account 5720000000 through its contact of type 'B'; that
                    // is the account a journal line's counterpart must be for a match.
                    s.executeUpdate("CALL NIC_CREAR_CUENTAS_RAIZ");
                    s.executeUpdate("INSERT INTO BANCOS (CODIGO) VALUES (1)");
                    s.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF,CUENTA) VALUES ('B',1,'Banco Uno','5720000000')");
                }
                // A customer's payment of 1210 into the bank on 10-06-2024.
                XDate paid = new XDate(2024, 6, 10);
                // Entry 1 is two mirror lines: the bank is debited and customer account 4300000000
                // is credited, and each names the other as counterpart.
                call(c, "CALL FRM_ASIENTOS ('INSERT',?)", map("CODIGO", 1, "FECHA", paid, "DIARIO", 1));
                call(c, "CALL FRM_APUNTES ('INSERT',?)", map("ASIENTO", 1, "LINEA", 1, "CUENTA", "5720000000",
                    "CONTRAP", "4300000000", "ESDEBE", true, "VALOR", new BigDecimal("1210.00"), "FECHA", paid));
                call(c, "CALL FRM_APUNTES ('INSERT',?)", map("ASIENTO", 1, "LINEA", 2, "CUENTA", "4300000000",
                    "CONTRAP", "5720000000", "ESDEBE", false, "VALOR", new BigDecimal("1210.00"), "FECHA", paid));
                c.commit();

                // The statement: the payment (a credit) and a bank charge (a debit) for account 626.
                XArray lines = line(line(paid, "Cobro cliente", new BigDecimal("1210.00")),
                    line(new XDate(2024, 6, 20), "Comision", new BigDecimal("-12.50"), "6260000000"));
                // The row reads bank, period start, period end, opening balance and closing
                // balance: 0.00 + 1210.00 − 12.50 = 1197.50.
                assertEquals("1 01-06-2024 30-06-2024 0.00 1197.50;", call(c, "CALL BANCO_CONCILIAR ('INSERT',?,?,?,?,?)",
                    1, new XDate(2024, 6, 1), new XDate(2024, 6, 30), new BigDecimal("0.00"), lines));
                c.commit();
                // The payment is matched with the customer's line of entry 1; the charge has no entry yet.
                assertEquals("1 false 1210.00 4300000000 1 2;2 true 12.50 6260000000 null null;",
                    rows(c, "SELECT LINEA,ESDEBE,VALOR,CUENTA,ASIENTO,APUNTE FROM BANCONCILIN ORDER BY BANCO,FECHAINI,LINEA"));

                // FINALIZ picks the reconciliation by its bank and period start.
                call(c, "CALL BANCO_CONCILIAR ('FINALIZ',?,?)", 1, new XDate(2024, 6, 1));
                c.commit();
                // The charge gets entry 2: the expense against the bank.
                assertEquals("2 1 6260000000 5720000000 true 12.50;2 2 5720000000 6260000000 false 12.50;",
                    rows(c, "SELECT ASIENTO,LINEA,CUENTA,CONTRAP,ESDEBE,VALOR FROM APUNTES WHERE ASIENTO=2 ORDER BY ASIENTO,LINEA"));
                assertEquals("1 1 2;2 2 1;",
                    rows(c, "SELECT LINEA,ASIENTO,APUNTE FROM BANCONCILIN ORDER BY BANCO,FECHAINI,LINEA"));

                // July: a line with no account but document F-2 is not matched with the journal line of F-1.
                XDate july = new XDate(2024, 7, 10);
                call(c, "CALL FRM_ASIENTOS ('INSERT',?)", map("CODIGO", 3, "FECHA", july, "DIARIO", 1));
                call(c, "CALL FRM_APUNTES ('INSERT',?)", map("ASIENTO", 3, "LINEA", 1, "CUENTA", "5720000000",
                    "CONTRAP", "4300000000", "ESDEBE", true, "VALOR", new BigDecimal("500.00"), "FECHA", july));
                call(c, "CALL FRM_APUNTES ('INSERT',?)", map("ASIENTO", 3, "LINEA", 2, "CUENTA", "4300000000",
                    "CONTRAP", "5720000000", "ESDEBE", false, "VALOR", new BigDecimal("500.00"), "FECHA", july, "DOCUM", "F-1"));
                c.commit();
                // The opening balance, 1197.50, is June's closing balance. The line's document is
                // F-2, while entry 3's customer line carries F-1.
                call(c, "CALL BANCO_CONCILIAR ('INSERT',?,?,?,?,?)", 1, new XDate(2024, 7, 1), new XDate(2024, 7, 31),
                    new BigDecimal("1197.50"), line(line(july, "Cobro cliente", new BigDecimal("500.00"), null, null, "F-2")));
                c.commit();
                // The July line comes third because rows are sorted by bank, then period start,
                // then line. Its null ASIENTO and APUNTE mean it has no match.
                assertEquals("1 1 2;2 2 1;1 null null;",
                    rows(c, "SELECT LINEA,ASIENTO,APUNTE FROM BANCONCILIN ORDER BY BANCO,FECHAINI,LINEA"));

                // A bank recorded only by its full IBAN: a Norma 43 statement of that account finds it.
                try (Statement s = c.createStatement()) {
                    s.executeUpdate("INSERT INTO BANCOS (CODIGO,IBAN) VALUES (2,'ES9121000418450200051332')");
                    s.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF,CUENTA) VALUES ('B',2,'Banco Dos','5720000000')");
                }
                c.commit();
                // Both records carry this account and are padded with spaces to 80 characters by
                // %-80s. The call passes only the lines, with no bank or period.
                String account = "2100" + "0418" + "0200051332";
                // The leading 2 shows that the statement was tied to bank 2, the one recorded only
                // by IBAN.
                assertEquals("2 01-08-2024 31-08-2024 0.00 0.00;", call(c, "CALL BANCO_CONCILIAR ('INSERT',?)", line(
                    String.format("%-80s", "11" + account + "240801" + "240831" + "2" + "0".repeat(14) + "978"),
                    String.format("%-80s", "33" + account + "0".repeat(38) + "2" + "0".repeat(14) + "978"))));
            }
            // With documents in the entries (read once per connection), August's charge gets entry
            // 4 with document 1, and its lines go to entry 4.
            try (Connection c = connect("CONT_2024_1")) {
                TestCompany.run(c, "UPDATE PARCONT SET DOCASIENTOS=TRUE WHERE CODIGO=1");
                // The opening balance is 1697.50 = July's 1197.50 + 500.00.
                call(c, "CALL BANCO_CONCILIAR ('INSERT',?,?,?,?,?)", 1, new XDate(2024, 8, 1), new XDate(2024, 8, 31),
                    new BigDecimal("1697.50"), line(line(new XDate(2024, 8, 20), "Comision", new BigDecimal("-12.50"), "6260000000")));
                call(c, "CALL BANCO_CONCILIAR ('FINALIZ',?,?)", 1, new XDate(2024, 8, 1));
                c.commit();
                // Both lines of entry 4, joined to ASIENTOS, show DOCNUMERO 1.
                assertEquals("1 6260000000 1;2 5720000000 1;", rows(c, "SELECT LINEA,CUENTA,A.DOCNUMERO FROM APUNTES,ASIENTOS A"
                    + " WHERE ASIENTO=A.CODIGO ORDER BY ASIENTO,LINEA INDEX ASIENTO=4"));
            }
        } finally {
            TestCompany.restore(previous);
        }
    }
}
