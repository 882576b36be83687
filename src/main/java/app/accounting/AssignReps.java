/*
 * Shows a dialog that moves every client of the sales rep open in the owning form to another rep
 * chosen by code. The rep field gets a contact search against REPRESENTANTES and a validator that
 * rejects an empty or unchanged code. validateForm then asks for confirmation, and execute runs
 * one UPDATE on CLIENTES under a table lock and reports how many rows moved. The current rep's
 * code is re-read from the owner's window record each time, so the dialog acts on whichever rep
 * that form shows at that moment.
 */
package app.accounting;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import javax.swing.border.EmptyBorder;

class AssignReps extends DataEntryDialog {
    final SalesRepForm owner;
    private ValidatedTextField repField;
    private ValidatedTextField repNameField;

    AssignReps(SalesRepForm owner) {
        super(owner.getMainWindow(), "Asignación de clientes a otro representante");
        this.owner = owner;
        // The field width comes from the company's getYearStartLevel value, the same sizing
        // RepForm uses for the rep code.
        this.repField = new IntegerField(owner.company.getYearStartLevel());
        this.repNameField = new ValidatedTextField(40);
        this.setupValidation();
        this.buildLayout();
    }

    private void setupValidation() {
        ContactsPanel.addContactsWithSearch(this, this.repField, this.repNameField, "REPRESENTANTES", "Representante");
        this.addValidator(this.repField, () -> {
            try {
                final Integer CURRENT = this.owner.window.getRecord().getInteger("CODIGO");
                final Integer NEW = (Integer)this.repField.getObject();
                // An empty field is reported as required. The same code as the current rep is
                // rejected because the update would change nothing; for example, rep 5 to rep 5
                // fails.
                if (NEW == null) {
                    throw new RequiredFieldException("Representante");
                } else if (CURRENT.equals(NEW)) {
                    throw new SQLException("El representante debe ser distinto.");
                }
            } catch (Throwable t) {
                // Checked exceptions raised inside the validator lambda are rethrown unchanged
                // through sneakyThrow, since the lambda body cannot declare them.
                throw sneakyThrow(t);
            }
        });
    }

    private void buildLayout() {
        GridFormPanel fp = new GridFormPanel();
        fp.setBorder(new EmptyBorder(2, 2, 2, 2));
        fp.addCodeRow("Representante al que asignar los clientes:", this.repField, this.repNameField);
        this.getContentPane().add(fp);
    }

    @Override
    public boolean validateForm() {
        final Integer CURRENT = this.owner.window.getRecord().getInteger("CODIGO");
        final Integer NEW = (Integer) this.repField.getObject();
        final String TITLE = this.getTitle();
        // Returns the user's answer to a warning dialog that names both codes, for example moving
        // the clients of rep 5 to rep 8.
        return Dialogs.confirm(this, TITLE, "¿Desea asignar los clientes del representante " + CURRENT + " al representante " + NEW + "?", "Aceptar", "Cancelar", Dialogs.WARNING);
    }

    @Override
    public void execute() {
        try {
            final Integer CURRENT = this.owner.window.getRecord().getInteger("CODIGO");
            final Integer NEW = (Integer) this.repField.getObject();
            try (Statement ST = this.getConnection().createStatement()) {
                try (PreparedStatement PST = this.getConnection().prepareStatement("UPDATE CLIENTES SET REPRESENTANTE=? WHERE REPRESENTANTE=?")) {
                    // The exclusive lock is taken on the same connection before the update, so
                    // other writers to CLIENTES wait while the reassignment runs. TOTAL is the
                    // update count; for example, it is 3 when rep 5 had three clients.
                    ST.executeUpdate("LOCK TABLE CLIENTES IN EXCLUSIVE MODE");
                    PST.setObject(1, NEW);
                    PST.setObject(2, CURRENT);
                    final int TOTAL = PST.executeUpdate();
                    final String TITLE = this.getTitle();
                    Dialogs.showMessage(this, TITLE, "Se han asignado " + TOTAL + " clientes al representante " + NEW + ".", "Aceptar", Dialogs.INFORMATION);
                }
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
