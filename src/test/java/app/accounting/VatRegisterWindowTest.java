package app.accounting;

import static app.accounting.TestCompany.onEventThread;
import static app.accounting.TestCompany.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import client.jdbc.ConnectionFactory;
import lib.util.XDate;

/**
 * An output invoice entered in the register window (IvaOutputPanel) as a user does: the customer
 * typed in shows its name and opens the VAT bases with the settings' rates, the rate is 1 for the
 * accounting currency, the typed rates 21 and 10 are kept as typed, and the counterpart account
 * typed in survives the save.
 */
@org.junit.jupiter.api.Timeout(value = 180, threadMode = org.junit.jupiter.api.Timeout.ThreadMode.SEPARATE_THREAD)
class VatRegisterWindowTest {

    @TempDir
    Path base;

    /**
     * Unlike the sorted helper in VatRegisterTest, rows stay in query order. The rollback ends the
     * reading transaction before the next step.
     */
    private static String rows(Connection c, String sql) throws Exception {
        StringBuilder out = new StringBuilder();
        try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
            while (rs.next()) {
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
                    out.append(i > 1 ? " " : "").append(rs.getObject(i));
                out.append(';');
            }
        }
        c.rollback();
        return out.toString();
    }

    @Test
    void anInvoiceEnteredInTheWindowKeepsRatesCustomerAndCounterpart() throws Exception {
        // The panel is real Swing, so the test is skipped when headless.
        assumeFalse(GraphicsEnvironment.isHeadless(), "the window needs a display (Xvfb)");
        Object previous = TestCompany.useFolder(base);
        List<String> errors = new ArrayList<>();
        // These arrays let the event-thread lambdas hand the window and panel back, so finally can
        // dispose of them.
        ApplicationWindow[] window = new ApplicationWindow[1];
        try {
            TestCompany.create("Ventana IVA SL", "B12345674", new XDate(2025, 1, 1), new XDate(2026, 4, 30));
            try (Connection c = ConnectionFactory.connect("jdbc:bd4://CONT_2025_1", "DBA", "SQL")) {
                // The leading ';' lets each code match as ";code;" exactly, so "4" does not match
                // inside "430;".
                String have = ";" + rows(c, "SELECT CODIGO FROM CUENTAS");
                for (String account : new String[] {"4", "43", "430", "4300", "4300000001", "7", "70", "700", "7000", "7000000000",
                        "47", "477", "4770", "4770000000"})
                    if (!have.contains(";" + account + ";"))
                        run(c, "INSERT INTO CUENTAS (CODIGO,NIVEL,NOMBRE) VALUES (?,?,?)", account, account.length(), "Cuenta " + account);
                run(c, "INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF,DNICIF,TIPONIF,CODPAIS,CUENTA) VALUES (?,?,?,?,?,?,?)",
                    "C", 1, "Cliente Uno SA", "12345678Z", 1, "ES", "4300000001");
                // IVA true is what enables the VAT bases checked after validation.
                run(c, "INSERT INTO CLIENTES (CODIGO,IVA,REQUIV) VALUES (?,?,?)", 1, true, false);
                run(c, "INSERT INTO IVASREP (CODIGO,NOMBRE,SIIOK,TIPOFAC,TIPOPER,TIPOREG,ISP,REBU,SERVICIOS,EXENTO) VALUES (?,?,?,?,?,?,?,?,?,?)",
                    "A", "Ventas", false, "N", "N", "V", false, false, false, false);
            }
            IvaOutputPanel[] panel = new IvaOutputPanel[1];
            onEventThread(() -> {
                window[0] = TestCompany.window("CONT_2025_1", errors);
                try {
                    panel[0] = new IvaOutputPanel(window[0], new CompanySettings(window[0].getConnection()));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                panel[0].edit(null);
            });
            IvaRepercutidoForm f = panel[0].invoicePanel;
            onEventThread(() -> {
                f.owner.yearField.setObject(2025);
                f.owner.seriesField.setObject("A");
                // setObject alone fills nothing. validate(false) runs the lookup that brings the
                // name, the rates and the enabled bases asserted below.
                f.owner.seriesField.validate(false);
                f.owner.numberField.setObject(1);
                f.registerDate.setObject(new XDate(2025, 2, 3));
                f.documentDate.setObject(new XDate(2025, 2, 3));
                f.subjectCode.setObject(1);
                f.subjectCode.validate(false);
            });
            assertEquals("Cliente Uno SA", f.subjectName.getText().trim());
            assertTrue(f.vatBase1.isEnabled(), "the customer pays VAT: its bases can be typed");
            assertEquals("21", f.vatRate1.getText().trim(), "the settings' rate comes back with the customer");
            // compareTo ignores scale, so 1 and the stored 1.000000 both pass.
            assertEquals(0, BigDecimal.ONE.compareTo(f.rateField.getDecimal()));
            onEventThread(() -> {
                f.vatBase1.setText("100");
                f.vatRate1.setText("21");
                f.vatBase2.setText("50");
                f.vatRate2.setText("10");
                f.vatRate2.validate(false);
                f.counterpartAccount.setObject("7000000000");
                f.counterpartAccount.validate(false);
                f.paymentMethod.setObject(1);
                f.getSaveListener().actionPerformed(null);
            });
            // The window collects its errors in this list; a save that failed would leave them
            // here.
            assertEquals("[]", errors.toString());
            try (Connection c = ConnectionFactory.connect("jdbc:bd4://CONT_2025_1", "DBA", "SQL")) {
                // Quotas: 100 × 21 % = 21.00 and 50 × 10 % = 5.00.
                assertEquals("1 21 21.00 10 5.00 1.000000;",
                    rows(c, "SELECT NUMERO,IVAPOR1,IVAIMP1,IVAPOR2,IVAIMP2,CAMBIO FROM IVAREP"));
                // A single breakdown row carries both bases, 100 + 50 = 150.00, on the typed
                // counterpart.
                assertEquals("7000000000 150.00;", rows(c, "SELECT CUENTA,IMPORTE FROM IVADREP"));
            }
        } finally {
            if (window[0] != null)
                EventQueue.invokeAndWait(() -> {
                    try {
                        // A failed close is ignored so dispose and restore still run.
                        window[0].closeConnection();
                    } catch (Exception ignore) {
                    }
                    window[0].dispose();
                });
            TestCompany.restore(previous);
        }
    }
}
