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
 * MEMORIA_PYMES and MEMORIA_ABREVIADA (Principal › Otros): the memories read their figures from
 * the SME balances 1 and 2 and the abbreviated balances 3 and 4 that NIC_CREAR_BALANCES defines.
 */
class AnnualMemoryTest {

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

    /** The memory's figures: result, capital, suppliers (short term) and the previous year's result. */
    private static String figures(Connection c, String procedure) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement("CALL " + procedure + " ('SELECT')")) {
            ResultSet rs = ps.executeQuery();
            rs.next();
            XMap amounts = (XMap) rs.getObject("CONTABLE");
            return amounts.get("SaldoPerdidasGanancias") + " " + amounts.get("MfpCapital") + " "
                + amounts.get("MfpResultado") + " " + amounts.get("SaldoPerdidasGanancias0");
        }
    }

    @Test
    void bothMemoriesReadTheirBalances() throws Exception {
        Field dir = DataDirectory.class.getDeclaredField("jarDir");
        dir.setAccessible(true);
        Object previous = dir.get(null);
        dir.set(null, base.toString() + File.separator);
        register("CREAR_EMPRESA", CompanyCreator.class);
        register("NIC_CREAR_CUENTAS_RAIZ", AccountChartLoader.class);
        register("NIC_CREAR_BALANCES", BalanceCreator.class);
        register("FRM_ASIENTOS", JournalEntryEditor.class);
        register("FRM_APUNTES", JournalLineEditor.class);
        register("MEMORIA_PYMES", BalanceFormDefinition.class);
        register("MEMORIA_ABREVIADA", BalanceSheetEntries.class);
        try {
            DatabaseCreator.createDatabase("CONT", false);
            try (Connection c = connect("CONT")) {
                FiscalYearCreator.runSchemaScript(new FiscalYearCreator(), c, "/apl/cont/prog/cont.txt");
                try (Statement s = c.createStatement()) {
                    s.executeUpdate("INSERT INTO VERSION (CODIGO,NOMBRE) VALUES (1,'8.3.1')");
                    s.executeUpdate("INSERT INTO PAISES (CODIGO,NOMBRE) VALUES ('ES','España')");
                }
                c.commit();
                call(c, "CALL CREAR_EMPRESA (?,?,?,?,?,?,?,?,?,?,?,?)", "Memoria SL", "B33445566", "ES",
                    "Calle 5", null, "28005", "Madrid", "Madrid", null, 10, new XDate(2024, 1, 1),
                    new XDate(2025, 4, 30));
                c.commit();
            }
            try (Connection c = connect("CONT_2024_1")) {
                try (Statement s = c.createStatement()) {
                    s.executeUpdate("CALL NIC_CREAR_CUENTAS_RAIZ");
                    s.executeUpdate("CALL NIC_CREAR_BALANCES");
                }
                // Capital paid into the bank, and a sale of 100 collected by bank.
                XDate date = new XDate(2024, 2, 1);
                Object[][][] entries = {{{"5720000000", true, "3000.00"}, {"1000000000", false, "3000.00"}},
                    {{"5720000000", true, "100.00"}, {"7000000000", false, "100.00"}}};
                for (int n = 0; n < entries.length; n++) {
                    call(c, "CALL FRM_ASIENTOS ('INSERT',?)", map("CODIGO", n + 1, "FECHA", date, "DIARIO", 1));
                    for (int i = 0; i < entries[n].length; i++) {
                        call(c, "CALL FRM_APUNTES ('INSERT',?)", map("ASIENTO", n + 1, "LINEA", i + 1,
                            "CUENTA", entries[n][i][0], "ESDEBE", entries[n][i][1],
                            "VALOR", new BigDecimal((String) entries[n][i][2]), "FECHA", date));
                    }
                }
                c.commit();

                assertEquals("100.00 3000.00 100.00 null", figures(c, "MEMORIA_PYMES"));
                assertEquals("100.00 3000.00 100.00 null", figures(c, "MEMORIA_ABREVIADA"));
            }
        } finally {
            dir.set(null, previous);
        }
    }
}
