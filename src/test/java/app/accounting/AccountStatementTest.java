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
 * Entries of several lines posted through FRM_ASIENTOS and FRM_APUNTES show in the account
 * statement (INF_EXTRACTO_CUENTAS, what the Extracto de cuentas report prints), one line per entry
 * and account within the dates asked, and in the account's period sums.
 */
class AccountStatementTest {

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

    /**
     * Statement lines of the accounts from..to as "account entry debit credit;", each run on its own
     * connection as each report run is.
     */
    private static String statement(String from, String to, XDate first, XDate last) throws Exception {
        StringBuilder out = new StringBuilder();
        try (Connection c = connect("CONT_2024_1");
            PreparedStatement ps = c.prepareStatement("CALL INF_EXTRACTO_CUENTAS (?,?,?,?,?,?,?,?,?,?,?)")) {
            Object[] p = {first, last, false, false, false, false, false, false, false, from, to};
            for (int i = 0; i < p.length; i++) {
                ps.setObject(i + 1, p[i]);
            }
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                if (rs.getObject("ASIENTO") != null) {
                    out.append(rs.getString("CUENTA").trim()).append(' ').append(rs.getInt("ASIENTO")).append(' ')
                        .append(rs.getBigDecimal("DEBE")).append(' ').append(rs.getBigDecimal("HABER")).append(';');
                }
            }
        }
        return out.toString();
    }

    /** Rows as "a b c;" in the order the query gives. */
    private static String rows(Connection c, String sql) throws SQLException {
        StringBuilder out = new StringBuilder();
        try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
            while (rs.next()) {
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    Object v = rs.getObject(i);
                    out.append(i > 1 ? " " : "").append(v instanceof String ? ((String) v).trim() : v);
                }
                out.append(';');
            }
        }
        return out.toString();
    }

    @Test
    void postedEntriesShowInTheAccountStatement() throws Exception {
        Field dir = DataDirectory.class.getDeclaredField("jarDir");
        dir.setAccessible(true);
        Object previous = dir.get(null);
        dir.set(null, base.toString() + File.separator);
        register("CREAR_EMPRESA", CompanyCreator.class);
        register("NIC_CREAR_CUENTAS_RAIZ", AccountChartLoader.class);
        register("FRM_ASIENTOS", JournalEntryEditor.class);
        register("FRM_APUNTES", JournalLineEditor.class);
        register("INF_EXTRACTO_CUENTAS", LedgerReport.class);
        try {
            DatabaseCreator.createDatabase("CONT", false);
            try (Connection c = connect("CONT")) {
                FiscalYearCreator.runSchemaScript(new FiscalYearCreator(), c, "/apl/cont/prog/cont.txt");
                try (Statement s = c.createStatement()) {
                    s.executeUpdate("INSERT INTO VERSION (CODIGO,NOMBRE) VALUES (1,'8.3.1')");
                    s.executeUpdate("INSERT INTO PAISES (CODIGO,NOMBRE) VALUES ('ES','España')");
                }
                c.commit();
                call(c, "CALL CREAR_EMPRESA (?,?,?,?,?,?,?,?,?,?,?,?)", "Extracto SL", "B11223344", "ES",
                    "Calle 3", null, "28003", "Madrid", "Madrid", null, 10, new XDate(2024, 1, 1),
                    new XDate(2025, 4, 30));
                c.commit();
            }
            try (Connection c = connect("CONT_2024_1")) {
                try (Statement s = c.createStatement()) {
                    s.executeUpdate("CALL NIC_CREAR_CUENTAS_RAIZ");
                }
                c.commit();
                // A sale collected by bank, and a purchase paid by bank.
                post(c, 1, new XDate(2024, 3, 15), new Object[] {"5720000000", true, "121.00"},
                    new Object[] {"7000000000", false, "100.00"}, new Object[] {"4770000000", false, "21.00"});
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
            dir.set(null, previous);
        }
    }
}
