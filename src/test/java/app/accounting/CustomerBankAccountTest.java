package app.accounting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import client.jdbc.ConnectionFactory;
import lib.util.XDate;

/**
 * Personal › Clientes › Mantenimiento: the default bank account typed in "Económicos" for a new
 * client is stored as its account 1, which CUEBAN names, so that Remesa a disco finds its IBAN.
 */
// A window test whose event thread is lost fails here instead of hanging the build.
@org.junit.jupiter.api.Timeout(value = 180, threadMode = org.junit.jupiter.api.Timeout.ThreadMode.SEPARATE_THREAD)
class CustomerBankAccountTest {

    @TempDir
    Path base;

    @Test
    void aNewClientKeepsItsDefaultBankAccount() throws Exception {
        // Checked before the folder switch, so a skipped run has nothing to restore.
        assumeFalse(GraphicsEnvironment.isHeadless(), "the clients window needs a display (Xvfb)");
        Object previous = TestCompany.useFolder(base);
        List<String> errors = new ArrayList<>();
        ApplicationWindow[] window = new ApplicationWindow[1];
        try {
            TestCompany.create("Cobros SL", "B12345674", new XDate(2026, 1, 1), new XDate(2027, 4, 30));
            try (Connection c = ConnectionFactory.connect("jdbc:bd4://CONT_2026_1", "DBA", "SQL")) {
                // The client's account 4300000001 hangs from 4300, which a new company's chart lacks.
                String have = ";" + TestCompany.rows(c, "SELECT CODIGO FROM CUENTAS");
                for (String account : new String[] {"4", "43", "430", "4300"})
                    if (!have.contains(";" + account + ";"))
                        TestCompany.run(c, "INSERT INTO CUENTAS (CODIGO,NIVEL,NOMBRE) VALUES (?,?,?)", account, account.length(), "Clientes");
            }
            CustomerPage[] page = new CustomerPage[1];
            TestCompany.onEventThread(() -> {
                window[0] = TestCompany.window("CONT_2026_1", errors);
                try {
                    page[0] = new CustomerPage(window[0], new CompanySettings(window[0].getConnection()));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                page[0].edit(null);
            });
            CustomerForm form = page[0].accountList;
            TestCompany.onEventThread(() -> {
                form.name.setObject("Cliente Nuevo");
                form.iban.setObject("ES7921000813610123456789");
                form.bic.setObject("CAIXESBBXXX");
                form.mandateId.setObject("MAND-1");
                form.signatureDate.setObject(new XDate(2026, 1, 15));
                form.bankName.setObject("SABADELL NUEVE");
                // Tab from Banco goes to Código, and Guardar leaves it.
                form.code.validate(false);
                form.getSaveListener().actionPerformed(null);
            });
            // The window reports its errors into this list; it stays empty only if the save raised
            // none.
            assertEquals("[]", errors.toString());
            try (Connection c = ConnectionFactory.connect("jdbc:bd4://CONT_2026_1", "DBA", "SQL")) {
                // CUEBAN 1 names the client's bank account with code 1 in CLICUBAN.
                assertEquals("1 1;", TestCompany.rows(c, "SELECT CODIGO,CUEBAN FROM CLIENTES"));
                assertEquals("1 1 ES7921000813610123456789 CAIXESBBXXX MAND-1 15-01-2026 SABADELL NUEVE;",
                    TestCompany.rows(c, "SELECT CLIENTE,CODIGO,IBAN,BIC,IDMANDATO,FECHAFIRMA,NOMBRE FROM CLICUBAN"));
            }
        } finally {
            // Runs even when the save fails, so the window does not outlive the test.
            TestCompany.dispose(window[0]);
            TestCompany.restore(previous);
        }
    }
}
