package app.accounting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import client.jdbc.ConnectionFactory;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

import lib.util.XDate;

/**
 * Orden de pago a disco: las transferencias de una orden de pago van a un fichero SEPA
 * (pain.001) con el banco ordenante y el IBAN de cada proveedor; un proveedor sin IBAN lo impide.
 */
class PaymentOrderDiskTest {
    /**
     * Static, so both tests share one folder; their databases have different names.
     */
    @TempDir
    static Path base;

    @Test
    void anOrderIsWrittenAsSepaTransfers() throws Exception {
        // useFolder returns the previous folder state, which is restored in finally.
        Object previous = TestCompany.useFolder(base);
        try {
            FiscalYearCreator runner = new FiscalYearCreator();
            // The database is created empty and gets its tables from the schema script below.
            DatabaseCreator.createDatabase("ORDERDISK_2024_1", false);
            try (Connection c = ConnectionFactory.connect("jdbc:bd4://ORDERDISK_2024_1", "DBA", "SQL");
                 Statement s = c.createStatement()) {
                FiscalYearCreator.runSchemaScript(runner, c, runner.schemaScriptPath());
                s.executeUpdate("INSERT INTO BANCOS (CODIGO,IBAN,BIC) VALUES (1,'ES9121000418450200051332','CAIXESBBXXX')");
                s.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('P',1,'Papelera SL')");
                s.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('P',2,'Sin Cuenta SA')");
                s.executeUpdate("INSERT INTO PROVEEDORES (CODIGO,CTAIBAN,CTABIC) VALUES (1,'ES7921000813610123456789','CAIXESBBXXX')");
                // Supplier 2 has no IBAN; the second order below is refused for it.
                s.executeUpdate("INSERT INTO PROVEEDORES (CODIGO) VALUES (2)");
                s.executeUpdate("INSERT INTO PAGOS (CODIGO,CONTIP,CONCOD,DOCUMENTO,IMPORTE,CAMBIO,SITUACION,FECHAVEN)"
                    + " VALUES (1,'P',1,'F-10',100.50,1,'1','2024-03-01')");
                s.executeUpdate("INSERT INTO PAGOS (CODIGO,CONTIP,CONCOD,DOCUMENTO,IMPORTE,CAMBIO,SITUACION,FECHAVEN)"
                    + " VALUES (2,'P',1,'F-11',49.50,1,'1','2024-03-15')");
                // FCARGO, not FECHA, is the date the file gives as ReqdExctnDt.
                s.executeUpdate("INSERT INTO ORDENESPAGO (CODIGO,BANCO,FECHA,FCARGO) VALUES (1,1,'2024-03-01','2024-03-05')");
                s.executeUpdate("INSERT INTO PAGOSORDEN (PAGO,ORDEN,CONTIP,CONCOD,FECHAVEN) VALUES (1,1,'P',1,'2024-03-01')");
                s.executeUpdate("INSERT INTO PAGOSORDEN (PAGO,ORDEN,CONTIP,CONCOD,FECHAVEN) VALUES (2,1,'P',1,'2024-03-15')");
                c.commit();

                File file = base.resolve("orden1.xml").toFile();
                // writeOrder returns the number of transfers written: one per payment in the
                // order.
                assertEquals(2, PaymentOrderDiskDialog.writeOrder(c, 1, "Prueba SL", file));
                Document xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
                assertEquals("urn:iso:std:iso:20022:tech:xsd:pain.001.001.03", xml.getDocumentElement().getAttribute("xmlns"));
                // 100.50 + 49.50 = 150.00, always written with two decimals.
                assertEquals("150.00", text(xml, "CtrlSum", 0));
                assertEquals("2024-03-05", text(xml, "ReqdExctnDt", 0));
                // The first IBAN is the ordering bank's, from BANCOS; the second is the
                // supplier's, from PROVEEDORES.
                assertEquals("ES9121000418450200051332", text(xml, "IBAN", 0));
                assertEquals("ES7921000813610123456789", text(xml, "IBAN", 1));
                assertEquals("100.50", text(xml, "InstdAmt", 0));
                // The fourth Nm element holds the supplier's NOMBREF.
                assertEquals("Papelera SL", text(xml, "Nm", 3));
                // Each transfer carries its payment's DOCUMENTO as unstructured remittance text.
                assertEquals("F-11", text(xml, "Ustrd", 1));

                s.executeUpdate("INSERT INTO PAGOS (CODIGO,CONTIP,CONCOD,IMPORTE,CAMBIO,SITUACION,FECHAVEN)"
                    + " VALUES (3,'P',2,10,1,'1','2024-03-20')");
                // Order 2 has no FCARGO; the file is refused for the missing IBAN anyway.
                s.executeUpdate("INSERT INTO ORDENESPAGO (CODIGO,BANCO,FECHA) VALUES (2,1,'2024-03-20')");
                s.executeUpdate("INSERT INTO PAGOSORDEN (PAGO,ORDEN,CONTIP,CONCOD,FECHAVEN) VALUES (3,2,'P',2,'2024-03-20')");
                c.commit();
                // The message names the supplier by NOMBREF.
                SQLException noIban = assertThrows(SQLException.class,
                    () -> PaymentOrderDiskDialog.writeOrder(c, 2, "Prueba SL", base.resolve("orden2.xml").toFile()));
                assertEquals("No se ha definido el IBAN de Sin Cuenta SA.", noIban.getMessage());
            }
        } finally {
            TestCompany.restore(previous);
        }
    }

