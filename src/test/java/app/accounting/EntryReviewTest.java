package app.accounting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
 * APUNTES_REPASAR (LineReviewer, behind the entry review window EntryReviewFrame): the review mark
 * of one line or of every line of an account is switched, the account's reviewed sums follow it,
 * and a line changed since it was read is refused.
 */
class EntryReviewTest {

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

    /** Runs a CALL and returns its first column's values, one per line. */
    private static String call(Connection c, String sql, Object... params) throws SQLException {
        StringBuilder out = new StringBuilder();
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                out.append(rs.getObject(1)).append('\n');
            }
        }
        return out.toString();
    }

    private static XMap map(Object... pairs) {
        XMap m = new XMap();
        for (int i = 0; i < pairs.length; i += 2) {
            m.put(pairs[i], pairs[i + 1]);
        }
        return m;
    }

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
        Field dir = DataDirectory.class.getDeclaredField("jarDir");
        dir.setAccessible(true);
        Object previous = dir.get(null);
        dir.set(null, base.toString() + File.separator);
        register("CREAR_EMPRESA", CompanyCreator.class);
        register("NIC_CREAR_CUENTAS_RAIZ", AccountChartLoader.class);
        register("FRM_ASIENTOS", JournalEntryEditor.class);
        register("FRM_APUNTES", JournalLineEditor.class);
        register("APUNTES_REPASAR", LineReviewer.class);
        try {
            DatabaseCreator.createDatabase("CONT", false);
            try (Connection c = connect("CONT")) {
                FiscalYearCreator.runSchemaScript(new FiscalYearCreator(), c, "/apl/cont/prog/cont.txt");
                try (Statement s = c.createStatement()) {
                    s.executeUpdate("INSERT INTO VERSION (CODIGO,NOMBRE) VALUES (1,'8.3.1')");
                    s.executeUpdate("INSERT INTO PAISES (CODIGO,NOMBRE) VALUES ('ES','España')");
                }
                c.commit();
                call(c, "CALL CREAR_EMPRESA (?,?,?,?,?,?,?,?,?,?,?,?)", "Repaso SL", "B55667788", "ES",
                    "Calle 4", null, "28004", "Madrid", "Madrid", null, 10, new XDate(2024, 1, 1),
                    new XDate(2025, 4, 30));
                c.commit();
            }
            try (Connection c = connect("CONT_2024_1")) {
                try (Statement s = c.createStatement()) {
                    s.executeUpdate("CALL NIC_CREAR_CUENTAS_RAIZ");
                }
                c.commit();
                // Two collections of the same sale account, in two entries.
                for (int entry = 1; entry <= 2; entry++) {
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
                assertEquals("1 1 true;1 2 true;2 1 false;2 2 true;",
                    query(c, "SELECT ASIENTO,LINEA,REPASO FROM APUNTES ORDER BY ASIENTO,LINEA"));
                assertEquals("30.00 0.00;0.00 100.00;", query(c,
                    "SELECT RDEBE,RHABER FROM CUENTAS WHERE CODIGO='5720000000' OR CODIGO='7000000000' ORDER BY CODIGO"));
            }
        } finally {
            dir.set(null, previous);
        }
    }
}
