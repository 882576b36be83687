package app.accounting;

import static app.accounting.TestCompany.onEventThread;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.WindowListener;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import client.jdbc.ConnectionFactory;
import lib.util.ConstantValue;
import lib.util.XDate;

/** A maintenance form of the framework (FormFrame with a FormTab) on a company-year database. */
// A window test whose event thread is lost fails here instead of hanging the build.
@org.junit.jupiter.api.Timeout(value = 180, threadMode = org.junit.jupiter.api.Timeout.ThreadMode.SEPARATE_THREAD)
class FormFrameTest {
    /**
     * Static, so both tests share one folder; each works on its own company-year database.
     */
    @TempDir
    static Path base;

    /** The withholding types form: code, name (required), percent and account with its name. */
    static class TypesFrame extends FormFrame {
        final IntegerField code = new IntegerField(2);
        final ValidatedTextField name = new ValidatedTextField(30);
        final DecimalField percent = new DecimalField(4, 2);
        final ValidatedTextField account = new ValidatedTextField(10);
        final ValidatedTextField accountName = new ValidatedTextField(40);
        final FormTab tab;

        TypesFrame(ApplicationWindow window) {
            super(window);
            // The user answers "Sí" to the form's save and delete questions.
            tab = new FormTab(this, "TIPOSRET", "Tipos de retención") {
                // Answering here keeps a modal question from blocking the event thread.
                @Override
                public boolean confirmSave() {
                    return true;
                }

                @Override
                public boolean confirmDelete() {
                    return true;
                }
            };
            DataRow row = tab.getRecord();
            row.setValueByName("CODIGO", code);
            row.setValueByName("NOMBRE", name);
            row.setValueByName("PORCENT", percent);
            row.setValueByName("CUENTA", account);
            // Records are found by this key, as edit(key) does below.
            tab.setPrimaryKey("CODIGO");
            // An empty name is refused with "Es necesario introducir: Nombre", asserted below.
            tab.requireField(name, "Nombre");
            // The account is checked against CUENTAS and its name shown in accountName, which has
            // no column of its own in TIPOSRET.
            AccountRegistry.registerBasicAccount(tab, account, accountName, "Cuenta");
            GridFormPanel panel = new GridFormPanel();
            panel.addFieldRow("Código:", code);
            panel.addFieldRow("Nombre:", name);
            panel.addFieldRow("Porcentaje:", percent);
            panel.addFieldWithExtra("Cuenta:", account, accountName);
            getContentPane().add(panel);
        }
    }

    /** A customer: CONTACTOS with its CLIENTES row as a detail table, as CustomerForm has it. */
    static class CustomerFrame extends FormFrame {
        final IntegerField code = new IntegerField(5);
        final ValidatedTextField name = new ValidatedTextField(40);
        final ObjectCheckBox tax = new ObjectCheckBox(" Con IVA");
        final FormTab tab;

        CustomerFrame(ApplicationWindow window) {
            super(window);
            tab = new FormTab(this, "CONTACTOS", "Clientes") {
                @Override
                public boolean confirmSave() {
                    return true;
                }

                @Override
                public boolean confirmDelete() {
                    return true;
                }
            };
            DataRow row = tab.getRecord();
            // Every record of this form is a customer, so TIPO is half of the key.
            row.setColumn("TIPO", new ConstantValue("C"));
            row.setColumn("CODIGO", code);
            row.setColumn("NOMBREF", name);
            tab.setPrimaryKey("TIPO,CODIGO");
            DataRow detail = new DataRow();
            detail.setColumn("CODIGO", code);
            detail.setColumn("IVA", tax);
            // Both rows share the code field, so the CLIENTES row always gets the same CODIGO as
            // its CONTACTOS row.
            tab.addDetailTable("CODIGO", detail, "CLIENTES");
            // As PartyDetailForm: new customers are taxed by default.
            tab.setFieldDefault(tax, Boolean.TRUE);
            GridFormPanel panel = new GridFormPanel();
            panel.addFieldRow("Código:", code);
            panel.addFieldRow("Nombre fiscal:", name);
            getContentPane().add(panel);
        }
    }

