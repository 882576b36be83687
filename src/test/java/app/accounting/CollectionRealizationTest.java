package app.accounting;

import static app.accounting.TestCompany.call;
import static app.accounting.TestCompany.connect;
import static app.accounting.TestCompany.onEventThread;
import static app.accounting.TestCompany.rows;
import static app.accounting.TestCompany.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lib.util.XArray;
import lib.util.XDate;

// A window test whose event thread is lost fails here instead of hanging the build.
@org.junit.jupiter.api.Timeout(value = 180, threadMode = org.junit.jupiter.api.Timeout.ThreadMode.SEPARATE_THREAD)
class CollectionRealizationTest {

    @TempDir
    Path base;

    /**
     * One selected collection in the list given to COBROS_REALIZAR: code, client and amount, in
     * that order.
     */
    private static XArray item(int code, int client, String amount) {
        XArray a = new XArray();
        a.add(code);
        a.add(client);
        a.add(new BigDecimal(amount));
        return a;
    }

    /**
     * Cobros › Realización (COBROS_REALIZAR): the chosen pending collections are paid on the date,
     * the client's pending amount drops, and one entry is posted: a credit per collection to the
     * client's account and a debit of the total to the cash account; a collection already paid is
     * refused with the program's message. Through the window, a bank collection chosen by its bank
     * gives the dialog that the accept opens (set up in that action) the bank's account as
     * counterpart.
     */
    @Test
    void realizedCollectionsPostTheirEntry() throws Exception {
        Object previous = TestCompany.useFolder(base);
        ApplicationWindow[] window = new ApplicationWindow[1];
        try {
            TestCompany.create("Cobros SL", "B12345674", new XDate(2026, 1, 1), new XDate(2027, 4, 30));
            try (Connection c = connect("CONT_2026_1")) {
                try (Statement s = c.createStatement()) {
                    s.executeUpdate("CALL NIC_CREAR_CUENTAS_RAIZ");
                    s.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF,CUENTA) VALUES ('C',1,'Cliente Uno','4300000000')");
                    // PAGOSPDT is 350 = 100 + 250, the two pending collections, so paying both
                    // leaves 0.00.
                    s.executeUpdate("INSERT INTO CLIENTES (CODIGO,TIPO,PAGOSPDT) VALUES (1,'C',350)");
                    s.executeUpdate("INSERT INTO COBROS (CODIGO,CLIENTE,FECHAVEN,CAMBIO,IMPORTE,DOCUMENTO,SITUACION) VALUES (1,1,'15-01-2026',1,100,'F-1','0')");
                    s.executeUpdate("INSERT INTO COBROS (CODIGO,CLIENTE,FECHAVEN,CAMBIO,IMPORTE,DOCUMENTO,SITUACION) VALUES (2,1,'15-02-2026',1,250,'F-2','0')");
                }
                c.commit();
                XArray list = new XArray();
                list.add(item(1, 1, "100.00"));
                list.add(item(2, 1, "250.00"));
                // Pays both collections on 20-02-2026 with 5700000000 as the cash account that the
                // entry debits.
                call(c, "CALL COBROS_REALIZAR (?,?,?,?,?,?,?)", null, null, new XDate(2026, 2, 20), true, 8,
                    "5700000000", list);
                c.commit();

                assertEquals("2 20-02-2026;2 20-02-2026;", rows(c, "SELECT SITUACION,FECHAPAG FROM COBROS"));
                assertEquals("0.00;", rows(c, "SELECT PAGOSPDT FROM CLIENTES WHERE CODIGO=1"));
                String entry = rows(c, "SELECT LINEA,CUENTA,ESDEBE,VALOR,CONTRAP FROM APUNTES");
                assertEquals("1 4300000000 false 100.00 5700000000;2 4300000000 false 250.00 5700000000;"
                    + "3 5700000000 true 350.00 4300000000;", entry);
                assertEquals("350.00 350.00;", rows(c, "SELECT DEBE,HABER FROM ASIENTOS"));
                assertEquals("1;2;", rows(c, "SELECT COBRO FROM COBROSG"));

                // The same list again: both collections are already paid (SITUACION 2), so the
                // call is refused.
                SQLException again = assertThrows(SQLException.class, () -> call(c,
                    "CALL COBROS_REALIZAR (?,?,?,?,?,?,?)", null, null, new XDate(2026, 2, 21), true, 8,
                    "5700000000", list));
                assertTrue(again.getMessage().contains("Algún cobro de la selección ha cambiado."), again.getMessage());
                // Discards the refused call's work before the bank rows are added.
                c.rollback();
                // Bank contact 1 with its own account; collection 3 is managed by it through
                // GESTIPO 'B' and GESCODIGO 1.
                run(c, "INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF,CUENTA) VALUES ('B',1,'Banco Uno','5720000000')");
                run(c, "INSERT INTO COBROS (CODIGO,CLIENTE,FECHAVEN,CAMBIO,IMPORTE,DOCUMENTO,SITUACION,FORMAPAGO,GESTIPO,GESCODIGO)"
                    + " VALUES (3,1,'20-03-2026',1,130,'F-109','0',1,'B',1)");
            }
            // Skipped only here, so a headless run still checks the procedure part above.
            assumeFalse(GraphicsEnvironment.isHeadless(), "the realization window needs a display (Xvfb)");
            CobroRealizacionPager[] pager = new CobroRealizacionPager[1];
            onEventThread(() -> {
                window[0] = TestCompany.window("CONT_2026_1", new ArrayList<>());
                try {
                    pager[0] = new CobroRealizacionDialog(window[0], new CompanySettings(window[0].getConnection())).realizacionPager;
                } catch (SQLException e) {
                    throw new IllegalStateException(e);
                }
                pager[0].owner.execute();
            });
            CobroRealizacionPager view = pager[0];
            onEventThread(() -> {
                // Filters pending collections managed by bank 1, so only collection 3 is listed.
                view.getRecord().setValueByName("SITUACION", "P");
                view.getRecord().setValueByName("GESTIPO", "B");
                view.getRecord().setValueByName("GESCODIGO", 1);
                view.okListener.actionPerformed(null);
            });
            // Ticks row 0 and accepts, which opens the realization dialog.
            TestCompany.tickAndAccept(view.collectionTable, () -> view.okListener.actionPerformed(null), 0);
            RealizationWindow dialog = shown(view);
            // The counterpart is the bank's account, not the cash account used above.
            assertEquals("5720000000", dialog.counterpart.getObject());
            // "Generar asiento" unticked and ticked again: the bank's account is back.
            Field entry = RealizationWindow.class.getDeclaredField("generateEntry");
            entry.setAccessible(true);
            ObjectCheckBox generate = (ObjectCheckBox) entry.get(dialog);
            onEventThread(() -> {
                generate.doClick();
                generate.doClick();
            });
            assertEquals("5720000000", dialog.counterpart.getObject());
            // Unticked and the dialog closed: opened again, it has the bank's account again.
            onEventThread(() -> {
                generate.doClick();
                // Hidden with the box unticked; opened again, the dialog must not keep that state.
                dialog.setVisible(false);
            });
            TestCompany.tickAndAccept(view.collectionTable, () -> view.okListener.actionPerformed(null));
            assertEquals("true 5720000000", ((ObjectCheckBox) entry.get(shown(view))).isSelected() + " " + dialog.counterpart.getObject());
        } finally {
            // Disposing the window would end the process (its last window): only its connection closes.
            if (window[0] != null)
                window[0].closeConnection();
            TestCompany.restore(previous);
        }
    }

    /** The realization dialog once the accept has shown it and its deferred work has run. */
    private static RealizationWindow shown(CobroRealizacionPager view) throws Exception {
        Field dialog = CobroRealizacionPager.class.getDeclaredField("assignmentHelper");
        dialog.setAccessible(true);
        // Polls up to 50 × 100 ms = 5 s for the dialog to exist and be showing.
        for (int i = 0; i < 50 && (dialog.get(view) == null || !((RealizationWindow) dialog.get(view)).isShowing()); i++)
            Thread.sleep(100);
        // An empty task waits until work already queued on the event thread has run.
        onEventThread(() -> { });
        return (RealizationWindow) dialog.get(view);
    }
}
