package app.accounting;

import static app.accounting.TestCompany.connect;
import static app.accounting.TestCompany.onEventThread;
import static app.accounting.TestCompany.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lib.util.XArray;
import lib.util.XDate;

class PaymentRealizationTest {

    /**
     * Static: all tests share one year and one connection, and each works on payments of its own
     * codes.
     */
    @TempDir
    static Path base;
    private static Object previousDir;
    private static Connection c;

    @AfterAll
    static void close() throws Exception {
        // The shared connection is closed before the folder state is restored.
        c.close();
        TestCompany.restore(previousDir);
    }

    /**
     * A company and year with its chart and a bank; supplier 1 has three payments (the third already
     * paid), supplier 2 two pending ones.
     */
    @BeforeAll
    static void year() throws Exception {
        previousDir = TestCompany.useFolder(base);
        TestCompany.create("Pagos SL", "B12345674", new XDate(2026, 1, 1), new XDate(2027, 4, 30));
        c = connect("CONT_2026_1");
        try (Statement s = c.createStatement()) {
            s.executeUpdate("CALL NIC_CREAR_CUENTAS_RAIZ");
            s.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF,CUENTA) VALUES ('P',1,'Proveedor Uno','4000000000')");
            // 181.5 = 121 + 60.5, the two pending payments; payment 3 is already paid (SITUACION
            // '2') and does not count.
            s.executeUpdate("INSERT INTO PROVEEDORES (CODIGO,TIPO,PAGOSPDT) VALUES (1,'P',181.5)");
            s.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF,CUENTA) VALUES ('B',1,'Banco','5720000000')");
            s.executeUpdate("INSERT INTO PAGOS (CODIGO,CONTIP,CONCOD,FECHAVEN,CAMBIO,IMPORTE,DOCUMENTO,SITUACION) VALUES (1,'P',1,'15-01-2026',1,121,'F-1','0')");
            s.executeUpdate("INSERT INTO PAGOS (CODIGO,CONTIP,CONCOD,FECHAVEN,CAMBIO,IMPORTE,DOCUMENTO,SITUACION) VALUES (2,'P',1,'15-02-2026',1,60.5,'F-2','0')");
            s.executeUpdate("INSERT INTO PAGOS (CODIGO,CONTIP,CONCOD,FECHAVEN,CAMBIO,IMPORTE,DOCUMENTO,SITUACION,FECHAPAG) VALUES (3,'P',1,'15-01-2026',1,99,'F-0','2','10-01-2026')");
            s.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF,CUENTA) VALUES ('P',2,'Proveedor Dos','4004000000')");
            // 150 = 100 + 50, payments 4 and 5.
            s.executeUpdate("INSERT INTO PROVEEDORES (CODIGO,TIPO,PAGOSPDT) VALUES (2,'P',150)");
            s.executeUpdate("INSERT INTO PAGOS (CODIGO,CONTIP,CONCOD,FECHAVEN,CAMBIO,IMPORTE,DOCUMENTO,SITUACION) VALUES (4,'P',2,'15-03-2026',1,100,'F-4','0')");
            s.executeUpdate("INSERT INTO PAGOS (CODIGO,CONTIP,CONCOD,FECHAVEN,CAMBIO,IMPORTE,DOCUMENTO,SITUACION) VALUES (5,'P',2,'20-03-2026',1,50,'F-5','0')");
        }
        c.commit();
    }

    /** CALL PAGOS_REALIZAR as PaymentRealizationModule makes it. */
    private static void realize(String mode, XDate billDue, String series, Integer number, int... payments) throws SQLException {
        XArray codes = new XArray();
        for (int code : payments) {
            codes.add(code);
        }
        try (PreparedStatement ps = c.prepareStatement("CALL PAGOS_REALIZAR (?,?,?,?,?,?,?,?,?,?,?,?)")) {
            // Bank 1, payment date 28-02-2026, concept 11 and counterpart 5720000000 are the
            // values the tests read back.
            Object[] p = {"PAGO", 1, new XDate(2026, 2, 28), mode, billDue, series, number, true, true, 11,
                "5720000000", codes};
            for (int i = 0; i < p.length; i++) {
                // Parameters are 1-based in JDBC.
                ps.setObject(i + 1, p[i]);
            }
            ps.executeQuery();
        }
        c.commit();
    }

    /**
     * Pagos › Realización, al contado: the chosen pending payments are paid from the bank on the
     * date and one entry is posted, a debit per payment to the supplier's account and a credit of
     * the total to the counterpart (the bank's account), and the supplier's pending amount drops; a
     * payment that is no longer pending is left out.
     */
    @Test
    void realizedPaymentsPostTheirEntry() throws Exception {
        // Payment 3 is asked for too, but it is no longer pending, so it is skipped.
        realize(null, null, null, null, 1, 2, 3);
        // Payment 3 keeps its own date and a null bank.
        assertEquals("1 2 28-02-2026 1;3 2 10-01-2026 null;2 2 28-02-2026 1;",
            rows(c, "SELECT CODIGO,SITUACION,FECHAPAG,BANCO FROM PAGOS WHERE CONTIP='P' AND CONCOD=1"));
        // 181.50 − 121.00 − 60.50 = 0.00.
        assertEquals("0.00;", rows(c, "SELECT PAGOSPDT FROM PROVEEDORES WHERE CODIGO=1"));
        assertEquals("1 true 121.00 5720000000 F-1;2 true 60.50 5720000000 F-2;",
            rows(c, "SELECT LINEA,ESDEBE,VALOR,CONTRAP,DOCUM FROM APUNTES WHERE CUENTA='4000000000'"));
        assertEquals("3 5720000000 false 181.50;", rows(c, "SELECT LINEA,CUENTA,ESDEBE,VALOR FROM APUNTES WHERE CONTRAP='4000000000'"));
    }

    /**
     * Pagos › Realización con cheques: one cheque of the bank, series and number given holds the
     * supplier's pending payments (TALONARIO keeps that number and whether its charge is posted),
     * PAGOSTAL links each payment to it, and its charge is posted to the bank.
     */
    @Test
    void paymentsByChequeIssueOneCheque() throws Exception {
        // Mode "C" pays by cheque; the due date 31-03-2026 becomes the cheque's FCARGO.
        realize("C", new XDate(2026, 3, 31), "A", 1001, 4, 5);
        assertEquals("C 1 A 1001 P 2 150.00 true 31-03-2026;",
            rows(c, "SELECT TIPO,BANCO,SERIE,NUMERO,CONTIP,CONCOD,IMPORTE,ASIENTO,FCARGO FROM TALONARIO"));
        assertEquals("1001 4;1001 5;", rows(c, "SELECT NUMERO,PAGO FROM PAGOSTAL"));
        // DOCUM is built from bank 1, series A and number 1001.
        assertEquals("5720000000 false 150.00 1-A.1001;",
            rows(c, "SELECT CUENTA,ESDEBE,VALOR,DOCUM FROM APUNTES WHERE CONTRAP='4004000000'"));
    }

    /**
     * Pagos › Realización in its window: the bank typed in fills the counterpart with its account,
     * and a cash payment's counterpart typed over it (5700000000) is the one credited, the bank
     * still found.
     */
    @Test
    void aCounterpartTypedOverTheBanksIsCredited() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the window needs a display (Xvfb)");
        try (Statement s = c.createStatement()) {
            // Supplier 3 gets its own account, so its entry is not mixed with supplier 1's.
            s.executeUpdate("INSERT INTO CUENTAS (CODIGO,NIVEL,NOMBRE) VALUES ('4000000003',10,'Proveedor Tres')");
            s.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF,CUENTA) VALUES ('P',3,'Proveedor Tres','4000000003')");
            s.executeUpdate("INSERT INTO PROVEEDORES (CODIGO,TIPO,PAGOSPDT) VALUES (3,'P',30)");
            s.executeUpdate("INSERT INTO PAGOS (CODIGO,CONTIP,CONCOD,FECHAVEN,CAMBIO,IMPORTE,DOCUMENTO,SITUACION) VALUES (60,'P',3,'15-06-2026',1,30,'F-60','0')");
        }
        c.commit();
        List<String> errors = new ArrayList<>();
        ApplicationWindow[] window = new ApplicationWindow[1];
        FormDialog[] panel = new FormDialog[1];
        DataRow[] record = new DataRow[1];
        try {
            onEventThread(() -> {
                window[0] = TestCompany.window("CONT_2026_1", errors);
                try {
                    panel[0] = new PaymentRealizationModule(window[0], new CompanySettings(window[0].getConnection())).getPanel();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                DataRow r = record[0] = panel[0].getRecord();
                // June holds only payment 60 (due 15-06-2026).
                r.setValueByName("FECHAINI", new XDate(2026, 6, 1));
                r.setValueByName("FECHAFIN", new XDate(2026, 6, 30));
                r.setValueByName("FECHAPAG", new XDate(2026, 6, 15));
                r.setValueByName("GENASIENTO", true);
                r.setValueByName("CONCEP", 11);
                r.setValueByName("BANCO", 1);
                ((ValidatedTextField) r.getCellByName("BANCO")).validate(false);
            });
            assertEquals("5720000000", record[0].getValueByName("CONTRAP"));
            onEventThread(() -> {
                // Set after the bank was validated, so this account is the one credited.
                record[0].setValueByName("CONTRAP", "5700000000");
                panel[0].okListener.actionPerformed(null);
            });
        } finally {
            TestCompany.dispose(window[0]);
        }
        assertEquals("[]", errors.toString());
        try (Connection check = connect("CONT_2026_1")) {
            // BANCO is still 1 although the counterpart was typed over.
            assertEquals("2 1;", rows(check, "SELECT SITUACION,BANCO FROM PAGOS WHERE CODIGO=60"));
            assertEquals("false 30.00 4000000003;",
                rows(check, "SELECT ESDEBE,VALOR,CONTRAP FROM APUNTES WHERE CUENTA='5700000000'"));
        }
    }

    /**
     * Pagos › Mantenimiento: a rate typed in Cambio (1, as the new record shows it) is kept and
     * saved, so Realización can multiply the amount by it.
     */
    @Test
    void aRateTypedInThePaymentsWindowIsSaved() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the window needs a display (Xvfb)");
        List<String> errors = new ArrayList<>();
        ApplicationWindow[] window = new ApplicationWindow[1];
        try {
            onEventThread(() -> {
                window[0] = TestCompany.window("CONT_2026_1", errors);
                PaymentWindow frame;
                try {
                    frame = new PaymentWindow(window[0], new CompanySettings(window[0].getConnection()));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                // edit(null) starts a new record.
                frame.edit(null);
                DataRow r = frame.getCurrentTable().getRecord();
                r.setValueByName("CONTIP", "P");
                r.setValueByName("CONCOD", 2);
                r.setValueByName("DOCUMENTO", "F-9");
                r.setValueByName("FECHADOC", new XDate(2026, 7, 1));
                r.setValueByName("FECHAVEN", new XDate(2026, 7, 15));
                r.setValueByName("IMPORTE", new java.math.BigDecimal("40"));
                ValidatedTextField rate = (ValidatedTextField) r.getCellByName("CAMBIO");
                // Typed as text and validated, as a user would enter it, rather than set as a
                // value.
                rate.setText("1");
                rate.validate(false);
                frame.getCurrentTable().getSaveListener().actionPerformed(null);
            });
        } finally {
            TestCompany.dispose(window[0]);
        }
        assertEquals("[]", errors.toString());
        try (Connection check = connect("CONT_2026_1")) {
            String payments = rows(check, "SELECT DOCUMENTO,CAMBIO,IMPORTE FROM PAGOS WHERE CONTIP='P' AND CONCOD=2");
            // contains, because supplier 2 also has payments 4 and 5; CAMBIO is stored with six
            // decimals.
            assertTrue(payments.contains("F-9 1.000000 40.00;"), payments);
        }
    }
}
