package app.accounting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import client.jdbc.ConnectionFactory;
import lib.util.XDate;

// A window test whose event thread is lost fails here instead of hanging the build.
@org.junit.jupiter.api.Timeout(value = 180, threadMode = org.junit.jupiter.api.Timeout.ThreadMode.SEPARATE_THREAD)
class RemittanceFileTest {

    @TempDir
    Path base;

    /**
     * Cobros › Remesas › Mantenimiento, "Remesa a disco" (RemittanceExport): the SEPA direct debit
     * file of a remittance "al cobro" holds each of its receipts, with the client's IBAN, BIC and
     * mandate, and the bank's IBAN and creditor id; a receipt of another remittance is left out.
     */
    @Test
    void aRemittanceFileHoldsItsReceipts() throws Exception {
        // Without a display the test is skipped rather than failed, since the export opens a
        // progress frame.
        assumeFalse(GraphicsEnvironment.isHeadless(), "the progress frame needs a display (Xvfb)");
        // The previous folder setting is returned and put back in the finally block.
        Object previous = TestCompany.useFolder(base);
        List<String> errors = new ArrayList<>();
        // A one-element array lets the lambda run on the event thread hand the window back to this
        // thread.
        ApplicationWindow[] window = new ApplicationWindow[1];
        try {
            TestCompany.create("Cobros SL", "B12345674", new XDate(2026, 1, 1), new XDate(2027, 4, 30));
            try (Connection c = ConnectionFactory.connect("jdbc:bd4://CONT_2026_1", "DBA", "SQL");
                 Statement s = c.createStatement()) {
                // The bank row supplies the creditor IBAN and the REMIDACR value that the file
                // must carry as its Id.
                s.executeUpdate("INSERT INTO BANCOS (CODIGO,TIPO,ENTIDAD,SUCURSAL,DCONTROL,NCUENTA,IBAN,BIC,REMIDACR,REMNORMA)"
                    + " VALUES (1,'B','2100','0418','45','0200051332','ES9121000418450200051332','CAIXESBBXXX','ES12000B12345674','0')");
                s.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('B',1,'Banco')");
                s.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF,TIPONIF,DNICIF) VALUES ('C',7,'Cliente Siete',1,'12345678Z')");
                s.executeUpdate("INSERT INTO CLIENTES (CODIGO,TIPO,CUEBAN) VALUES (7,'C',1)");
                s.executeUpdate("INSERT INTO CLICUBAN (CLIENTE,CODIGO,IBAN,BIC,IDMANDATO,FECHAFIRMA)"
                    + " VALUES (7,1,'ES7921000813610123456789','CAIXESBBXXX','MAND-7','01-01-2026')");
                s.executeUpdate("INSERT INTO COBROS (CODIGO,CLIENTE,FECHAVEN,CAMBIO,IMPORTE,DOCUMENTO,SITUACION) VALUES (1,7,'20-03-2026',1,100,'F-1','1')");
                s.executeUpdate("INSERT INTO COBROS (CODIGO,CLIENTE,FECHAVEN,CAMBIO,IMPORTE,DOCUMENTO,SITUACION) VALUES (2,7,'20-03-2026',1,250.50,'F-2','1')");
                s.executeUpdate("INSERT INTO COBROS (CODIGO,CLIENTE,FECHAVEN,CAMBIO,IMPORTE,DOCUMENTO,SITUACION) VALUES (3,7,'20-03-2026',1,999,'F-3','1')");
                s.executeUpdate("INSERT INTO REMESAS (CODIGO,BANCO,TIPO,FECHA,CONTABLE) VALUES (1,1,'C','10-03-2026',FALSE)");
                s.executeUpdate("INSERT INTO REMESAS (CODIGO,BANCO,TIPO,FECHA,CONTABLE) VALUES (2,1,'C','10-03-2026',FALSE)");
                s.executeUpdate("INSERT INTO COBROSREM (COBRO,REMESA,CLIENTE,FECHAVEN) VALUES (1,1,7,'20-03-2026')");
                s.executeUpdate("INSERT INTO COBROSREM (COBRO,REMESA,CLIENTE,FECHAVEN) VALUES (2,1,7,'20-03-2026')");
                // Receipt 3 is linked to remittance 2, so it is the one the file must leave out.
                s.executeUpdate("INSERT INTO COBROSREM (COBRO,REMESA,CLIENTE,FECHAVEN) VALUES (3,2,7,'20-03-2026')");
                // The rows are committed before the window opens its own connection to the same
                // database, which has to see them.
                c.commit();
            }
            File file = base.resolve("Remesa_1.xml").toFile();
            EventQueue.invokeAndWait(() -> {
                window[0] = new ApplicationWindow("Contabilidad") {
                    @Override
                    public void logError(Throwable e) {
                        // String.valueOf turns a null message into "null", so an error without a
                        // message still ends the wait and fails the assertion.
                        errors.add(String.valueOf(e.getMessage()));
                    }
                };
                try {
                    window[0].setDatabaseName(null);
                    window[0].setCredentials("DBA", "SQL");
                    window[0].setConnection(window[0].connect("CONT_2026_1", "DBA", "SQL"));
                    DataRow company = new DataRow("CODIGO", "NOMBRE");
                    company.setValueByName("CODIGO", 1);
                    company.setValueByName("NOMBRE", "Cobros SL");
                    CompanySettings settings = new CompanySettings(window[0].getConnection(), company);
                    // Only the exporter is constructed here; its frame's task writes the file
                    // later, which is why the test polls below instead of reading the file at
                    // once.
                    new RemittanceExporter(new RemittanceExport(window[0], settings), 1, file);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            // The file is written by the frame's task; it closes when done.
            for (int i = 0; i < 200 && errors.isEmpty() && window[0].getDesktop().getAllFrames().length > 0; i++) {
                Thread.sleep(100);
            }
            // The wait above stops at the first logged error, once no internal frame is left, or
            // after 200 × 100 ms = 20 s. Comparing as text shows the messages on failure.
            assertEquals("[]", errors.toString());
            String xml = Files.readString(file.toPath());
            assertTrue(xml.contains("<NbOfTxs>2</NbOfTxs>"), xml);
            // 350.50 is 100 + 250.50, the receipts of remittance 1. The 999 of receipt 3 belongs
            // to remittance 2 and must not be counted.
            assertTrue(xml.contains("<CtrlSum>350.50</CtrlSum>"), xml);
            assertTrue(xml.contains("<EndToEndId>F-1</EndToEndId>"), xml);
            assertTrue(xml.contains("<EndToEndId>F-2</EndToEndId>"), xml);
            assertFalse(xml.contains("F-3"), xml);
            assertTrue(xml.contains("<InstdAmt Ccy=\"EUR\">250.50</InstdAmt>"), xml);
            // The due date 20-03-2026 stored on the receipts appears in ISO form.
            assertTrue(xml.contains("<ReqdColltnDt>2026-03-20</ReqdColltnDt>"), xml);
            assertTrue(xml.contains("<MndtId>MAND-7</MndtId>"), xml);
            assertTrue(xml.contains("<IBAN>ES7921000813610123456789</IBAN>"), xml);
            assertTrue(xml.contains("<IBAN>ES9121000418450200051332</IBAN>"), xml);
            assertTrue(xml.contains("<Id>ES12000B12345674</Id>"), xml);
        } finally {
            TestCompany.dispose(window[0]);
            TestCompany.restore(previous);
        }
    }
}