    /** The withholding types as lines: a list of the saved rows above the fields (EditTab). */
    static class TypesListFrame extends FormFrame {
        final IntegerField code = new IntegerField(2);
        final ValidatedTextField name = new ValidatedTextField(30);
        final EditTab tab;

        TypesListFrame(ApplicationWindow window) {
            super(window);
            tab = new EditTab(this, "TIPOSRET", "Tipos de retención");
            tab.getRecord().setValueByName("CODIGO", code);
            tab.getRecord().setValueByName("NOMBRE", name);
            tab.setPrimaryKey("CODIGO");
            tab.createGrid(1).addTextColumn("CODIGO", "Código", 2, "CODIGO");
            getContentPane().add(tab.getGrid());
        }
    }

    /**
     * NOMBRE and CUENTA are trimmed because CHAR values come back padded; the rollback ends
     * whatever the read began, so each call starts afresh.
     */
    private static String rows(Connection c) throws Exception {
        StringBuilder out = new StringBuilder();
        try (Statement s = c.createStatement();
             ResultSet rs = s.executeQuery("SELECT CODIGO,NOMBRE,PORCENT,CUENTA FROM TIPOSRET ORDER BY CODIGO")) {
            while (rs.next()) {
                out.append(rs.getObject(1)).append(' ').append(rs.getString(2).trim()).append(' ')
                    .append(rs.getObject(3)).append(' ').append(rs.getString(4).trim()).append(';');
            }
        }
        c.rollback();
        return out.toString();
    }

    private static String codes(Connection c, String table) throws Exception {
        return codes(c, table, "CODIGO");
    }

