/*
 * Edits one receipt in the RECIBOS table: document, client, dates, amount, clauses and the year,
 * series and number of an invoice. The client code drives a chain of lookups. It finds the client
 * in CLIENTES and its name in CONTACTOS. Values picked up from the client row then find the bank
 * account in CLICUBAN and the currency symbol in MONEDAS. Those looked-up fields are for display
 * only and are not columns of the receipt record.
 */
package app.accounting;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lib.util.SimpleValueHolder;
import lib.util.ConstantValue;
import lib.util.ValueHolder;

class ReceiptForm extends FormTab {
    private ValidatedTextField documentField;
    private ValidatedTextField clientField;
    private ValidatedTextField clientNameField;
    private ValidatedTextField bankCodeField;
    private ValidatedTextField branchField;
    private ValidatedTextField controlDigitField;
    private ValidatedTextField accountField;
    private ValidatedTextField docDateField;
    private ValidatedTextField dueDateField;
    private ValidatedTextField amountField;
    private ValidatedTextField currencySymbolField;
    private ValidatedTextField clausesField;
    private ValidatedTextField yearField;
    private ValidatedTextField seriesField;
    private ValidatedTextField numberField;
    final ReceiptWindow owner;

    ReceiptForm(ReceiptWindow owner) {
        super(owner, "RECIBOS", "Recibos");
        this.documentField = new ValidatedTextField(20);
        this.owner = owner;
        // The client code width comes from the company's year-start level, the same value the
        // receipt list uses for its client column.
        this.clientField = new IntegerField(owner.config.getYearStartLevel());
        this.clientNameField = new ValidatedTextField(40);
        this.bankCodeField = new ValidatedTextField(4);
        this.branchField = new ValidatedTextField(4);
        this.controlDigitField = new ValidatedTextField(2);
        this.accountField = new ValidatedTextField(10);
        this.docDateField = new DateField();
        this.dueDateField = new DateField();
        // The amount allows 9 digits with 2 decimals.
        this.amountField = new DecimalField(9, 2, false);
        this.currencySymbolField = new ValidatedTextField(3);
        this.clausesField = new ValidatedTextField(40);
        this.yearField = new IntegerField(4);
        this.seriesField = new ValidatedTextField(2);
        this.numberField = new IntegerField(6);
        this.bindFields();
        this.buildLayout();
    }

    private void bindFields() {
        DataRow record = this.getRecord();
        record.addColumn("CODIGO");
        record.setColumn("DOCUMENTO", this.documentField);
        record.setColumn("CLIENTE", this.clientField);
        record.setColumn("FECHADOC", this.docDateField);
        record.setColumn("FECHAVEN", this.dueDateField);
        record.setColumn("IMPORTE", this.amountField);
        record.setColumn("CLAUSULAS", this.clausesField);
        record.setColumn("ANYO", this.yearField);
        record.setColumn("SERIE", this.seriesField);
        record.setColumn("NUMERO", this.numberField);
        this.setPrimaryKey("CODIGO");
        // One constant TIPO value is shared by the client row and the contact row, so both lookups
        // use the same type alongside the client code.
        ConstantValue typeCode = new ConstantValue("C");
        // These two holders have no widget. The CLIENTES lookup fills them, and they then act as
        // keys for the bank and currency lookups below, so all four tables hang off one client
        // code.
        ValueHolder bankAccount = new SimpleValueHolder();
        ValueHolder currencyCode = new SimpleValueHolder();
        DataRow clientRow = new DataRow();
        clientRow.setColumn("CODIGO", this.clientField);
        clientRow.setColumn("TIPO", typeCode);
        clientRow.setColumn("CUEBAN", bankAccount);
        clientRow.setColumn("MONEDA", currencyCode);
        // The client lookup matches on CODIGO only, using the search titled Cliente.
        this.addSearchRelation("CODIGO", clientRow, "CLIENTES", "Cliente");
        DataRow contactRow = new DataRow();
        contactRow.setColumn("TIPO", typeCode);
        contactRow.setColumn("CODIGO", this.clientField);
        contactRow.setColumn("NOMBREF", this.clientNameField);
        // The contact lookup matches on both TIPO and CODIGO. addRelationPair then ties it to
        // CLIENTES through the receipt's CLIENTE column.
        this.addSearchRelation("TIPO,CODIGO", contactRow, "CONTACTOS", "Cliente");
        this.addRelationPair("CODIGO", contactRow, "CLIENTES", "CLIENTE");
        DataRow bankRow = new DataRow();
        bankRow.setColumn("CLIENTE", this.clientField);
        bankRow.setColumn("CODIGO", bankAccount);
        bankRow.setColumn("ENTIDAD", this.bankCodeField);
        bankRow.setColumn("SUCURSAL", this.branchField);
        bankRow.setColumn("DCONTROL", this.controlDigitField);
        bankRow.setColumn("CUENTA", this.accountField);
        // Bank details match on the client together with the CUEBAN value fetched from the client
        // row.
        this.showMessage("CLIENTE,CODIGO", bankRow, "CLICUBAN");
        DataRow currencyRow = new DataRow();
        currencyRow.setColumn("CODIGO", currencyCode);
        currencyRow.setColumn("SIMBOLO", this.currencySymbolField);
        // The currency symbol is looked up by the MONEDA code from the client row, so it follows
        // the client rather than anything stored on the receipt.
        this.showMessage("CODIGO", currencyRow, "MONEDAS");
        // Five fields go to requireField. Clauses and the invoice year, series and number are left
        // out.
        this.requireField(this.documentField, "Documento");
        this.requireField(this.clientField, "Cliente");
        this.requireField(this.docDateField, "Fecha de Documento");
        this.requireField(this.dueDateField, "Fecha de Vencimiento");
        this.requireField(this.amountField, "Importe");
        // The invoice year, series and number are shown but disabled for editing in this form.
        this.setEnabledFor(this.yearField, false);
        this.setEnabledFor(this.seriesField, false);
        this.setEnabledFor(this.numberField, false);
    }

    private void buildLayout() {
        GridFormPanel header = new GridFormPanel();
        header.setBorder(new LabeledBorder());
        header.addFieldRow("Documento:", this.documentField);
        header.addFieldWithExtra("Cliente:", this.clientField, this.clientNameField);
        header.addFieldWithExtra("Banco:", this.bankCodeField, this.branchField);
        header.addComponent(this.controlDigitField);
        header.addComponent(this.accountField);
        header.addFieldRow("Cláusulas:", this.clausesField);
        GridFormPanel dates = new GridFormPanel();
        dates.setBorder(new LabeledBorder());
        dates.addFieldRow("Fecha de documento:", this.docDateField);
        dates.addFieldRow("''   Vencimiento:", this.dueDateField);
        GridFormPanel amounts = new GridFormPanel();
        amounts.setBorder(new LabeledBorder());
        amounts.addFieldWithExtra("Importe:", this.amountField, this.currencySymbolField);
        amounts.addIcon(IconRegistry.blankIcon);
        amounts.addFieldWithExtra("Factura:", this.yearField, this.seriesField);
        amounts.addComponent(this.numberField);
        // Only the amount field gets the owner window's key listeners.
        this.owner.addKeyListeners(new JComponent[]{this.amountField});
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(header, "North");
        panel.add(dates, "West");
        panel.add(amounts, "Center");
        this.getContentContainer().add(panel);
    }
}
