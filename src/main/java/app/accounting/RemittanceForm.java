/*
 * Edits the header of a remittance (REMESAS) and shows its derived figures. The constructor binds
 * fields to the record and marks the date, bank, totals and accounting flag as non-editable and
 * ignored. It also adds a join that counts the remittance's COBROSREM rows and registers an
 * after-save task that turns the type code, the three totals and the accounting entry into display
 * text. Deletion goes through a stored procedure, while the save and reset hooks start a process
 * and a report for the current remittance.
 */
package app.accounting;

import java.math.BigDecimal;

import javax.swing.JComponent;
import javax.swing.JLabel;

import lib.util.ValueHolder;
import lib.util.SimpleValueHolder;

class RemittanceForm extends FormTab {
    final RemittanceWindow owner;
    private ValidatedTextField numberField = new IntegerField(6);
    private ValidatedTextField dateField = new DateField();
    private ValidatedTextField bankField;
    private ValidatedTextField bankNameField;
    /**
     * Holds the TIPO code, which is never shown directly; typeLabel displays its text.
     */
    private SimpleValueHolder typeField;
    private ValidatedTextField typeLabel;
    private IntegerField effectsCount;
    private DecimalField totalCollected;
    private DecimalField totalPaid;
    private DecimalField totalUnpaid;
    private DecimalField totalRemittance;
    /**
     * Shows the ASIENTO number or a marker and is not bound to any record column.
     */
    private ValidatedTextField accountingField;

    RemittanceForm(RemittanceWindow owner) {
        super(owner, "REMESAS", "Remesas");
        this.owner = owner;
        this.bankField = new IntegerField(owner.config.getYearStartLevel());
        this.bankNameField = new ValidatedTextField(40);
        this.typeField = new SimpleValueHolder();
        this.typeLabel = new ValidatedTextField(12);
        this.effectsCount = new IntegerField(6);
        this.totalCollected = new DecimalField(9, 2);
        this.totalPaid = new DecimalField(9, 2);
        this.totalUnpaid = new DecimalField(9, 2);
        this.totalRemittance = new DecimalField(9, 2);
        this.accountingField = new ValidatedTextField(6);
        this.setInsertable(false);
        this.enableRefresh(true);
        this.setAutoSearch(true);
        // Derives the read-only display values from the record once a save has run.
        this.addAfterSaveTask(() -> {
            final Object TYPE = this.typeField.getObject();
            if (TYPE == null) {
                this.typeLabel.setText("");
            } else if (TYPE.equals("C")) {
                this.typeLabel.setText("Al Cobro");
            } else if (TYPE.equals("D")) {
                this.typeLabel.setText("Al Descuento");
            } else {
                this.typeLabel.setText("????????????");
            }
            final BigDecimal TC = this.totalCollected.getDecimal();
            final BigDecimal TP = this.totalPaid.getDecimal();
            final BigDecimal TU = this.totalUnpaid.getDecimal();
            // The total is set only when all three parts are present; for example, 100.00 + 20.00
            // + 5.50 gives 125.50. A single missing part clears the total.
            if (TC != null && TP != null && TU != null) {
                this.totalRemittance.setDecimal(TC.add(TP).add(TU));
            } else {
                this.totalRemittance.setObject((Object) null);
            }
            final DataRow VC = this.getRecord();
            final Object OBJACCOUNTING = VC.getValueByName("ASIENTO");
            // When there is no entry number, "?" marks a remittance flagged CONTABLE that lacks
            // one; otherwise the field is blank. The alignment differs between this marker case
            // and the numeric case.
            if (OBJACCOUNTING == null) {
                this.accountingField.setHorizontalAlignment(2);
                if (VC.getBooleanByName("CONTABLE")) {
                    this.accountingField.setText("?");
                } else {
                    this.accountingField.setText("");
                }
            } else {
                this.accountingField.setHorizontalAlignment(4);
                this.accountingField.setText(OBJACCOUNTING.toString());
            }
        });
        this.setupFields();
    }

