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

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import client.jdbc.ConnectionFactory;
import client.jdbc.XDriver;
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

    private static Object previousDir;

    @AfterEach
    void restoreDataDirectory() throws Exception {
        restore();
    }

    static void restore() throws Exception {
        Field dir = DataDirectory.class.getDeclaredField("jarDir");
        dir.setAccessible(true);
        dir.set(null, previousDir);
    }

    static Connection connect(String database) throws Exception {
        return ConnectionFactory.connect("jdbc:bd4://" + database, "DBA", "SQL");
    }

    private static void register(String name, Class<?> type) {
        if (XDriver.getProcedure(name) == null) {
            XDriver.addProcedure(name, type);
        }
    }

    static void call(Connection c, String sql, Object... params) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                // the procedure runs as its rows are read
            }
        }
    }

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
        XArray row = list(1, null, account, date, debit, new BigDecimal(amount), counterpart);
        call(c, "CALL FRM_APUNTES (?,?)", "INSERT", list("APUNTES", "ASIENTO,LINEA,CUENTA,FECHA,ESDEBE,VALOR,CONTRAP",
            "ASIENTO,LINEA", true, null, row, null, false, counterEntry ? Boolean.TRUE : null));
    }

    /** A company with its first year 2024 and the chart of accounts; returns the year's connection. */
    static Connection openYear(Path base) throws Exception {
        Field dir = DataDirectory.class.getDeclaredField("jarDir");
        dir.setAccessible(true);
        previousDir = dir.get(null);
        dir.set(null, base.toString() + File.separator);
        register("CREAR_EMPRESA", CompanyCreator.class);
        register("NIC_CREAR_CUENTAS_RAIZ", AccountChartLoader.class);
        register("FRM_ASIENTOS", JournalEntryEditor.class);
        register("FRM_APUNTES", JournalLineEditor.class);
        register("SUMAS_CUENTA", AccountBalanceQuery.class);
        register("CUENTASMOV_CAMBIAR", AccountBalanceMove.class);
        DatabaseCreator.createDatabase("CONT", false);
        try (Connection c = connect("CONT")) {
            FiscalYearCreator.runSchemaScript(new FiscalYearCreator(), c, "/apl/cont/prog/cont.txt");
            try (Statement s = c.createStatement()) {
                s.executeUpdate("INSERT INTO VERSION (CODIGO,NOMBRE) VALUES (1,'8.3.1')");
                s.executeUpdate("INSERT INTO PAISES (CODIGO,NOMBRE) VALUES ('ES','España')");
            }
            c.commit();
            call(c, "CALL CREAR_EMPRESA (?,?,?,?,?,?,?,?,?,?,?,?)", "Diario SL", "B11223344", "ES",
                "Calle 5", null, "28005", "Madrid", "Madrid", null, 10, new XDate(2024, 1, 1),
                new XDate(2025, 4, 30));
            c.commit();
        }
        Connection c = connect("CONT_2024_1");
        try (Statement s = c.createStatement()) {
            s.executeUpdate("CALL NIC_CREAR_CUENTAS_RAIZ");
        }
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
        }
    }
}