    private static String codes(Connection c, String table, String column) throws Exception {
        StringBuilder out = new StringBuilder();
        try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery("SELECT " + column + " FROM " + table)) {
            while (rs.next()) {
                out.append(rs.getObject(1)).append(';');
            }
        }
        c.rollback();
        return out.toString();
    }

    /**
     * An account typed in shows its name on leaving the field; saving a new record inserts it and
     * fills the account name from CUENTAS; a changed name is updated, an empty name is refused with
     * the form's message, and delete removes the row, with its detail row when the form has one.
     */
    @Test
    void formAddsEditsLooksUpRefusesAndDeletes() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the form needs a display (Xvfb)");
        // The returned state is put back in finally, so a failure does not leave later tests on
        // this folder.
        Object previous = TestCompany.useFolder(base);
        List<String> errors = new ArrayList<>();
        ApplicationWindow[] window = new ApplicationWindow[1];
        ProcedureRegistry.registerProcedures();
        try {
            FiscalYearCreator runner = new FiscalYearCreator();
            DatabaseCreator.createDatabase("CONT_2033_5", false);
            try (Connection c = ConnectionFactory.connect("jdbc:bd4://CONT_2033_5", "DBA", "SQL");
                 Statement s = c.createStatement()) {
                FiscalYearCreator.runSchemaScript(runner, c, runner.schemaScriptPath());
                s.executeUpdate("INSERT INTO CUENTAS (CODIGO,NIVEL,NOMBRE) VALUES ('4751000000',10,'HP acreedora por retenciones')");
                c.commit();
            }
            // A second connection reads only what the form has committed.
            Connection check = ConnectionFactory.connect("jdbc:bd4://CONT_2033_5", "DBA", "SQL");
            TypesFrame[] frame = new TypesFrame[1];
            // Swing components are built and touched only on the event thread.
            onEventThread(() -> {
                window[0] = new ApplicationWindow("Contabilidad") {
                    @Override
                    public void logError(Throwable e) {
                        // Errors are collected instead of shown, so each step can assert on them.
                        errors.add(e.getMessage());
                    }

                    @Override
                    protected QueryDialog createSearch(String tableName) {
                        // Every search opens on CUENTAS, whatever table is asked for.
                        return new QueryDialog(this, "Cuentas", "CUENTAS", 10, 40);
                    }
                };
                try {
                    window[0].setDatabaseName(null);
                    window[0].setConnection(window[0].connect("CONT_2033_5", "DBA", "SQL"));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                frame[0] = new TypesFrame(window[0]);
                // edit(null) opens an empty new record.
                frame[0].edit(null);
            });
            TypesFrame f = frame[0];

            // An account typed in is looked up when the field is left (Tab): its name shows.
            onEventThread(() -> {
                f.code.setObject(1);
                f.name.setObject("IRPF profesionales");
                f.percent.setObject(new java.math.BigDecimal("15.00"));
                f.account.setObject("4751000000");
                f.account.validate(false);
            });
            assertEquals("HP acreedora por retenciones", f.accountName.getText().trim());

            // Add: the record is stored and the account name is looked up.
            onEventThread(() -> f.tab.getSaveListener().actionPerformed(null));
            assertEquals("[]", errors.toString());
            assertEquals("1 IRPF profesionales 15.00 4751000000;", rows(check));
            onEventThread(() -> {
                DataRow key = new DataRow("CODIGO");
                key.setValueByName("CODIGO", 1);
                f.edit(key);
            });
            // The name is looked up again on loading, not read from the stored row.
            assertEquals("HP acreedora por retenciones", f.accountName.getText().trim());

            // Edit.
            onEventThread(() -> {
                f.name.setObject("IRPF actividades profesionales");
                f.tab.getSaveListener().actionPerformed(null);
            });
            assertEquals("[]", errors.toString());
            assertEquals("1 IRPF actividades profesionales 15.00 4751000000;", rows(check));

            // A new record without a name is refused and nothing is stored.
            onEventThread(() -> {
                // New clears the form first, so code 2 starts a separate record.
                f.tab.getNewListener().actionPerformed(null);
                f.code.setObject(2);
                f.name.setObject(null);
                f.tab.getSaveListener().actionPerformed(null);
            });
            assertTrue(errors.contains("Es necesario introducir: Nombre"), errors.toString());
            assertEquals("1 IRPF actividades profesionales 15.00 4751000000;", rows(check));
            // Cleared so the next "[]" checks see only later errors.
            errors.clear();

            // Delete.
            onEventThread(() -> {
                DataRow key = new DataRow("CODIGO");
                key.setValueByName("CODIGO", 1);
                f.edit(key);
                f.tab.getDeleteListener().actionPerformed(null);
            });
            assertEquals("[]", errors.toString());
            assertEquals("", rows(check));

            // A record with a detail table: delete takes the detail row too.
            CustomerFrame[] customers = new CustomerFrame[1];
            onEventThread(() -> {
                customers[0] = new CustomerFrame(window[0]);
                customers[0].edit(null);
            });
            CustomerFrame c = customers[0];
            onEventThread(() -> {
                c.name.setObject("Cliente de prueba");
                c.tab.getSaveListener().actionPerformed(null);
            });
            assertEquals("[]", errors.toString());
            // The code field was never set: saving gave the new customer code 1.
            String code = codes(check, "CONTACTOS");
            assertEquals("1;", code);
            assertEquals(code, codes(check, "CLIENTES"));
            // The detail row of a new record keeps the defaults it was given.
            assertEquals("true;", codes(check, "CLIENTES", "IVA"));
            onEventThread(() -> {
                DataRow key = new DataRow("TIPO", "CODIGO");
                key.setValueByName("TIPO", "C");
                key.setValueByName("CODIGO", 1);
                c.edit(key);
                c.tab.getDeleteListener().actionPerformed(null);
            });
            assertEquals("[]", errors.toString());
            assertEquals("", codes(check, "CLIENTES"));
            assertEquals("", codes(check, "CONTACTOS"));

            // Opened again from the menu, an untouched new record asks again for its code: another
            // window has taken the one it was given.
            onEventThread(() -> c.tab.getNewListener().actionPerformed(null));
            // With no CONTACTOS left after the delete, New offers code 1 again.
            assertEquals(1, c.code.getObject());
            try (Statement s = check.createStatement()) {
                // Another connection takes code 1, so opening the form again must move on to 2.
                s.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('C',1,'Otro cliente')");
                check.commit();
            }
            onEventThread(() -> c.edit(null));
            assertEquals(2, c.code.getObject());

            // A new line being typed is kept when the list takes the focus (Tab from the last field).
            TypesListFrame[] lists = new TypesListFrame[1];
            onEventThread(() -> {
                lists[0] = new TypesListFrame(window[0]);
                lists[0].edit(null);
                lists[0].name.setObject("Alquileres");
                // Saved without a code, the first line gets 1 and the next one 2.
                lists[0].tab.getSaveListener().actionPerformed(null);
            });
            TypesListFrame t = lists[0];
            onEventThread(() -> {
                t.tab.getNewListener().actionPerformed(null);
                t.name.setObject("Premios");
                // Stands in for the list taking the focus; the typed line must still be saved,
                // giving codes 1 and 2.
                t.tab.getGrid().fireOnSelect();
                t.tab.getSaveListener().actionPerformed(null);
            });
            assertEquals("[]", errors.toString());
            assertEquals("1;2;", codes(check, "TIPOSRET"));
            check.close();
        } finally {
            // Run in finally so a failing step still closes the windows and restores the folder.
            TestCompany.dispose(window[0]);
            TestCompany.restore(previous);
        }
    }

    /**
     * Inventario › Mantenimiento: an account typed in the header, not yet looked up (✓ still off),
     * is looked up when the lines are clicked, instead of being saved, after "¿Desea guardar?", as a
     * change to the empty record shown ("No se ha encontrado la fila anterior"); once the header is
     * saved its lines take input. The lines then shown are the looked-up account's, not the
     * previous account's still in the grid.
     */
    @Test
    void inventoryLinesClickedLookUpTheTypedAccount() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the form needs a display (Xvfb)");
        Object previous = TestCompany.useFolder(base);
        List<String> errors = new ArrayList<>();
        // Copy-on-write because the answering thread adds titles while the test thread reads them.
        List<String> questions = new CopyOnWriteArrayList<>();
        ApplicationWindow[] window = new ApplicationWindow[1];
        // The user answers "Sí" to any question.
        Thread answer = new Thread(() -> {
            try {
                while (true) {
                    for (Window w : Window.getWindows())
                        if (w instanceof CountdownDialog && w.isShowing() && questions.add(((CountdownDialog) w).getTitle()))
                            EventQueue.invokeLater(() -> {
                                ((CountdownDialog) w).selected = 0;
                                w.setVisible(false);
                            });
                    // Polls every 100 ms until interrupted in finally.
                    Thread.sleep(100);
                }
            } catch (InterruptedException end) {
            }
        });
        try {
            TestCompany.create("Almacen SL", "B33445566", new XDate(2034, 1, 1), new XDate(2035, 4, 30));
            try (Connection c = TestCompany.connect("CONT_2034_1")) {
                TestCompany.run(c, "INSERT INTO CUENTAS (CODIGO,NIVEL,NOMBRE) VALUES ('3000000000',10,'Mercaderías')");
                TestCompany.run(c, "INSERT INTO CUENTAS (CODIGO,NIVEL,NOMBRE) VALUES ('3100000000',10,'Materias primas')");
                // The existing inventory of 3100000000: TOTAL 55 = 10 x 1.5 + 20 x 2.
                TestCompany.run(c, "INSERT INTO INVENCAB (CUENTA,TOTAL) VALUES ('3100000000',55)");
                TestCompany.run(c, "INSERT INTO INVENLIN (CUENTA,LINEA,NOMBRE,CANTIDAD,PRECIO) VALUES ('3100000000',1,'Harina',10,1.5)");
                TestCompany.run(c, "INSERT INTO INVENLIN (CUENTA,LINEA,NOMBRE,CANTIDAD,PRECIO) VALUES ('3100000000',2,'Azucar',20,2)");
            }
            InventoryWindow[] frame = new InventoryWindow[1];
            onEventThread(() -> {
                CompanySettings[] settings = new CompanySettings[1];
                window[0] = new ApplicationWindow("Contabilidad") {
                    @Override
                    public void logError(Throwable e) {
                        errors.add(e.getMessage());
                    }

                    @Override
                    protected QueryDialog createSearch(String tableName) {
                        return tableName.equals("CUENTAS") ? CuentasModule.createCuentas(this, settings[0])
                            : InventoryWindow.createReport(this, settings[0]);
                    }
                };
                try {
                    window[0].setDatabaseName(null);
                    window[0].setConnection(window[0].connect("CONT_2034_1", "DBA", "SQL"));
                    settings[0] = new CompanySettings(window[0].getConnection());
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                // Shown, as in the program: a hidden grid is reloaded by the header's account anyway.
                window[0].setVisible(true);
                frame[0] = new InventoryWindow(window[0], settings[0]) {
                    // The account field has the focus, as when the account has just been typed.
                    @Override
                    public Component getFocusOwner() {
                        return (Component) headerForm.getRecord().getCellByName("CUENTA");
                    }
                };
                frame[0].edit(null);
            });
            InventoryWindow f = frame[0];
            // Started only now, so the questions recorded are those of the steps below.
            answer.start();
            onEventThread(() -> {
                f.headerForm.getRecord().getCellByName("CUENTA").setObject("3000000000");
                // Stands in for a click on the empty lines.
                f.linesForm.getGrid().fireOnEmpty();
            });
            // No question and no error: the typed account was looked up, not saved as a change.
            assertEquals("[] []", questions + " " + errors);
            // 3000000000 has no INVENCAB row, so the header is still a new record.
            assertTrue(f.headerForm.isNewRecord());
            onEventThread(() -> f.headerForm.getSaveListener().actionPerformed(null));
            assertEquals("[]", errors.toString());
            // Once the header is saved, the lines become the current table and take input.
            assertTrue(f.getCurrentTable() == f.linesForm);
            assertTrue(((Component) f.linesForm.getRecord().getCellByName("NOMBRE")).isEnabled());
            // A line Tornillos is saved; Limpiar, 3100000000 typed and the lines clicked show that
            // account's lines, not those of the previous account still in the grid.
            onEventThread(() -> {
                DataRow line = f.linesForm.getRecord();
                line.getCellByName("NOMBRE").setObject("Tornillos");
                line.getCellByName("CANTIDAD").setObject(new BigDecimal("10"));
                line.getCellByName("PRECIO").setObject(new BigDecimal("8.5"));
                f.linesForm.getSaveListener().actionPerformed(null);
            });
            onEventThread(() -> f.setCurrentTable(f.headerForm));
            onEventThread(() -> f.headerForm.getNewListener().actionPerformed(null));
            onEventThread(() -> {
                f.headerForm.getRecord().getCellByName("CUENTA").setObject("3100000000");
                f.linesForm.getGrid().fireOnEmpty();
            });
            List<Object> names = new ArrayList<>();
            for (DataRow row : f.linesForm.getGrid().getRows())
                names.add(row.getValueByName("NOMBRE"));
            // The grid must hold 3100000000's own lines, not Tornillos from the previous account,
            // and the current line is the first of them.
            assertEquals("[] [Harina, Azucar] Harina", errors + " " + names + " " + f.linesForm.getRecord().getValueByName("NOMBRE"));
        } finally {
            answer.interrupt();
            // A shown main window that closes releases the program's last window and ends the JVM.
            if (window[0] != null)
                for (WindowListener l : window[0].getWindowListeners())
                    window[0].removeWindowListener(l);
            TestCompany.dispose(window[0]);
            TestCompany.restore(previous);
        }
    }
}