    private void setupFields() {
        final DataRow VC = this.getRecord();
        VC.setColumn("CODIGO", this.numberField);
        VC.setColumn("FECHA", this.dateField);
        VC.setColumn("BANCO", this.bankField);
        VC.setColumn("TIPO", this.typeField);
        VC.setColumn("TOTALC", this.totalCollected);
        VC.setColumn("TOTPAG", this.totalPaid);
        VC.setColumn("TOTIMP", this.totalUnpaid);
        // ASIENTO and CONTABLE are loaded without fields so that the after-save task can read
        // them.
        VC.addColumn("ASIENTO");
        VC.addColumn("CONTABLE");
        this.setPrimaryKey("CODIGO");
        ContactsPanel.addContacts(this, this.bankField, this.bankNameField, "BANCOS");
        // These columns are shown but cannot be edited; registerSavedField disables each one's
        // component and passes it to ignoreField.
        this.registerSavedField("FECHA");
        this.registerSavedField("BANCO");
        this.registerSavedField("TOTALC");
        this.registerSavedField("TOTPAG");
        this.registerSavedField("TOTIMP");
        this.registerSavedField("CONTABLE");
        final DataRow FC = new DataRow();
        FC.setColumn("CODIGO", this.numberField);
        FC.setColumn("COUNT", this.effectsCount);
        // Counts this remittance's COBROSREM rows into effectsCount, keyed by the same numberField
        // that holds the record's CODIGO.
        this.addJoin("CODIGO", FC, "QUERY('COUNT INTEGER','SELECT COUNT FROM COBROSREM WHERE REMESA=?')", true);
        this.setEnabledFor(this.typeLabel, false);
        this.setEnabledFor(this.totalRemittance, false);
        this.setEnabledFor(this.accountingField, false);
        this.owner.addKeyListeners(new JComponent[]{this.numberField});
    }

    private void registerSavedField(String name) {
        // Cells that are not Swing components skip the disable step but are still passed to
        // ignoreField.
        final ValueHolder F = this.getRecord().getCellByName(name);
        if (F instanceof JComponent) {
            this.setEnabledFor((JComponent)F, false);
        }
        this.ignoreField(F);
    }

    final void buildLayout() {
        final GridFormPanel OP = new GridFormPanel();
        OP.setBorder(new LabeledBorder());
        OP.addRow("Número:", this.numberField);
        OP.addSpacer();
        OP.addRow("Fecha:", this.dateField);
        OP.addSpacer();
        OP.addCodeRow("Banco:", this.bankField, this.bankNameField);
        // The accounting row appears only when CompanySettings.isEnabled() is true.
        if (CompanySettings.isEnabled()) {
            OP.addSpacer();
            OP.addRow("Asiento:", this.accountingField);
        }
        final GridFormPanel DATA_PANEL = new GridFormPanel();
        DATA_PANEL.setBorder(new LabeledBorder());
        DATA_PANEL.addRow("Tipo:", this.typeLabel);
        DATA_PANEL.addRow("Efectos:", this.effectsCount);
        LinearPanel hb;
        {
            LinearPanel vb;
            {
                JLabel label = new JLabel("Total  remesa:");
                label.setFont(SwingStyle.boldFont);
                GridFormPanel cp = new GridFormPanel();
                cp.setBorder(new LabeledBorder());
                // Seven header cells sit above seven value cells, so the labels, spacer labels and
                // bold total label line up column by column with the fields below. Both rows must
                // therefore change together.
                cp.addLabelCell("Total al cobro:");
                cp.addLabelCell("  ");
                cp.addLabelCell("Pagado:");
                cp.addLabelCell("  ");
                cp.addLabelCell("Impagado:");
                cp.addLabelCell("  ");
                cp.addCell(label);
                cp.newRow();
                cp.addCell(this.totalCollected);
                cp.addEmptyCell();
                cp.addCell(this.totalPaid);
                cp.addEmptyCell();
                cp.addCell(this.totalUnpaid);
                cp.addEmptyCell();
                cp.addCell(this.totalRemittance);
                vb = new LinearPanel(false);
                vb.add(DATA_PANEL);
                vb.add(cp, 1);
            }
            hb = new LinearPanel(true);
            hb.add(OP);
            hb.add(vb);
            hb.add(this.owner.sideView.getTable(), 1);
        }
        this.getContentContainer().add(hb);
    }

    @Override
    public void deleteRecord() {
        // Deletion is delegated to REMESAS_DELETE, called with the remittance number.
        try (var st = this.getConnection().prepareStatement("CALL REMESAS_DELETE (?)")) {
            st.setObject(1, this.numberField.getObject());
            st.executeUpdate();
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    public void beforeSave() {
        // Without a number there is no remittance to pass, so nothing runs.
        if (this.numberField.getObject() != null) {
            this.getContext().runProcess("RemesasDisco", this.getRecord());
        }
    }

    @Override
    public void onReset() {
        if (this.numberField.getObject() != null) {
            // The same guard applies before running the REMESAS report.
            this.getContext().runReport("REMESAS", this.getRecord());
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
