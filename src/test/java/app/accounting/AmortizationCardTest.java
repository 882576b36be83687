package app.accounting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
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

    private static void run(Connection c, String sql, Object... params) throws Exception {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++)
                ps.setObject(i + 1, params[i]);
            if (ps.execute()) {
                ResultSet rs = ps.getResultSet();
                while (rs.next()) { }
            }
        }
        c.commit();
    }

    private static void onEventThread(Runnable r) throws Exception {
        EventQueue.invokeAndWait(r);
        for (int i = 0; i < 4; i++)
            EventQueue.invokeAndWait(() -> { });
    }

    @Test
    void aNewCardShowsItsPendingAmount() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the card window needs a display (Xvfb)");
        Field dir = DataDirectory.class.getDeclaredField("jarDir");
        dir.setAccessible(true);
        Object previous = dir.get(null);
        dir.set(null, base.toString() + File.separator);
        ProcedureRegistry.registerProcedures();
        ActionRegistry.registerActions();
        List<String> errors = new ArrayList<>();
        MainWindow2[] window = new MainWindow2[1];
        try {
            DatabaseCreator.createDatabase("CONT", false);
            try (Connection c = ConnectionFactory.connect("jdbc:bd4://CONT", "DBA", "SQL")) {
                FiscalYearCreator.runSchemaScript(new FiscalYearCreator(), c, "/apl/cont/prog/cont.txt");
                run(c, "INSERT INTO VERSION (CODIGO,NOMBRE) VALUES (1,'8.3.1')");
                run(c, "INSERT INTO PAISES (CODIGO,NOMBRE) VALUES ('ES','España')");
                run(c, "CALL CREAR_EMPRESA (?,?,?,?,?,?,?,?,?,?,?,?)", "Activos SL", "B55667788", "ES", "Calle 4",
                    null, "28004", "Madrid", "Madrid", null, 10, new XDate(2026, 1, 1), new XDate(2026, 12, 31));
            }
            try (Connection c = ConnectionFactory.connect("jdbc:bd4://CONT_2026_1", "DBA", "SQL")) {
                run(c, "CALL NIC_CREAR_CUENTAS_RAIZ");
                run(c, "CALL CUENTASMOV_IMPORTAR (?,?)", "2130000001", "Torno");
                run(c, "CALL CUENTASMOV_IMPORTAR (?,?)", "2813000001", "Torno");
                run(c, "CALL CUENTASMOV_IMPORTAR (?,?)", "6810000000", "Amortización");
            }
            AmortizationForm[] form = new AmortizationForm[1];
            onEventThread(() -> {
                window[0] = new MainWindow2("Contabilidad") {
                    CompanySettings settings;

                    @Override
                    public void logError(Throwable e) {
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
                form[0] = new AmortizationForm(window[0], window[0].getSettings());
                form[0].edit(null);
            });
            AmortizationForm f = form[0];
            AmortizationCard card = f.linesGrid;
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
                card.initialCostField.setObject(new BigDecimal("1200.00"));
                card.residualValueField.setObject(new BigDecimal("200.00"));
                card.coefficientField.setObject(new BigDecimal("10.00"));
                card.getSaveListener().actionPerformed(null);
            });
            assertEquals("[]", errors.toString());
            Field pending = AmortizationCard.class.getDeclaredField("pendingField");
            pending.setAccessible(true);
            // Before the first run nothing is amortized: pending is the cost less the residual.
            assertEquals(new BigDecimal("1000.00"), ((DecimalField) pending.get(card)).getDecimal());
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
            dir.set(null, previous);
        }
    }
}
