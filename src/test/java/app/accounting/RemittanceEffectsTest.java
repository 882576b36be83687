package app.accounting;

import static app.accounting.TestCompany.connect;
import static app.accounting.TestCompany.onEventThread;
import static app.accounting.TestCompany.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import client.jdbc.ConnectionFactory;
import lib.util.XDate;

/**
 * Cobros › Remesas › Mantenimiento: an effect of the remittance, chosen in the Efectos grid, reads
 * its collection's situation (COBROS.SITUACION), which the effect's menu (paid, unpaid, claim, back
 * to collection) branches on.
 */
// A window test whose event thread is lost fails here instead of hanging the build.
@org.junit.jupiter.api.Timeout(value = 180, threadMode = org.junit.jupiter.api.Timeout.ThreadMode.SEPARATE_THREAD)
class RemittanceEffectsTest {

    @TempDir
    Path base;

    @Test
    void anEffectReadsItsCollectionSituation() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the remittance window needs a display (Xvfb)");
        Object previous = TestCompany.useFolder(base);
        List<String> errors = new ArrayList<>();
        ApplicationWindow[] window = new ApplicationWindow[1];
        try {
            TestCompany.create("Cobros SL", "B12345674", new XDate(2026, 1, 1), new XDate(2026, 12, 31));
            try (Connection c = ConnectionFactory.connect("jdbc:bd4://CONT_2026_1", "DBA", "SQL")) {
                run(c, "INSERT INTO BANCOS (CODIGO,TIPO) VALUES (1,'B')");
                run(c, "INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('B',1,'Banco Uno')");
                run(c, "INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('C',7,'Cliente Siete')");
                run(c, "INSERT INTO CLIENTES (CODIGO,TIPO) VALUES (7,'C')");
                // Situation '3' is the one the assertion below reads back.
                run(c, "INSERT INTO COBROS (CODIGO,CLIENTE,FECHAVEN,CAMBIO,IMPORTE,DOCUMENTO,SITUACION) VALUES (1,7,'20-03-2026',1,100,'F-1','3')");
                // TOTIMP 100 equals the one collection in the remittance.
                run(c, "INSERT INTO REMESAS (CODIGO,BANCO,TIPO,FECHA,CONTABLE,TOTALC,TOTPAG,TOTIMP) VALUES (1,1,'C','10-03-2026',FALSE,0,0,100)");
                run(c, "INSERT INTO COBROSREM (COBRO,REMESA,CLIENTE,FECHAVEN) VALUES (1,1,7,'20-03-2026')");
            }
            RemittanceWindow[] form = new RemittanceWindow[1];
            onEventThread(() -> {
                // A window with the program's searches, whose logged errors go into errors.
                window[0] = new ApplicationWindow("Contabilidad") {
                    // Filled in the instance initializer, which runs only after the
                    // ApplicationWindow constructor, so anything the superclass constructor calls
                    // sees it as null.
                    CompanySettings settings;

                    @Override
                    public void logError(Throwable e) {
                        errors.add(String.valueOf(e));
                    }

                    @Override
                    protected QueryDialog createSearch(String name) {
                        // The program's own searches, as AccountingFrame.createSearch gives them.
                        switch (name) {
                            case "BANCOS": case "CLIENTES": case "ContactosPorTipo":
                                return ContactsPanel.createContactSearch(this, settings);
                            case "FORMASPAGO": return PaymentMethodsFrame.describe(this);
                            case "COBROS": return CollectionsWindow.createCollectionsGrid(this, settings);
                            case "REMESAS": return RemittanceWindow.buildRemittanceList(this, settings);
                            // Any other search gives null.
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
                form[0] = new RemittanceWindow(window[0], window[0].getSettings());
                DataRow key = new DataRow("CODIGO");
                key.setValueByName("CODIGO", 1);
                // Opens remittance 1 by its key.
                form[0].edit(key);
            });
            RemittanceEffects effects = form[0].sideView;
            // The effects grid is filled by a later event: wait for it before choosing the effect.
            for (int i = 0; i < 50 && effects.getGrid().getRowCount() == 0; i++) {
                Thread.sleep(100);
                // An empty event lets queued events run between polls.
                onEventThread(() -> { });
            }
            onEventThread(() -> {
                try {
                    // Focusing the first cell chooses the effect that loadRecord then reads.
                    effects.getGrid().focusFirstCell();
                    effects.loadRecord();
                } catch (Exception e) {
                    errors.add(String.valueOf(e));
                }
            });
            assertEquals("[]", errors.toString());
            assertEquals(1, effects.getGrid().getRowCount());
            // statusField is private, so it is read by reflection.
            Field status = RemittanceEffects.class.getDeclaredField("statusField");
            status.setAccessible(true);
            // The unpaid collection (situation 3) is the one the menu offers to send back to collection.
            assertEquals("3", ((lib.util.ValueHolder) status.get(effects)).getObject());
        } finally {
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
