package app.accounting;

import static app.accounting.TestCompany.connect;
import static app.accounting.TestCompany.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import client.jdbc.ConnectionFactory;
import lib.util.XArray;
import lib.util.XDate;

/**
 * Pagos › Cheques y pagarés › Impresión of a cheque made by Pagos › Realización: the bank typed in
 * the print window reads its cheque format from BANCOS (the "BANCOS" search is the contact search
 * over CONTACTOS, whose key for a bank row is BANCOS), and the page holds the payee, the amount,
 * the amount in words and the place and date of issue. A format given to the bank while the window
 * is open is read when ✓ checks the fields.
 */
// A window test whose event thread is lost fails here instead of hanging the build.
@org.junit.jupiter.api.Timeout(value = 180, threadMode = org.junit.jupiter.api.Timeout.ThreadMode.SEPARATE_THREAD)
class ChequePrintTest {

    @TempDir
    Path base;

    @Test
    void aChequePrinted() throws Exception {
        // Without a display the test is skipped rather than failed.
        assumeFalse(GraphicsEnvironment.isHeadless(), "the print window needs a display (Xvfb)");
        // The previous company folder is put back in the finally block, even on failure.
        Object previous = TestCompany.useFolder(base);
        List<String> errors = new ArrayList<>();
        ApplicationWindow[] window = new ApplicationWindow[1];
        try {
            TestCompany.create("Cheques SL", "B12345674", new XDate(2026, 1, 1), new XDate(2026, 12, 31));
            try (Connection c = ConnectionFactory.connect("jdbc:bd4://CONT_2026_1", "DBA", "SQL")) {
                run(c, "CALL NIC_CREAR_CUENTAS_RAIZ");
                // The date pattern is the parameter. It gives "28 de febrero de 2026" on the page.
                run(c, "INSERT INTO FORTALONARIO (CODIGO,NOMBRE,PAGANCHURA,PAGALTURA,PAGMARSUP,PAGMARINF,PAGMARIZQ,PAGMARDER,"
                    + "PAGFILAS,PAGSEPAR,SUJETOX,SUJETOY,SUJETOW,IMPORTEX,IMPORTEY,IMPORTEW,TEXTOX,TEXTOY,TEXTOW,FECHAEX,FECHAEY,"
                    + "FECHAEW,FECHAEM,FECHAEA,FECHAVX,FECHAVY,FECHAVW,FECHAVM,FECHAVA,LOCALIDAD,LENGUAJE,COMADECIMAL,FFECHA) "
                    + "VALUES (1,'Cheque',2100,2970,0,0,0,0,3,0,200,300,1000,1300,150,400,200,400,1500,1000,500,600,0,0,"
                    + "1000,600,600,0,0,'Madrid','es',true,?)", "d 'de' MMMMMMMMMM 'de' yyyy");
                run(c, "INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF,CUENTA) VALUES ('B',1,'Banco Uno','5720000000')");
                // This BANCOS row has no FORCHEQUE, so the form reads none at first.
                run(c, "INSERT INTO BANCOS (CODIGO,TIPO,IBAN,RACTUAL) VALUES (1,'B','ES9121000418450200051332',0)");
                run(c, "INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF,CUENTA) VALUES ('P',2,'Proveedor Dos','4004000000')");
                // PAGOSPDT 150 is the sum of payments 4 (100) and 5 (50) below.
                run(c, "INSERT INTO PROVEEDORES (CODIGO,TIPO,PAGOSPDT) VALUES (2,'P',150)");
                run(c, "INSERT INTO PAGOS (CODIGO,CONTIP,CONCOD,FECHAVEN,CAMBIO,IMPORTE,DOCUMENTO,SITUACION) VALUES (4,'P',2,'15-03-2026',1,100,'F-4','0')");
                run(c, "INSERT INTO PAGOS (CODIGO,CONTIP,CONCOD,FECHAVEN,CAMBIO,IMPORTE,DOCUMENTO,SITUACION) VALUES (5,'P',2,'20-03-2026',1,50,'F-5','0')");
                XArray codes = new XArray();
                codes.add(4);
                codes.add(5);
                // Payments 4 and 5 become one cheque of 150. Bank 1, series "A" and number 1001
                // are the values typed into the form later. The two dates appear on the page as
                // the issue and due dates.
                run(c, "CALL PAGOS_REALIZAR (?,?,?,?,?,?,?,?,?,?,?,?)", "PAGO", 1, new XDate(2026, 2, 28), "C",
                    new XDate(2026, 3, 31), "A", 1001, true, true, 11, "5720000000", codes);
            }
            CheckPrintForm[] form = new CheckPrintForm[1];
            EventQueue.invokeAndWait(() -> {
                // Errors are collected instead of shown, and checked to be empty after each step.
                window[0] = new ApplicationWindow("Contabilidad") {
                    // The initializer block runs after ApplicationWindow's constructor, so
                    // settings is still null while that constructor runs.
                    CompanySettings settings;

                    @Override
                    public void logError(Throwable e) {
                        errors.add(String.valueOf(e));
                    }

                    @Override
                    protected QueryDialog createSearch(String name) {
                        // The program's own searches, as AccountingFrame.createSearch gives them.
                        switch (name) {
                            case "BANCOS": return ContactsPanel.createContactSearch(this, settings);
                            case "CONTACTOS": return ContactosBaseForm.createContactosDefinition(this, settings);
                            case "TALONARIO": return ChequeBookFrame.createChequeList(this, settings);
                            default: return null;
                        }
                    }

                    @Override
                    public CompanySettings getSettings() {
                        return settings;
                    }

                    {
                        try {
                            setDatabaseName(null);
                            setConnection(connect("CONT_2026_1", "DBA", "SQL"));
                            settings = new CompanySettings(getConnection());
                        } catch (Exception e) {
                            throw new IllegalStateException(e);
                        }
                    }
                };
                form[0] = new CheckPrintForm(window[0], window[0].getSettings());
            });
            DataRow record = form[0].getWindow().getRecord();
            EventQueue.invokeAndWait(() -> {
                record.getCellByName("TIPO").setObject("C");
                // Validating BANCO is what makes the form read the bank's cheque format.
                record.getCellByName("BANCO").setObject(1);
                ((ValidatedTextField) record.getCellByName("BANCO")).validate(false);
                record.getCellByName("SERIE").setObject("A");
                record.getCellByName("NUMINI").setObject(1001);
            });
            assertEquals("[]", errors.toString());
            assertEquals(null, record.getValueByName("FORCHEQUE"));

            // Personal › Bancos then gives the bank its cheque format; the print window, still open
            // with the same bank, reads it again when ✓ checks its fields.
            Connection main = window[0].getConnection();
            // The change goes through the window's own connection while the form stays open.
            run(main, "UPDATE BANCOS SET FORCHEQUE=1 WHERE CODIGO=1");
            // runChecks is not public, so it is reached by reflection. It runs on the event
            // thread, and the cause of any failure is recorded.
            Method checks = FormDialog.class.getDeclaredMethod("runChecks");
            checks.setAccessible(true);
            EventQueue.invokeAndWait(() -> {
                try {
                    checks.invoke(form[0].getWindow());
                } catch (ReflectiveOperationException e) {
                    errors.add(String.valueOf(e.getCause()));
                }
            });
            assertEquals("[]", errors.toString());
            assertEquals(1, record.getValueByName("FORCHEQUE"));

            CheckPrintJob job = (CheckPrintJob) form[0].createTask(record);
            // The page is serialized and read as ISO-8859-1, one char per byte. The plain-ASCII
            // expected texts can then be found in the bytes.
            InsetBox page = job.createPages(new Rectangle(0, 0, 2000, 2800), window[0].getConnection(), record).pageAt(1);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(page);
            }
            String text = new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1);
            // " 150,00 " uses a decimal comma, and " CIENTO CINCUENTA " is the amount in words.
            for (String expected : new String[] {"Proveedor Dos", " 150,00 ", " CIENTO CINCUENTA ", "Madrid,  28 de febrero de 2026",
                    "31 de marzo de 2026"})
                assertTrue(text.contains(expected), expected);
        } finally {
            // The window's connection is closed and the window disposed on the event thread,
            // whether or not the test passed.
            if (window[0] != null)
                EventQueue.invokeAndWait(() -> {
                    try {
                        window[0].getConnection().close();
                    } catch (Exception e) {
                        errors.add(String.valueOf(e));
                    }
                    window[0].dispose();
                });
            TestCompany.restore(previous);
        }
    }
}
