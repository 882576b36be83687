/*
 * Dialog for issuing payment orders. It collects the emission and charge dates and the bank. When
 * company settings allow it, it also asks whether to generate an accounting entry, with its
 * concept and counterpart. The fields are bound to record columns, and GeneratePaymentOrdersTask
 * reads the same field objects directly once accept hands it this panel. The bank's contact row
 * maps its CUENTA value to contactSelector, a ContactSelectionHandler that copies any non-null
 * value into the counterpart field.
 */
package app.accounting;
import java.sql.SQLException;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;

import lib.util.ConstantValue;
import lib.util.ValueHolder;
import lib.util.XDate;

class PaymentOrderPanel extends DataEntryDialog {

    DateField emissionDate = new DateField();
    DateField chargeDate = new DateField();
    /**
     * Also supplies the CODIGO of the CONTACTOS lookup, paired with the constant type B.
     */
    ValidatedTextField bank;
    private ValidatedTextField payeeName;
    /**
     * Receives CUENTA from the bank's contact row. Its current value becomes the default
     * counterpart when an entry is requested.
     */
    private ValueHolder contactSelector;
    private DecimalField totalField;
    ObjectCheckBox generateEntry;
    ObjectCheckBox saveToDisk;
    ValidatedTextField concept;
    private ValidatedTextField conceptText;
    ValidatedTextField counterpart;
    private ValidatedTextField counterpartText;

    final PaymentOrdersFrame context;

    PaymentOrderPanel(PaymentOrdersFrame paymentOrdersFrame) {
        super(paymentOrdersFrame.getDialogOwner(), paymentOrdersFrame.getDialogTitle());
        context = paymentOrdersFrame;
        bank = new IntegerField(context.session.getYearStartLevel());
        payeeName = new ValidatedTextField(40);
        contactSelector = new ContactSelectionHandler(this);
        totalField = new DecimalField(10, 2);
        generateEntry = new ObjectCheckBox("Generar asiento");
        saveToDisk = new ObjectCheckBox("Guardar orden de pago en disco");
        concept = new IntegerField(3);
        conceptText = new ValidatedTextField(15);
        counterpart = new AccountField(context.session);
        counterpartText = new ValidatedTextField(36);

        // Order matters: setupFields wires listeners, bindFields binds fields to the record,
        // buildPanel lays them out once bound.
        setupFields();
        bindFields();
        buildPanel();
    }

    private void setupFields() {
        totalField.setEnabled(false);
        if (CompanySettings.isEnabled()) {
            // Toggling "Generar asiento" reuses updateEntryFields to enable or clear the accounting
            // fields and refresh their lookups.
            generateEntry.addItemListener(event -> {
                try {
                    updateEntryFields();
                } catch (Exception exception) {
                    handleError(exception);
                }
            });
        }
    }

    private void bindFields() {
        DataRow row = getRecord();
        row.setColumn("FECHA", emissionDate);
        row.setColumn("FCARGO", chargeDate);
        row.setColumn("BANCO", bank);
        row.setColumn("GENASIENTO", generateEntry);
        row.setColumn("CONCEP", concept);
        row.setColumn("CONTRAP", counterpart);
        row.setColumn("GENFICHDISCO", saveToDisk);

        // The sub-row addresses CONTACTOS by TIPO and CODIGO, with TIPO fixed to B and CODIGO
        // taken from the bank field.
        DataRow subRow = new DataRow();
        subRow.setValueByName("TIPO", new ConstantValue("B"));
        subRow.setColumn("CODIGO", bank);
        subRow.setColumn("NOMBREF", payeeName);
        subRow.setValueByName("CUENTA", contactSelector);
        showOptionMessage("TIPO,CODIGO", subRow, "CONTACTOS", "Gestión");
        showWarning("CODIGO", subRow, "ContactosPorTipo");

        if (CompanySettings.isEnabled()) {
            addCodeDependency(concept, conceptText, "CONCONT", "Concepto");
            AccountRegistry.registerBasicAccount(this, counterpart, counterpartText, "Contrapartida");
        }

        // The emission date defaults to today. The entry box starts ticked only when company
        // settings are enabled, and the checks below apply only while it is ticked.
        setFieldValue(emissionDate, XDate.CURRENT);
        requireField(chargeDate, "Fecha de cargo");
        requireField(bank, "Banco");
        setFieldValue(generateEntry, CompanySettings.isEnabled());

        // Concept and counterpart are required only while the entry box is ticked; otherwise an
        // empty value passes.
        handleTransfer(concept, () -> {
            if (generateEntry.isSelected() && concept.getObject() == null) {
                throw new RequiredFieldException("Concepto");
            }
        });

        handleTransfer(counterpart, () -> {
            if (generateEntry.isSelected() && counterpart.getObject() == null) {
                throw new RequiredFieldException("Contrapartida");
            }
        });
    }

    private void updateEntryFields()
            throws SQLException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException {
        // Ticking enables both fields and fills them with the cash settings' bank payment concept
        // and the contact selector's value. Unticking disables and clears them, so no stale
        // concept or counterpart reaches the procedure.
        if (generateEntry.isSelected()) {
            concept.setEnabled(true);
            counterpart.setEnabled(true);
            concept.setObject(context.session.getCashSettings().getBankPayment());
            counterpart.setObject(contactSelector.getObject());
        } else {
            concept.setEnabled(false);
            counterpart.setEnabled(false);
            concept.setObject((Object) null);
            counterpart.setObject((Object) null);
        }
        // Lookups are refreshed in both branches, after the values have changed.
        refreshLookups();
    }

    private void buildPanel() {
        // The accounting rows are added only when company settings are enabled, the same condition
        // that guards the listener and the code dependencies.
        GridFormPanel panel = new GridFormPanel();
        panel.setBorder(new LabeledBorder());
        panel.addFieldRow("Fecha de emisión:", emissionDate);
        panel.addFieldRow("Fecha de cargo:", chargeDate);
        panel.addFieldWithExtra("Banco:", bank, payeeName);
        panel.addFieldRow("Total emisión:", totalField);
        panel.addVerticalSpace(4);
        if (CompanySettings.isEnabled()) {
            panel.addFieldRow("", generateEntry);
            panel.addFieldWithExtra("Concepto:", concept, conceptText);
            panel.addFieldWithExtra("Contrapartida:", counterpart, counterpartText);
            panel.addVerticalSpace(4);
        }
        panel.addFieldRow("", saveToDisk);
        getContentPane().add(panel);
    }

    @Override
    public void showCentered() {
        try {
            resetRecord();
        } catch (Exception exception) {
            handleError(exception);
        }
        // The total is read-only and refreshed from the worker summary on every show; a failed
        // resetRecord is reported but the dialog still opens.
        totalField.setDecimal(context.worker.summary.getTotal());
        super.showCentered();
    }

    @Override
    public void accept() {
        // Focus moves to the worker's focus component before the task is created with this panel,
        // whose fields the task reads.
        SwingStyle.requestFocusSafely(context.worker.focusComponent);
        new GeneratePaymentOrdersTask(this);
    }
}