    /**
     * Pagos › Órdenes de pago › Emisión: after the order of FP-1 and FP-2 the window lists FP-3
     * alone, unticked, with a total of 0, so a second accept has nothing to issue again; its dialog,
     * opened a second time, fills the concept of the entry again.
     */
    @Test
    @Timeout(value = 180, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void afterAnOrderOnlyThePendingPaymentsAreListed() throws Exception {
        // Skips the test on a headless machine rather than failing it.
        assumeFalse(GraphicsEnvironment.isHeadless(), "the window needs a display (Xvfb)");
        Object previous = TestCompany.useFolder(base);
        List<String> errors = new ArrayList<>();
        // One-element arrays let the lambdas run on the event thread assign these.
        ApplicationWindow[] window = new ApplicationWindow[1];
        PaymentOrdersFrame[] frame = new PaymentOrdersFrame[1];
        try {
            TestCompany.create("Pagos SL", "B12345674", new XDate(2026, 1, 1), new XDate(2027, 4, 30));
            try (Connection c = TestCompany.connect("CONT_2026_1")) {
                TestCompany.run(c, "INSERT INTO BANCOS (CODIGO) VALUES (1)");
                TestCompany.run(c, "INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('B',1,'Banco Uno')");
                TestCompany.run(c, "INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF,CUENTA) VALUES ('P',1,'Papelera SL','4000000000')");
                // PAGOSPDT 600 = 100 + 200 + 300, the three pending payments below.
                TestCompany.run(c, "INSERT INTO PROVEEDORES (CODIGO,TIPO,PAGOSPDT) VALUES (1,'P',600)");
                for (int i = 1; i <= 3; i++)
                    TestCompany.run(c, "INSERT INTO PAGOS (CODIGO,CONTIP,CONCOD,FECHAVEN,CAMBIO,IMPORTE,DOCUMENTO,SITUACION)"
                        + " VALUES (?,'P',1,'15-03-2026',1,?,?,'0')", i, new BigDecimal(i * 100), "FP-" + i);
            }
            TestCompany.onEventThread(() -> {
                window[0] = TestCompany.window("CONT_2026_1", errors);
                window[0].setCredentials("DBA", "SQL");
                try {
                    frame[0] = new PaymentOrdersFrame(window[0], new CompanySettings(window[0].getConnection()));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                frame[0].execute();
            });
            // The window's focus component is the grid of pending payments.
            DataGrid grid = (DataGrid) frame[0].worker.focusComponent;
            // Ticks FP-1 and FP-2 and accepts, which opens the order panel.
            TestCompany.tickAndAccept(grid, frame[0].worker::calculateStep, 0, 1);
            Field panelField = PaymentOrdersFrame.class.getDeclaredField("orderPanel");
            panelField.setAccessible(true);
            PaymentOrderPanel[] panel = new PaymentOrderPanel[1];
            // The panel opens asynchronously; this polls for up to 5 s (50 × 100 ms).
            for (int i = 0; i < 50 && (panel[0] == null || !panel[0].isShowing()); i++) {
                Thread.sleep(100);
                panel[0] = (PaymentOrderPanel) panelField.get(frame[0]);
            }
            // Closed and opened again, its ticked "Generar asiento" gives the concept again.
            TestCompany.onEventThread(() -> panel[0].setVisible(false));
            // A second accept with nothing ticked shows the same panel again.
            TestCompany.tickAndAccept(grid, frame[0].worker::calculateStep);
            for (int i = 0; i < 50 && !panel[0].isShowing(); i++) {
                Thread.sleep(100);
            }
            // An empty event lets the events already queued run, so the fields hold their values.
            TestCompany.onEventThread(() -> { });
            // "true 11": Generar asiento is ticked and the concept is 11 again.
            assertEquals("true 11", panel[0].generateEntry.getObject() + " " + panel[0].concept.getObject());
            TestCompany.onEventThread(() -> {
                panel[0].emissionDate.setObject(new XDate(2026, 3, 31));
                panel[0].chargeDate.setObject(new XDate(2026, 3, 31));
                panel[0].bank.setObject(1);
                // No entry is generated, so accepting only records the order.
                panel[0].generateEntry.setSelected(false);
                panel[0].clickAccept();
            });
            // The grid reloads asynchronously; this polls for up to 10 s until one row is left.
            for (int i = 0; i < 100 && grid.getRowCount() != 1; i++) {
                Thread.sleep(100);
            }
            assertEquals("[]", errors.toString());
            assertEquals("FP-3 0 0", grid.getRows().get(0).getValueByName("DOCUMENTO") + " " + grid.getCheckedCount()
                + " " + frame[0].worker.summary.getTotal());
            try (Connection c = TestCompany.connect("CONT_2026_1")) {
                // Only payments 1 and 2, both in order 1: the second accept issued nothing.
                assertEquals("1 1;2 1;", TestCompany.rows(c, "SELECT PAGO,ORDEN FROM PAGOSORDEN"));
            }
        } finally {
            // The dialog made the window displayable: disposing it would close the last window,
            // which ends the process; its connection is closed only.
            if (window[0] != null)
                TestCompany.onEventThread(() -> {
                    try {
                        window[0].closeConnection();
                    } catch (Exception ignore) {
                    }
                });
            TestCompany.restore(previous);
        }
    }

    private static String text(Document xml, String tag, int index) {
        return xml.getElementsByTagName(tag).item(index).getTextContent();
    }
}
