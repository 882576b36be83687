/*
 * Shows a DOMPAGOS record as a header panel with number, date, bank and total above the parent
 * dialog's detail grid. Creating new records is disabled, and date, bank and total are made
 * non-editable, while the code field is wired to the parent's key listeners. Deleting calls the
 * DOMPAGOS_DELETE procedure with the current code. The save hook runs the DomPagosDisco process
 * when a code is present. buildLayout is called apart from the constructor and needs
 * parent.detailPanel when it runs.
 */
package app.accounting;

import java.awt.BorderLayout;
import java.sql.PreparedStatement;

import javax.swing.JComponent;

import lombok.SneakyThrows;

class DirectDebitView extends FormTab {

    private ValidatedTextField code = new IntegerField(6);
    private ValidatedTextField date = new DateField();
    private ValidatedTextField bank;
    private ValidatedTextField bankLookup;
    private ValidatedTextField total;

    final DirectDebitDialog parent;

    DirectDebitView(DirectDebitDialog parent) {
        super(parent, "DOMPAGOS", "Domiciliaciones de pagos");
        this.parent = parent;
        // The bank field's width comes from parent.settings.getYearStartLevel(), so it can be
        // built only after the parent is known.
        bank = new IntegerField(parent.settings.getYearStartLevel());
        bankLookup = new ValidatedTextField(40);
        // Total holds up to 9 digits with 2 decimals.
        total = new DecimalField(9, 2);
        enableNew(false);
        enableRefresh(true);
        bindFields();
    }

    private void bindFields() {
        DataRow masterRow = getRecord();
        masterRow.setColumn("CODIGO", code);
        masterRow.setColumn("FECHA", date);
        masterRow.setColumn("BANCO", bank);
        masterRow.setColumn("TOTAL", total);
        setPrimaryKey("CODIGO");
        addSameTable("CODIGO");
        ContactsPanel.addContacts(this, bank, bankLookup, "BANCOS");
        // Date, bank and total are disabled this way after binding, because the cells must be in
        // the record before getCellByName can find them.
        executeAction("FECHA");
        executeAction("BANCO");
        executeAction("TOTAL");
        parent.addKeyListeners(new JComponent[]{code});
    }

    // Makes the bound field read-only and registers it in the read-only row.
    private void executeAction(String fieldName) {
        // The cell is made read-only only when it is a Swing component.
        lib.util.ValueHolder c = getRecord().getCellByName(fieldName);
        if (c instanceof JComponent) {
            setEnabledFor((JComponent) c, false);
        }
    }

    final void buildLayout() {
        GridFormPanel p = new GridFormPanel();
        p.setBorder(new LabeledBorder());
        p.addRow("Número:", code);
        p.addSpacer();
        p.addRow("Fecha:", date);
        p.addSpacer();
        p.addLookupRow("Banco:", bank, bankLookup);
        p.addSpacer();
        p.addRow("Total:", total);
        getContentContainer().add(p, BorderLayout.NORTH);
        getContentContainer().add(parent.detailPanel.getGrid(), BorderLayout.CENTER);
    }

    @Override
    @SneakyThrows
    public void deleteRecord() {
        // Try-with-resources closes the statement. @SneakyThrows lets a SQLException escape even
        // though the overriding method declares none.
        try (PreparedStatement st = getConnection().prepareStatement(
                "CALL DOMPAGOS_DELETE (?)")) {
            st.setObject(1, code.getObject());
            st.executeUpdate();
        }
    }

    @Override
    public void beforeSave() {
        // With a null code there is no record to pass, so the process is skipped.
        if (code.getObject() != null) {
            getContext().runProcess("DomPagosDisco", getRecord());
        }
    }
}
