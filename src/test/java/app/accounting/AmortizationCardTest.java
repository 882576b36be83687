package app.accounting;

import static app.accounting.TestCompany.connect;
import static app.accounting.TestCompany.onEventThread;
import static app.accounting.TestCompany.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import client.jdbc.ConnectionFactory;
import lib.util.XDate;

/**
 * Contable › Amortizaciones › Fichas: a new card saved from the window shows its pending amount
 * (cost less residual) before any run, as the card reads it back later.
 */
// A window test whose event thread is lost fails here instead of hanging the build.
@org.junit.jupiter.api.Timeout(value = 180, threadMode = org.junit.jupiter.api.Timeout.ThreadMode.SEPARATE_THREAD)
class AmortizationCardTest {

    @TempDir
    Path base;

    @Test
    void aNewCardShowsItsPendingAmount() throws Exception {
        // Without a display the test is skipped rather than failed.
        assumeFalse(GraphicsEnvironment.isHeadless(), "the card window needs a display (Xvfb)");
        Object previous = TestCompany.useFolder(base);
        List<String> errors = new ArrayList<>();
        // One-element arrays let the event-thread lambdas hand the window and form back, and let
        // the finally block reach the window.
        ApplicationWindow[] window = new ApplicationWindow[1];
        try {
            TestCompany.create("Activos SL", "B55667788", new XDate(2026, 1, 1), new XDate(2026, 12, 31));
            // The card's accounts are imported on a connection of their own, closed before the
            // window opens its own.
            try (Connection c = ConnectionFactory.connect("jdbc:bd4://CONT_2026_1", "DBA", "SQL")) {
                run(c, "CALL NIC_CREAR_CUENTAS_RAIZ");
                // 2130000001 and 2813000001 become the card's from and to accounts, and 6810000000
                // its CUDOTAC.
                run(c, "CALL CUENTASMOV_IMPORTAR (?,?)", "2130000001", "Torno");
                run(c, "CALL CUENTASMOV_IMPORTAR (?,?)", "2813000001", "Torno");
                run(c, "CALL CUENTASMOV_IMPORTAR (?,?)", "6810000000", "Amortización");
            }
            AmortizationForm[] form = new AmortizationForm[1];
            onEventThread(() -> {
                window[0] = new ApplicationWindow("Contabilidad") {
                    CompanySettings settings;

                    @Override
                    public void logError(Throwable e) {
                        // Errors are collected, not thrown, and must be empty once the card is
                        // saved.
                        errors.add(String.valueOf(e));
                    }

                    @Override
                    protected QueryDialog createSearch(String name) {
                        // The program's own searches, as AccountingFrame.createSearch gives them.
                        switch (name) {
                            case "AMORMET": return AmortizationTypesForm.createAmortMethodsTable(this);
                            case "AMORTIP": return AmortizationTypesForm.createAmortTypesTable(this);
                            case "AMORTIZ": return AmortizationForm.createListWindow(this, settings);
                            case "CUENTASMOV": return CuentasModule.createCuentasMovimiento(this, settings);
                            // Any other search name gives no dialog.
                            default: return null;
                        }
                    }

                    @Override
                    public CompanySettings getSettings() {
                        return settings;
                    }

                    {
                        // This initializer runs after the ApplicationWindow constructor, so
                        // settings is still null while that constructor runs.
                        try {
                            setDatabaseName(null);
                            setConnection(connect("CONT_2026_1", "DBA", "SQL"));
                            // The settings are read through the window's own connection.
                            settings = new CompanySettings(getConnection());
                        } catch (Exception e) {
                            throw new IllegalStateException(e);
                        }
                    }
                };
                form[0] = new AmortizationForm(window[0], window[0].getSettings());
                form[0].edit(null);
            });
            AmortizationForm f = form[0];
            AmortizationCard card = f.card;
            // The type is set and validated in a pass of its own, before the next pass fills the
            // record.
            onEventThread(() -> {
                f.typeField.setObject(4);
                f.typeField.validate(false);
            });
            onEventThread(() -> {
                DataRow record = card.getRecord();
                f.codeField.setObject(1);
                record.getCellByName("NOMBRE").setObject("Torno");
                record.getCellByName("FECHAADQ").setObject(new XDate(2026, 1, 1));
                record.getCellByName("CUDOTAC").setObject("6810000000");
                f.fromField.setObject("2130000001");
                f.toField.setObject("2813000001");
                f.decimalField.setObject(1);
                card.commissioningDateField.setObject(new XDate(2026, 1, 1));
                // Cost 1200.00 and residual 200.00 give the pending 1000.00 checked below.
                card.initialCostField.setObject(new BigDecimal("1200.00"));
                card.residualValueField.setObject(new BigDecimal("200.00"));
                card.coefficientField.setObject(new BigDecimal("10.00"));
                // Saving goes through the same listener the window's save action uses.
                card.getSaveListener().actionPerformed(null);
            });
            assertEquals("[]", errors.toString());
            // pendingField is private, so it is read by reflection.
            Field pending = AmortizationCard.class.getDeclaredField("pendingField");
            pending.setAccessible(true);
            // Before the first run nothing is amortized: pending is the cost less the residual.
            assertEquals(new BigDecimal("1000.00"), ((DecimalField) pending.get(card)).getDecimal());
            // Amortizaciones › Cambio factor lists the card, which is neither finished nor written off.
            ChangeAmortizationFactorWindow[] factor = new ChangeAmortizationFactorWindow[1];
            onEventThread(() -> factor[0] = new ChangeAmortizationFactorWindow(window[0], window[0].getSettings()));
            assertEquals(true, factor[0].factorPanelTable.hasRows());
        } finally {
            // The window is null if its creation failed, and then there is nothing to close.
            if (window[0] != null)
                EventQueue.invokeAndWait(() -> {
                    try {
                        // A failed close is recorded rather than thrown, so dispose still runs.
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
