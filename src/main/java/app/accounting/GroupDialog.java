/*
 * Collects the shared data for merging a client's checked pending collections into one, then calls
 * the COBROS_AGRUPAR stored procedure. bindFields binds the dialog fields to record columns.
 * execute sends those column values by position, so their order fixes the procedure's parameter
 * order. showCentered presets the payment form and management fields from the rows checked in the
 * owner's GroupPanel grid before showing the dialog. accept runs the inherited acceptance and then
 * makes the panel zero its total and reload its grid. The management code is editable only while a
 * non-null management type is chosen, and is required then.
 */
package app.accounting;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.swing.event.ChangeListener;

import lib.util.ValueHolder;
import lib.util.ObjectUtil;
import lib.util.XArray;
import lib.util.XDate;

class GroupDialog extends DataEntryDialog {
    private DateField dueDate = new DateField();
    private DateField initialDueDate = new DateField();
    private DateField documentDate = new DateField();
    private ValidatedTextField document = new ValidatedTextField(20);
    private ValidatedTextField paymentForm = new IntegerField(2);
    private ValidatedTextField paymentFormName = new ValidatedTextField(30);
    private OptionGroup managementType = new OptionGroup(false);
    private ValidatedTextField managementCode;
    private ValidatedTextField managementName;
    private ObjectCheckBox received;
    /**
     * This window's GroupPanel supplies the checked rows, the client and the total that
     * showCentered and execute read.
     */
    final GroupWindow owner;

    GroupDialog(GroupWindow window) {
        super(window.getContext(), "Agrupación de cobros pendientes");
        this.owner = window;
        // Sized with the same company value that GroupPanel uses for its client and management
        // code fields.
        this.managementCode = new IntegerField(window.context.getYearStartLevel());
        this.managementName = new ValidatedTextField(40);
        this.received = new ObjectCheckBox("Recibido Cheque o Pagaré");
        this.setupOptions();
        this.bindFields();
        this.layoutFields();
    }

    private void setupOptions() {
        // Caja maps to null, so a null type means no management code. The other three options use
        // one-letter codes, which ManagementTypeField turns back into these labels in the panel
        // footer.
        this.managementType.addItem("Caja", null);
        this.managementType.addItem("Banco", "B");
        this.managementType.addItem("Cobrador", "R");
        this.managementType.addItem("Reembolso", "A");
        // Switching to Caja clears the code and name so that a contact chosen earlier is not left
        // in the fields with a cash type.
        this.managementType.addChangeListener((ChangeListener) event -> {
            if (this.managementType.getObject() == null) {
                this.managementCode.setObject(null);
                this.managementName.setObject(null);
                this.managementCode.setEnabled(false);
            } else {
                this.managementCode.setEnabled(true);
            }

        });
        // Starts disabled, matching the state the listener sets for a null type.
        this.managementCode.setEnabled(false);
    }

    private void bindFields() {
        // execute passes the record's values by column position after the client and total, so the
        // order of these bindings must line up with the COBROS_AGRUPAR placeholders.
        DataRow record = this.getRecord();
        record.setValueByName("FECHAVEN", this.dueDate);
        record.setValueByName("FECHAINI", this.initialDueDate);
        record.setValueByName("DOCUMENTO", this.document);
        record.setValueByName("FECHADOC", this.documentDate);
        record.setValueByName("FORMAPAGO", this.paymentForm);
        record.setValueByName("GESTIPO", this.managementType);
        record.setValueByName("GESCODIGO", this.managementCode);
        record.setValueByName("RECIBIDO", this.received);
        this.addCodeDependency(this.paymentForm, this.paymentFormName, "FORMASPAGO", "Forma de pago");
        // This lookup row is kept apart from the dialog's record. It fills the contact name from
        // CONTACTOS by type and code, so the name is never among the procedure arguments.
        DataRow contactLookup = new DataRow();
        contactLookup.setValueByName("TIPO", this.managementType);
        contactLookup.setValueByName("CODIGO", this.managementCode);
        contactLookup.setValueByName("NOMBREF", this.managementName);
        this.showOptionMessage("TIPO,CODIGO", contactLookup, "CONTACTOS", "Gestión");
        this.showWarning("CODIGO", contactLookup, "ContactosPorTipo");
        this.setDefaultValue(this.dueDate, XDate.CURRENT);
        // The initial due date defaults to the due date field, so both start equal unless the user
        // edits one.
        this.setDefaultValue(this.initialDueDate, this.dueDate);
        this.setDefaultValue(this.documentDate, XDate.CURRENT);
        this.requireField(this.document, "Documento");
        this.registerField((ValueHolder) this.paymentForm);
        this.registerField((ValueHolder) this.managementType);
        this.registerField((ValueHolder) this.managementCode);
        // A non-cash type with an empty code is rejected with a required-field error for Gestión.
        // A null type passes with no code.
        this.handleTransfer(this.managementCode, () -> {
            if (this.managementType.getObject() != null && this.managementCode.getObject() == null) {
                throw new RequiredFieldException("Gestión");
            }
        });
    }

