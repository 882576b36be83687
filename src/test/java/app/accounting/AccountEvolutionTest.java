package app.accounting;

import static app.accounting.TestCompany.connect;
import static app.accounting.TestCompany.onEventThread;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lib.util.XDate;

// A window test whose event thread is lost fails here instead of hanging the build.
@org.junit.jupiter.api.Timeout(value = 180, threadMode = org.junit.jupiter.api.Timeout.ThreadMode.SEPARATE_THREAD)
class AccountEvolutionTest {

    @TempDir
    Path base;

    /**
     * Contable › Cuentas › Evolución anual: Limpiar (run off the event thread, as the button runs it)
     * brings back Tipo Ingresos with the account that it gives, 7, and its name, from Gastos and from
     * Cuenta with an account typed.
     */
    @Test
    void clearingBringsBackTheTypeAndItsAccount() throws Exception {
        // Returns the folder in use before, which finally restores.
        Object previous = TestCompany.useFolder(base);
        // An array so the event-thread lambda can set it and finally can read it.
        ApplicationWindow[] window = new ApplicationWindow[1];
        try {
            TestCompany.create("Evolucion SL", "B12345674", new XDate(2026, 1, 1), new XDate(2026, 12, 31));
            try (Connection c = connect("CONT_2026_1"); Statement s = c.createStatement()) {
                s.executeUpdate("CALL NIC_CREAR_CUENTAS_RAIZ");
                c.commit();
            }
            // Checked after the company is made, so the data setup runs even without a display;
            // headless runs skip instead of failing.
            assumeFalse(GraphicsEnvironment.isHeadless(), "the dialog needs a display (Xvfb)");
            AccountEvolutionDialog[] dialog = new AccountEvolutionDialog[1];
            onEventThread(() -> {
                window[0] = TestCompany.window("CONT_2026_1", new ArrayList<>());
                try {
                    dialog[0] = (AccountEvolutionDialog) new AccountEvolutionReport(window[0],
                        new CompanySettings(window[0].getConnection())).window;
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            // type is private in the dialog, so it is read by reflection.
            Field field = AccountEvolutionDialog.class.getDeclaredField("type");
            field.setAccessible(true);
            OptionGroup type = (OptionGroup) field.get(dialog[0]);
            // "6" is Tipo Gastos; null stands for Cuenta with an account typed in.
            for (Object chosen : new Object[] { "6", null }) {
                onEventThread(() -> {
                    type.setObject(chosen);
                    if (chosen == null)
                        dialog[0].getRecord().setValueByName("CUENTA", "5720001");
                });
                // Called from the test thread on purpose, since the button runs it off the event
                // thread.
                dialog[0].resetRecord();
                // An empty task on the event thread runs after what resetRecord queued there, so
                // the record is read once that is done.
                onEventThread(() -> { });
                DataRow shown = dialog[0].getRecord();
                assertEquals("7 7 VENTAS E INGRESOS", type.getObject() + " " + shown.getValueByName("CUENTA") + " "
                    + shown.getValueByName("NOMBRE"));
            }
        } finally {
            // Only if the window was built; a skipped or failed setup leaves it null.
            if (window[0] != null)
                window[0].closeConnection();
            TestCompany.restore(previous);
        }
    }
}
