package app.accounting;

import static app.accounting.TestCompany.connect;
import static app.accounting.TestCompany.post;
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
 * The accounting inventory (INF_INVENTARIO_CONTABLE, read by InventoryAccountingReport): the
 * balance sheet set in PARINVEN listed account by account, each stock account valued by its
 * inventory lines (INVENCAB/INVENLIN), and the result heading of PARINVEN given as one total.
 */
class InventoryAccountingTest {

    @TempDir
    Path base;

    @Test
    void inventoryLinesValueTheStockInTheBalanceSheet() throws Exception {
        Object previous = TestCompany.useFolder(base);
        try {
            TestCompany.create("Almacen SL", "B33445566", new XDate(2024, 1, 1), new XDate(2025, 4, 30));
            try (Connection c = connect("CONT_2024_1")) {
                try (Statement s = c.createStatement()) {
                    // The root accounts and balance definitions must exist before posting, and are
                    // committed first.
                    s.executeUpdate("CALL NIC_CREAR_CUENTAS_RAIZ");
                    s.executeUpdate("CALL NIC_CREAR_BALANCES");
                }
                c.commit();
                // Each entry balances: 121.00 = 100.00 + 21.00, and in the next one 60.50 = 50.00
                // + 10.50.
                post(c, 1, new XDate(2024, 3, 15), new Object[] {"5720000000", true, "121.00"},
                    new Object[] {"7000000000", false, "100.00"}, new Object[] {"4770000000", false, "21.00"});
                post(c, 2, new XDate(2024, 6, 10), new Object[] {"6000000000", true, "50.00"},
                    new Object[] {"4720000000", true, "10.50"}, new Object[] {"5720000000", false, "60.50"});
                // The closing stock enters through the stock variation.
                post(c, 3, new XDate(2024, 12, 31), new Object[] {"3000000000", true, "80.00"},
                    new Object[] {"6100000000", false, "80.00"});
                try (Statement s = c.createStatement()) {
                    // Configuration (InventoryAccountWindow): balance 3, and its result heading.
                    s.executeUpdate("INSERT INTO PARINVEN (CODIGO,BALANCE,GRUPO,EPIGRAFE) VALUES (1,3,'2','A.1.VII')");
                    // TOTAL 80 matches both the lines (100 x 0.5 + 60 x 0.5) and the 80.00 posted
                    // to 3000000000.
                    s.executeUpdate("INSERT INTO INVENCAB (CUENTA,TOTAL) VALUES ('3000000000',80)");
                    s.executeUpdate("INSERT INTO INVENLIN (CUENTA,LINEA,NOMBRE,CANTIDAD,PRECIO) VALUES ('3000000000',1,'Tornillos',100,0.5)");
                    s.executeUpdate("INSERT INTO INVENLIN (CUENTA,LINEA,NOMBRE,CANTIDAD,PRECIO) VALUES ('3000000000',2,'Tuercas',60,0.5)");
                }
                c.commit();

                StringBuilder out = new StringBuilder();
                try (PreparedStatement ps = c.prepareStatement("CALL INF_INVENTARIO_CONTABLE")) {
                    ResultSet rs = ps.executeQuery();
                    while (rs.next()) {
                        out.append(rs.getString("TIPO")).append(' ').append(rs.getString("NOMBRE")).append(' ')
                            .append(rs.getBigDecimal("CANTIDAD")).append(' ').append(rs.getBigDecimal("VALOR")).append(';');
                    }
                }
                // Assets: the stock by its lines (100 x 0.50 + 60 x 0.50), VAT receivable and bank
                // (151.00); equity and liabilities: the year's result 100 - 50 + 80 and VAT payable.
                assertEquals("G ACTIVO null null;L Tornillos 100.00 0.5;L Tuercas 60.00 0.5;"
                    + "M Mercaderías A null 80.00;C Mercaderías A null 80.00;"
                    + "M Hacienda Pública, IVA soportado null 10.50;C Hacienda Pública, IVA soportado null 10.50;"
                    + "M Bancos e instit. crédito c/c vista, eur. null 60.50;C Bancos e instit. crédito c/c vista, eur. null 60.50;"
                    + "G PASIVO null null;C VII. Resultado del ejercicio null 130.00;"
                    + "M Hacienda Pública, IVA repercutido null 21.00;C Hacienda Pública, IVA repercutido null 21.00;",
                    out.toString());
            }
        } finally {
            // Restored in finally so a failure does not leave later tests on this folder.
            TestCompany.restore(previous);
        }
    }
}