    private void layoutFields() {
        GridFormPanel form = new GridFormPanel();
        form.setBorder(new LabeledBorder());
        form.addFieldRow("Fecha de vencimiento:", this.dueDate);
        form.addFieldRow("Vencimiento inicial:", this.initialDueDate);
        form.addFieldRow("", this.received);
        form.addFieldRow("Documento:", this.document);
        form.addFieldRow("Fecha de documento:", this.documentDate);
        form.addFieldWithExtra("Forma de pago:", this.paymentForm, this.paymentFormName);
        form.addFieldRow("Tipo de gestión:", this.managementType);
        form.addFieldWithExtra("Gestión:", this.managementCode, this.managementName);
        this.getContentPane().add(form);
    }

    @Override
    public void showCentered() {
        try {
            // Reads the first checked row. GroupPanel.accept opens this dialog only with two or
            // more checked rows. An empty list would throw here, and handleError would report it.
            ArrayList selected = this.owner.panel2.collections.getCheckedRows();
            DataRow first = (DataRow) selected.get(0);
            Object paymentCode = first.getValueByName("FORMAPAGO");
            Object managementKind = first.getValueByName("GESTIPO");
            Object managementId = first.getValueByName("GESCODIGO");

            // Preset only the values that all selected collections share.
            for (int index = 1; index < selected.size(); ++index) {
                DataRow row = (DataRow) selected.get(index);
                if (!ObjectUtil.equal(paymentCode, row.getValueByName("FORMAPAGO"))) {
                    paymentCode = null;
                }

                // Type and code are cleared together. For example, checked rows with GESTIPO B and
                // codes 5 and 7 leave both null, while rows that differ only in FORMAPAGO clear
                // just the payment code.
                if (!ObjectUtil.equal(managementKind, row.getValueByName("GESTIPO")) || !ObjectUtil.equal(managementId, row.getValueByName("GESCODIGO"))) {
                    managementKind = null;
                    managementId = null;
                }
            }

            this.paymentForm.setObject(paymentCode);
            this.managementType.setObject(managementKind);
            this.managementCode.setObject(managementId);
            this.resetRecord();
        } catch (Exception e) {
            this.handleError(e);
        }

        // Runs even after a failure in the presets, so the dialog still opens with whatever values
        // were set before the error.
        super.showCentered();
    }

    @Override
    public void accept() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
        super.accept();
        // Once the inherited accept returns, the panel's total is zeroed and its grid reloaded by
        // its default load.
        this.owner.panel2.resetTotals();
    }

    @Override
    public void execute() {
        try {
            // Collects CODIGO from every checked row into an XArray, which is passed as the last
            // procedure argument.
            ArrayList selected = this.owner.panel2.collections.getCheckedRows();
            XArray codes = new XArray(selected.size());
            for (DataRow row : (ArrayList<DataRow>) selected) {
                codes.add(row.getValueByName("CODIGO"));
            }

            try (PreparedStatement statement = this.getConnection().prepareStatement("CALL COBROS_AGRUPAR (?,?,?,?,?,?,?,?,?,?,?)")) {
                // Parameters are filled by position: the panel's client, the panel's total, each
                // record column in order, then the code array.
                int index = 1;
                statement.setObject(index++, this.owner.panel2.client.getObject());
                statement.setObject(index++, this.owner.panel2.total.getObject());
                DataRow record = this.getRecord();

                for (int column = 1; column <= record.columnCount(); ++column) {
                    statement.setObject(index++, record.getValue(column));
                }

                statement.setObject(index++, codes);
                statement.executeUpdate();
            }

        } catch (Throwable thrown) {
            // Any failure, checked or not, leaves execute unchanged, although execute declares no
            // checked exceptions.
            throw rethrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable is thrown as is. The
        // return type only lets callers write throw rethrow(...).
        throw (T) thrown;
    }
}
