package app.accounting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.event.WindowListener;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lib.util.XDate;

/**
 * The form Envíos SII (SiiWindow) as a user opens one send and then another: each send shows its
 * own invoices, on the tab that has them. Its own class: a JVM holds one company of TestCompany.
 */
@org.junit.jupiter.api.Timeout(value = 180, threadMode = org.junit.jupiter.api.Timeout.ThreadMode.SEPARATE_THREAD)
class SiiWindowTest {

    @TempDir
    Path base;

    /** The invoices in a tab's grid, marked with * when the tab is the one shown. */
    private static String numbers(ShipmentPanel panel) {
        // isShowing is true only for the tab on screen, not for a hidden one.
        StringBuilder out = new StringBuilder(panel.getTable().isShowing() ? "*" : "");
        for (DataRow row : panel.getTable().getRows())
            out.append(String.valueOf(row.getValueByName("SERIE")).trim()).append(row.getValueByName("NUMERO")).append(' ');
        return out.toString().trim();
    }

    @Test
    void eachSendShowsItsOwnInvoices() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the window needs a display (Xvfb)");
        Object previous = TestCompany.useFolder(base);
        List<String> errors = new ArrayList<>();
        // Arrays of length one let the event-thread lambdas assign these values and the finally
        // block reach them.
        ApplicationWindow[] window = new ApplicationWindow[1];
        try {
            TestCompany.create("Envios SII SL", "B12345674", new XDate(2025, 1, 1), new XDate(2026, 4, 30));
            try (Connection c = TestCompany.connect("CONT_2025_1")) {
                TestCompany.run(c, "INSERT INTO SIIENVIOS (CODIGO,NOMBRE,ESTADO) VALUES (1,'Facturas emitidas','Correcto')");
                TestCompany.run(c, "INSERT INTO SIIENVIOS (CODIGO,NOMBRE,ESTADO) VALUES (2,'Facturas recibidas','Correcto')");
                for (int n = 1; n <= 4; n++)
                    TestCompany.run(c, "INSERT INTO SIIIVAREP (ENVIO,ANYO,SERIE,NUMERO,ESTADO) VALUES (1,2025,'A',?,'Correcto')", n);
                for (int n = 1; n <= 3; n++)
                    TestCompany.run(c, "INSERT INTO SIIIVASOP (ENVIO,ANYO,SERIE,NUMERO,ESTADO) VALUES (2,2025,'R',?,'Correcto')", n);
            }
            SiiWindow[] form = new SiiWindow[1];
            TestCompany.onEventThread(() -> {
                window[0] = TestCompany.window("CONT_2025_1", errors);
                // Shown, as in the program: the grid of the tab on screen loads otherwise than a hidden one.
                window[0].setVisible(true);
                form[0] = new SiiWindow(window[0]);
                // The form is opened once with CODIGO unset before any send is chosen.
                form[0].edit(new DataRow("CODIGO"));
            });
            String[] shown = new String[4];
            for (int send = 1; send <= 2; send++) {
                // An effectively final copy of the loop counter, which the lambda needs.
                int code = send;
                TestCompany.onEventThread(() -> {
                    DataRow key = new DataRow("CODIGO");
                    key.setValueByName("CODIGO", code);
                    form[0].edit(key);
                });
                // An empty task after the edit, so anything the edit queued on the event thread
                // has run before the grids are read.
                TestCompany.onEventThread(() -> { });
                // Send 1 fills slots 0 and 1, and send 2 fills slots 2 and 3.
                shown[send * 2 - 2] = numbers(form[0].outputVatPanel);
                shown[send * 2 - 1] = numbers(form[0].inputVatPanel);
            }
            // Send 1 shows its four issued invoices on the output tab. Send 2 shows its three
            // received invoices on the input tab, and the other tab is empty.
            assertEquals("[*A1 A2 A3 A4, , , *R1 R2 R3]", Arrays.toString(shown));
            // Errors reported through the window must stay empty.
            assertEquals("[]", errors.toString());
        } finally {
            // A shown main window that closes releases the program's last window and ends the JVM.
            if (window[0] != null)
                for (WindowListener l : window[0].getWindowListeners())
                    window[0].removeWindowListener(l);
            TestCompany.dispose(window[0]);
            TestCompany.restore(previous);
        }
    }
}
