package app.accounting;

import static app.accounting.TestCompany.call;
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

import lib.util.XDate;
import lib.util.XMap;

/**
 * MEMORIA_PYMES and MEMORIA_ABREVIADA (Principal › Otros): the memories read their figures from
 * the SME balances 1 and 2 and the abbreviated balances 3 and 4 that NIC_CREAR_BALANCES defines.
 */
class AnnualMemoryTest {

    @TempDir
    Path base;

    /** The memory's figures: result, capital, suppliers (short term) and the previous year's result. */
    private static String figures(Connection c, String procedure) throws SQLException {
        // Called with 'SELECT', the memory returns one row whose CONTABLE column holds the figures
        // as an XMap.
        try (PreparedStatement ps = c.prepareStatement("CALL " + procedure + " ('SELECT')")) {
            ResultSet rs = ps.executeQuery();
            rs.next();
            XMap amounts = (XMap) rs.getObject("CONTABLE");
            // The names ending in 0 are the previous year's figures.
            return amounts.get("SaldoPerdidasGanancias") + " " + amounts.get("MfpCapital") + " "
                + amounts.get("MfpResultado") + " " + amounts.get("SaldoPerdidasGanancias0");
        }
    }

    @Test
    void bothMemoriesReadTheirBalances() throws Exception {
        Object previous = TestCompany.useFolder(base);
        try {
            TestCompany.create("Memoria SL", "B33445566", new XDate(2024, 1, 1), new XDate(2025, 4, 30));
            try (Connection c = connect("CONT_2024_1")) {
                try (Statement s = c.createStatement()) {
                    s.executeUpdate("CALL NIC_CREAR_CUENTAS_RAIZ");
                    // The balances must be defined before any memory reads them.
                    s.executeUpdate("CALL NIC_CREAR_BALANCES");
                }
                // Capital paid into the bank, and a sale of 100 collected by bank.
                XDate date = new XDate(2024, 2, 1);
                Object[][][] entries = {{{"5720000000", true, "3000.00"}, {"1000000000", false, "3000.00"}},
                    {{"5720000000", true, "100.00"}, {"7000000000", false, "100.00"}}};
                for (int n = 0; n < entries.length; n++) {
                    // Entries 1 and 2, both dated 1 February in journal 1.
                    call(c, "CALL FRM_ASIENTOS ('INSERT',?)", map("CODIGO", n + 1, "FECHA", date, "DIARIO", 1));
                    for (int i = 0; i < entries[n].length; i++) {
                        call(c, "CALL FRM_APUNTES ('INSERT',?)", map("ASIENTO", n + 1, "LINEA", i + 1,
                            "CUENTA", entries[n][i][0], "ESDEBE", entries[n][i][1],
                            "VALOR", new BigDecimal((String) entries[n][i][2]), "FECHA", date));
                    }
                }
                c.commit();

                // Result 100.00 from the sale, capital 3000.00; the previous year's result is
                // null, as the company has no earlier year.
                assertEquals("100.00 3000.00 100.00 null", figures(c, "MEMORIA_PYMES"));
                assertEquals("100.00 3000.00 100.00 null", figures(c, "MEMORIA_ABREVIADA"));
            }
        } finally {
            TestCompany.restore(previous);
        }
    }
}
