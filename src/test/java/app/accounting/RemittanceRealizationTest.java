package app.accounting;

import static app.accounting.TestCompany.onEventThread;
import static app.accounting.TestCompany.rows;
import static app.accounting.TestCompany.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import client.jdbc.ConnectionFactory;
import lib.util.XDate;

/**
 * Cobros › Remesas › Realización: the dialog that the accept opens shows its options' texts, and
 * "Listar remesa" and "Crear archivo en disco" ticked there are followed by the listing and the
 * disk file of the remittance made, which holds the ticked collection only.
 */
// A window test whose event thread is lost fails here instead of hanging the build.
@org.junit.jupiter.api.Timeout(value = 180, threadMode = org.junit.jupiter.api.Timeout.ThreadMode.SEPARATE_THREAD)
class RemittanceRealizationTest {

    @TempDir
    Path base;

    @Test
    void theTickedOptionsFollowTheRemittance() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the remittance window needs a display (Xvfb)");
        Object previous = TestCompany.useFolder(base);
        List<String> errors = new ArrayList<>();
        // Synchronized because the follow-ups may be added from a thread other than the test
        // thread, which reads the list.
        List<String> followUps = Collections.synchronizedList(new ArrayList<>());
        ApplicationWindow[] window = new ApplicationWindow[1];
        try {
            TestCompany.create("Cobros SL", "B12345674", new XDate(2026, 1, 1), new XDate(2027, 4, 30));
            try (Connection c = ConnectionFactory.connect("jdbc:bd4://CONT_2026_1", "DBA", "SQL")) {
                run(c, "INSERT INTO BANCOS (CODIGO,TIPO,RLIMITE,RACTUAL) VALUES (1,'B',10000,0)");
                run(c, "INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('B',1,'Banco Uno')");
                run(c, "INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('C',7,'Cliente Siete')");
                run(c, "INSERT INTO CLIENTES (CODIGO,TIPO,MONEDA) VALUES (7,'C',1)");
                run(c, "INSERT INTO FORMASPAGO (CODIGO,NOMBRE,TIPO,RECIBOS) VALUES (2,'Recibo',2,FALSE)");
                run(c, "INSERT INTO COBROS (CODIGO,CLIENTE,FECHAVEN,CAMBIO,IMPORTE,DOCUMENTO,SITUACION,FORMAPAGO)"
                    + " VALUES (1,7,'20-03-2026',1,100,'F-1','0',2)");
                run(c, "INSERT INTO COBROS (CODIGO,CLIENTE,FECHAVEN,CAMBIO,IMPORTE,DOCUMENTO,SITUACION,FORMAPAGO)"
                    + " VALUES (2,7,'25-03-2026',1,50,'F-2','0',2)");
            }
            RemittanceTask[] task = new RemittanceTask[1];
            onEventThread(() -> {
                window[0] = new ApplicationWindow("Contabilidad") {
                    @Override
                    public void logError(Throwable e) {
                        errors.add(String.valueOf(e));
                    }

                    @Override
                    protected QueryDialog createSearch(String tableName) {
                        return new QueryDialog(this, tableName, tableName, 10, 40);
                    }

                    // The listing and the process are recorded instead of run. The assertion
                    // expects the report "REMESAS" first, then the process "RemesasDisco", each
                    // with its parameters.
                    @Override
                    public void runReport(String name, DataRow parameters) {
                        followUps.add(name + " " + parameters);
                    }

                    @Override
                    public void runProcess(String name, DataRow parameters) {
                        followUps.add(name + " " + parameters);
                    }
                };
                try {
                    window[0].setDatabaseName(null);
                    window[0].setCredentials("DBA", "SQL");
                    window[0].setConnection(window[0].connect("CONT_2026_1", "DBA", "SQL"));
                    task[0] = new RemittanceTask(window[0], new CompanySettings(window[0].getConnection()));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                task[0].execute();
            });
            // view is set by execute, which ran on the event thread above.
            CollectAllRemittances view = task[0].view;
            // Accept on the selection tab lists the collections; accept on the list opens the dialog.
            onEventThread(() -> view.okListener.actionPerformed(null));
            // Only row 0 (F-1) is ticked before accepting. F-2 is listed but left unticked.
            TestCompany.tickAndAccept(view.collectionTable, () -> view.okListener.actionPerformed(null), 0);
            // The dialog sits in a private field, so it is read by reflection. It is assigned
            // inside the accept action, so it is polled rather than read once.
            Field formField = CollectAllRemittances.class.getDeclaredField("form");
            formField.setAccessible(true);
            // The loop below waits up to 50 × 100 ms = 5 s for the dialog to be showing with its
            // texts set.
            RemittanceRealizationDialog[] form = new RemittanceRealizationDialog[1];
            // The dialog is built and shown in the accept action: its texts come through the event
            // queue while it is open.
            for (int i = 0; i < 50 && (form[0] == null || !form[0].isShowing()
                || form[0].listButton.getText().isEmpty()); i++) {
                Thread.sleep(100);
                form[0] = (RemittanceRealizationDialog) formField.get(view);
            }
            assertEquals("Crear archivo en disco|Listar remesa",
                form[0].createFileButton.getText() + "|" + form[0].listButton.getText());
            onEventThread(() -> {
                form[0].typeField.setObject("C");
                form[0].bankField.setObject(1);
                // Entry generation is turned off, so only the listing and the disk file are
                // expected as follow-ups.
                form[0].generateEntryButton.setSelected(false);
                // doClick toggles these options on, in the same order as the expected follow-ups.
                form[0].createFileButton.doClick();
                form[0].listButton.doClick();
                ((NavigationToolBar) form[0].getToolBar()).acceptButton.doClick();
            });
            // The wait ends at two follow-ups, at the first error, or after 10 s.
            for (int i = 0; i < 100 && followUps.size() < 2 && errors.isEmpty(); i++) {
                Thread.sleep(100);
            }
            assertEquals("[]", errors.toString());
            assertEquals("[REMESAS 1, C, RemesasDisco 1, C]", followUps.toString());
            // F-2 is listed but not ticked: it stays out of the remittance.
            try (Connection c = ConnectionFactory.connect("jdbc:bd4://CONT_2026_1", "DBA", "SQL")) {
                // The COBROSREM rows can appear after the follow-ups have fired, so they are
                // polled for up to 5 s.
                for (int i = 0; i < 50 && rows(c, "SELECT COBRO FROM COBROSREM").isEmpty(); i++) {
                    Thread.sleep(100);
                }
                // The result is remittance 1 with a total of 100.00 (F-1 only) and a single
                // COBROSREM row for collection 1. Rows of one query end in ";", so the expected
                // text is "1 100.00;" followed by "1;".
                assertEquals("1 100.00;1;", rows(c, "SELECT CODIGO,TOTALC FROM REMESAS") + rows(c, "SELECT COBRO FROM COBROSREM"));
            }
        } finally {
            // The dialog made the window displayable: disposing it would close the last window,
            // which ends the process; its connection is closed only.
            if (window[0] != null)
                onEventThread(() -> {
                    try {
                        // Failures while closing are ignored so that the folder setting is still
                        // restored.
                        window[0].closeConnection();
                    } catch (Exception ignore) {
                    }
                });
            TestCompany.restore(previous);
        }
    }
}
