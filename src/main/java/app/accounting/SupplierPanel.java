/*
 * Edits a supplier's detail row: tax, cash-basis flag, currency and payment terms, contra account,
 * fiscal retention, bank, IBAN and BIC, and a description text. These are bound to the table named
 * at construction. configureQuery wires the column bindings and lookups, and setupFields builds
 * the tabs. The short constructor uses PROVEEDORES and runs configureQuery at once when its flag
 * is set. The retention type governs the retention account and percentage: without a type they are
 * disabled and reset.
 */
package app.accounting;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import lib.util.FieldValue;

public class SupplierPanel extends PartyDetailForm {
    protected final String title2;
    protected ValidatedTextField contraPartidaField;
    protected ValidatedTextField contraPartidaNameField;
    protected ValidatedTextField retentionTypeField;
    protected ValidatedTextField retentionTypeNameField;
    protected ValidatedTextField retentionPercentField;
    protected ValidatedTextField retentionAccountField;
    protected ValidatedTextField retentionAccountNameField;
    protected ValidatedTextField bankField;
    protected ValidatedTextField bankNameField;
    protected ValidatedTextField ibanField;
    protected ValidatedTextField bicField;
    private MultiLineField siiDescriptionField;
    private ObjectCheckBox cashBasisCheck;
    final SupplierWindow parent;

    /**
     * The flag decides whether configureQuery runs inside the constructor; passing false leaves
     * that call to the caller.
     */
    protected SupplierPanel(SupplierWindow parent, boolean z) {
        this(parent, "PROVEEDORES", "PROVEEDOR", "Proveedores", z);
    }

    /**
     * tableName becomes title2 and names the detail table bound in configureQuery. rowName and
     * label go to the parent unchanged.
     */
    protected SupplierPanel(SupplierWindow parent, String tableName, String rowName, String label, boolean z) {
        super(parent, tableName, rowName, label);
        this.parent = parent;
        this.contraPartidaField = new AccountField(parent.settings);
        // The contra account name width is 44 less the movement level; for example, a level of 8
        // leaves 36 characters.
        this.contraPartidaNameField = new ValidatedTextField(44 - parent.settings.getMovementLevel());
        this.retentionTypeField = new IntegerField(2);
        this.retentionTypeNameField = new ValidatedTextField(30);
        this.retentionPercentField = new DecimalField(4, 2);
        this.retentionAccountField = new AccountField(parent.settings);
        this.retentionAccountNameField = new ValidatedTextField(40);
        this.bankField = new IntegerField(parent.settings.getYearStartLevel());
        // The bank code is as wide as the year-start level and its name takes the rest of 36
        // characters, for example 5 and 31.
        this.bankNameField = new ValidatedTextField(36 - parent.settings.getYearStartLevel());
        // IBAN takes up to 34 characters and BIC up to 11.
        this.ibanField = new ValidatedTextField(34, true);
        this.bicField = new ValidatedTextField(11, true);
        this.siiDescriptionField = new MultiLineField();
        this.cashBasisCheck = new ObjectCheckBox(" Régimen especial del criterio de caja");
        // title2 is set after the fields but before configureQuery, which reads it.
        this.title2 = tableName;
        if (z) {
            this.configureQuery();
        }

    }

    @Override
    protected void configureQuery() {
        // The parent's setup runs first. The header columns are then bound to PROVEEDORES,
        // whatever table title2 names.
        super.configureQuery();
        this.bindColumns("CODIGO,NOMBREF,NOMBREC,DNICIF", "PROVEEDORES");
        DataRow record = new DataRow();
        // fillRecord is a separate overridable step, so a subclass can add columns to the detail
        // row before it is bound to title2 by CODIGO.
        this.fillRecord(record);
        this.addDetailTable("CODIGO", record, this.title2);
        DataRow termsRow = new DataRow();
        termsRow.setColumn("CODIGO", this.retentionTypeField);
        termsRow.setColumn("NOMBRE", this.retentionTypeNameField);
        // Account and percent are wrapped in FieldValue, so choosing a retention type fills them
        // from TIPOSRET while the user can still edit them.
        termsRow.setColumn("CUENTA", new FieldValue(this.retentionAccountField));
        termsRow.setColumn("PORCENT", new FieldValue(this.retentionPercentField));
        // Choosing a retention type looks it up in TIPOSRET by code and shows its name.
        this.addSearchRelation("CODIGO", termsRow, "TIPOSRET", "Tipo de retención");
        AccountRegistry.registerBasicAccount(this, this.contraPartidaField, this.contraPartidaNameField, "Contrapartida");
        AccountRegistry.registerBasicAccount(this, this.retentionAccountField, this.retentionAccountNameField, "Cuenta de retención fiscal");
        ContactsPanel.addContactsWithSearch(this, this.bankField, this.bankNameField, "BANCOS", "Banco");
        // The percentage defaults to zero, the same value the task below writes back when the type
        // is cleared.
        this.setFieldDefault(this.retentionPercentField, DecimalConstants.zero);
        // Retention account and percentage only apply when a retention type is set.
        this.addFieldTask(this.retentionTypeField, () -> {
            boolean hasType = this.retentionTypeField.getObject() != null;
            this.setEnabledFor(this.retentionAccountField, hasType);
            this.setEnabledFor(this.retentionPercentField, hasType);
            if (!hasType) {
                // Clearing the type also clears the account and its name and resets the percentage
                // to zero. This means no retention values stay set without a type.
                this.retentionAccountField.setObject((Object)null);
                this.retentionAccountNameField.setObject((Object)null);
                this.retentionPercentField.setObject(DecimalConstants.zero);
            }

        });
        // The parent's economic-field bindings follow, then the IBAN handler is attached to
        // ibanField.
        this.bindEconomicFields();
        IbanFieldHandler.attach(this, this.ibanField);
    }

