package app.accounting;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import client.jdbc.ConnectionFactory;
import client.jdbc.XDriver;
import lib.util.XDate;
import lib.util.XMap;

/**
 * The official balances (INF_BALANCE, read by OfficialBalanceReport) over the abbreviated balance
 * sheet and profit and loss account that NIC_CREAR_BALANCES defines in BALANCES: each heading adds
 * up its accounts, and the assets equal the equity and liabilities with the year's result.
 */
class OfficialBalanceTest {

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

    private static void call(Connection c, String sql, Object... params) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            // Rows are read to the end: a procedure that reports its progress runs while they are read.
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

    /** Posts entry {@code code} on {@code date}; each line is {account, debit?, amount}. */
    private static void post(Connection c, int code, XDate date, Object[]... lines) throws SQLException {
        call(c, "CALL FRM_ASIENTOS ('INSERT',?)", map("CODIGO", code, "FECHA", date, "DIARIO", 1));
        int line = 1;
        for (Object[] l : lines) {
            call(c, "CALL FRM_APUNTES ('INSERT',?)", map("ASIENTO", code, "LINEA", line++, "CUENTA", l[0],
                "ESDEBE", l[1], "VALOR", new BigDecimal((String) l[2]), "FECHA", date));
        }
        c.commit();
    }

    /** Balance rows with an amount, as "kind code amount;". */
    private static String balance(Connection c, int code) throws SQLException {
        StringBuilder out = new StringBuilder();
        try (PreparedStatement ps = c.prepareStatement("CALL INF_BALANCE (?,?,?,?,?,?,?,?)")) {
            Object[] params = {code, null, new XDate(2024, 1, 1), new XDate(2024, 12, 31), null, false, false, true};
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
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
        Field dir = DataDirectory.class.getDeclaredField("jarDir");
        dir.setAccessible(true);
        Object previous = dir.get(null);
        dir.set(null, base.toString() + File.separator);
        register("CREAR_EMPRESA", CompanyCreator.class);
        register("NIC_CREAR_CUENTAS_RAIZ", AccountChartLoader.class);
        register("FRM_ASIENTOS", JournalEntryEditor.class);
        register("FRM_APUNTES", JournalLineEditor.class);
        register("NIC_CREAR_BALANCES", BalanceCreator.class);
        register("INF_BALANCE", BalanceReport.class);
        try {
            DatabaseCreator.createDatabase("CONT", false);
            try (Connection c = connect("CONT")) {
                FiscalYearCreator.runSchemaScript(new FiscalYearCreator(), c, "/apl/cont/prog/cont.txt");
                try (Statement s = c.createStatement()) {
                    s.executeUpdate("INSERT INTO VERSION (CODIGO,NOMBRE) VALUES (1,'8.3.1')");
                    s.executeUpdate("INSERT INTO PAISES (CODIGO,NOMBRE) VALUES ('ES','España')");
                }
                c.commit();
                call(c, "CALL CREAR_EMPRESA (?,?,?,?,?,?,?,?,?,?,?,?)", "Balances SL", "B44556677", "ES",
                    "Calle 6", null, "28006", "Madrid", "Madrid", null, 10, new XDate(2024, 1, 1),
                    new XDate(2025, 4, 30));
                c.commit();
            }
            try (Connection c = connect("CONT_2024_1")) {
                try (Statement s = c.createStatement()) {
                    s.executeUpdate("CALL NIC_CREAR_CUENTAS_RAIZ");
                    s.executeUpdate("CALL NIC_CREAR_BALANCES");
                }
                c.commit();
                // A sale collected by bank and a purchase paid by bank, both with VAT.
                post(c, 1, new XDate(2024, 3, 15), new Object[] {"5720000000", true, "121.00"},
                    new Object[] {"7000000000", false, "100.00"}, new Object[] {"4770000000", false, "21.00"});
                post(c, 2, new XDate(2024, 6, 10), new Object[] {"6000000000", true, "50.00"},
                    new Object[] {"4720000000", true, "10.50"}, new Object[] {"5720000000", false, "60.50"});

                // Profit and loss (balance 4): sales less supplies give the year's result.
                assertEquals("C 1 100.00;C 4 -50.00;A A 50.00;A C 50.00;A D 50.00;", balance(c, 4));
                // Balance sheet (balance 3): VAT receivable and bank on the assets side; the result
                // and the VAT payable on the other, both totals 71.00.
                assertEquals("A B 71.00;A B.III 10.50;C B.III.3 10.50;C B.VII 60.50;A · 71.00;"
                    + "A A 50.00;A A.1 50.00;C A.1.VII 50.00;A C 21.00;A C.V 21.00;C C.V.2 21.00;A · 71.00;",
                    balance(c, 3));
            }
        } finally {
            dir.set(null, previous);
        }
    }
}