    /**
     * TIPO, CODIGO, IVA, currency and payment columns use fields inherited from the parent form.
     * The remaining columns use this class's own fields.
     */
    protected void fillRecord(DataRow record) {
        record.setColumn("TIPO", this.type);
        record.setColumn("CODIGO", this.code);
        record.setColumn("IVA", this.taxField);
        record.setColumn("RECC", this.cashBasisCheck);
        record.setColumn("MONEDA", this.currencyCode);
        record.setColumn("FORMAPAGO", this.paymentFormCode);
        record.setColumn("DFPAGO1", this.paymentDay1);
        record.setColumn("DFPAGO2", this.paymentDay2);
        record.setColumn("PAGOSPDT", this.discount);
        record.setColumn("CONTRAP", this.contraPartidaField);
        record.setColumn("TIPORET", this.retentionTypeField);
        record.setColumn("RETENCION", this.retentionPercentField);
        record.setColumn("RETCUENTA", this.retentionAccountField);
        record.setColumn("BANCO", this.bankField);
        record.setColumn("SIIDESCRIP", this.siiDescriptionField);
        record.setColumn("CTAIBAN", this.ibanField);
        record.setColumn("CTABIC", this.bicField);
    }

    @Override
    protected void setupFields() {
        // Key navigation is installed on the main panel with the tax field. The tabs then go in a
        // fixed order: General, Económicos, Otros, Observaciones.
        SwingStyle.installKeyNavigation(this.mainPanel, new JComponent[]{this.taxField});
        this.tabs.addTab("General", this.buildAddressPanel());
        this.tabs.addTab("Económicos", this.buildEconomicPanel(true));
        this.tabs.addTab("Otros", this.buildOtherTab());
        this.tabs.addTab("Observaciones", this.notes);
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(this.buildHeaderPanel(), "North");
        panel.add(this.tabs, "Center");
        this.getContentContainer().add(panel);
    }

    /**
     * The flag only controls whether the pending-payments row is shown. Its PAGOSPDT column stays
     * bound in fillRecord either way.
     */
    protected JComponent buildEconomicPanel(boolean z) {
        GridFormPanel economic = new GridFormPanel();
        economic.setBorder(new LabeledBorder());
        economic.addCell(this.taxField);
        economic.addLabelCell("    ");
        economic.addCell(this.cashBasisCheck);
        GridFormPanel payment = new GridFormPanel();
        payment.setBorder(new LabeledBorder());
        payment.addFieldWithExtra("Moneda:", this.currencyCode, this.currencyName);
        payment.addFieldWithExtra("Forma de pago:", this.paymentFormCode, this.paymentFormName);
        payment.addFieldWithExtra("Días fijos pago:", this.paymentDay1, this.paymentDay2);
        if (z) {
            payment.addFieldRow("Pagos pdtes:", this.discount);
        }

        payment.addFieldWithExtra("Banco:", this.bankField, this.bankNameField);
        GridFormPanel retention = new GridFormPanel();
        retention.setBorder(new LabeledBorder("Retención fiscal"));
        // When CompanySettings.isEnabled() is true, the contra account row joins the payment box
        // and the retention box gets its account row after a new row. Otherwise those fields are
        // still created and bound but not placed.
        if (CompanySettings.isEnabled()) {
            payment.addFieldWithExtra("Contrapartida:", this.contraPartidaField, this.contraPartidaNameField);
            retention.newRow();
            retention.addFieldWithExtra("Tipo:", this.retentionTypeField, this.retentionTypeNameField);
            retention.addLabeledComponent(" %:", this.retentionPercentField);
            retention.addFieldWithExtra("Cuenta:", this.retentionAccountField, this.retentionAccountNameField);
        } else {
            retention.addFieldWithExtra("Tipo:", this.retentionTypeField, this.retentionTypeNameField);
            retention.addLabeledComponent(" %:", this.retentionPercentField);
        }

        GridFormPanel payOrders = new GridFormPanel();
        payOrders.setBorder(new LabeledBorder("Órdenes de pago"));
        payOrders.addField("IBAN:", this.ibanField);
        payOrders.addFieldWithExtra(" BIC:", this.bicField, new JLabel(IconRegistry.blankIcon));
        // Key listeners go on BIC and on the retention account and type fields, whichever branch
        // above placed them.
        this.parent.addKeyListeners(this.bicField, this.retentionAccountField, this.retentionTypeField);
        LinearPanel container = new LinearPanel(true);
        container.add(economic);
        container.add(payment);
        container.add(retention);
        // Only the pay-orders box is added with weight 1 in the vertical container.
        container.add(payOrders, 1);
        return container;
    }

    /**
     * The Otros tab nests its own tabs: the SII description, the window's classification panel and
     * a documents panel.
     */
    protected JComponent buildOtherTab() {
        TabbedPane tabs = new TabbedPane();
        tabs.addTab("SII - Descrip. operación", this.siiDescriptionField);
        tabs.addTab("Clasificación", this.parent.buildClassificationPanel());
        tabs.addTab("Documentos", this.createMainPanel());
        return tabs;
    }
}
