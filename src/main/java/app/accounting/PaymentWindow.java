package app.accounting;

import java.awt.BorderLayout;
import java.math.RoundingMode;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lib.util.ValueHolder;

/**
 * Payments window over PAGOS. The supplier or creditor is a contact of type P or A; the bank and
 * payment date are filled when the payment is made.
 */
public class PaymentWindow extends FormFrame {
    CompanySettings settings;

    public PaymentWindow(ApplicationWindow mainWindow, CompanySettings settings) {
        super(mainWindow);
        this.settings = settings;
        // Created after settings is assigned, because PaymentForm reads owner.settings for its
        // field widths.
        new PaymentForm(this);
    }

    /**
     * Lookup list of payments; the situation column shows Pen (pending), Emi (issued) and Pag (paid).
     */
    public static QueryDialog buildList(ApplicationWindow mainWindow, CompanySettings config) {
        QueryDialog list = new QueryDialog(mainWindow, "Pagos", "PAGOS", "CODIGO");
        list.addEditableColumn("CONTIP", "T", 1, "CONTIP,CONCOD,FECHAVEN,CODIGO");
        list.addColumn("CONCOD", "", config.getYearStartLevel(), "CONTIP,CONCOD,FECHAVEN,CODIGO");
        list.addInputField("CONTIP,CONCOD", "TIPO,CODIGO", "CONTACTOS X");
        list.addLookupField("X.NOMBREF", "Proveedor/Acreedor", 20);
        list.addRelatedColumn("FECHAVEN", "Vencimiento", "FECHAVEN,CONTIP,CONCOD,CODIGO");
        list.addLookupField("DOCUMENTO", "Documento", 12);
        list.selectKey("SITUACION");
        list.addFunctionColumn("Sit.", 3, (java.util.function.Function<DataRow, Object>) row -> {
            // This column reads SITUACION from each row, selected just above.
            char s = row.getCharByName("SITUACION");
            // 0, 1 and 2 show as Pen, Emi and Pag. Any other value shows ???.
            return s == '0' ? "Pen" : s == '1' ? "Emi" : s == '2' ? "Pag" : "???";
        });
        list.selectKey("CAMBIO");
        list.selectKey("IMPORTE");
        // The amount shown is CAMBIO × IMPORTE rounded half up to cents: 0.5 × 100.03 = 50.015
        // shows as 50.02.
        list.addSizedFunctionColumn("Importe", 8, 2, (java.util.function.Function<DataRow, Object>) row -> row.getDecimal("CAMBIO").multiply(
            row.getDecimal("IMPORTE")).setScale(2, RoundingMode.HALF_UP));
        list.addLookup("CONTIP,CONCOD,X.NOMBREF", "TIPO,CODIGO,NOMBREF", mainWindow.getSearch("ContactosPorTipo"));
        return list;
    }

    static class PaymentForm extends FormTab {
        private final ValidatedTextField contactType = new ValidatedTextField(1);
        private final ValidatedTextField contactCode;
        private final ValidatedTextField contactName = new ValidatedTextField(40);
        private final ValidatedTextField document = new ValidatedTextField(20);
        private final ValidatedTextField docDate = new DateField();
        private final ValidatedTextField dueDate = new DateField();
        private final ValidatedTextField payDate = new DateField();
        private final ValidatedTextField amount = new DecimalField(9, 2, false);
        private final ValidatedTextField rate = new DecimalField(9, 6);
        private final ValidatedTextField bank;
        private final ValidatedTextField bankName = new ValidatedTextField(40);
        private final ValidatedTextField situation = new ValidatedTextField(12);
        final PaymentWindow owner;

        PaymentForm(PaymentWindow owner) {
            super(owner, "PAGOS", "Pagos");
            this.owner = owner;
            // FRM_PAGOS (Payment) keeps the party's pending payments up to date.
            setProcedureName("FRM_PAGOS");
            // These fields must exist before buildRecord binds them. Their width comes from
            // owner.settings.
            contactCode = new IntegerField(owner.settings.getYearStartLevel());
            bank = new IntegerField(owner.settings.getYearStartLevel());
            buildRecord();
            buildLayout();
        }

        private void buildRecord() {
            DataRow record = getRecord();
            record.addColumn("CODIGO");
            record.setColumn("CONTIP", contactType);
            record.setColumn("CONCOD", contactCode);
            record.setColumn("DOCUMENTO", document);
            record.setColumn("FECHADOC", docDate);
            record.setColumn("FECHAVEN", dueDate);
            record.setColumn("FECHAPAG", payDate);
            record.setColumn("IMPORTE", amount);
            record.setColumn("CAMBIO", rate);
            record.setColumn("BANCO", bank);
            // The situation letter is shown by name: 0 pending, 1 issued, 2 paid.
            ValueHolder status = new ValueHolder() {
                private Object value;
                public Object getObject() { return value; }
                public void setObject(Object v) {
                    value = v;
                    situation.setObject("0".equals(v) ? "Pendiente" : "1".equals(v) ? "Emitido"
                        : "2".equals(v) ? "Pagado" : null);
                }
            };
            // Bound to the holder, not to the situation field, so the record reads back the code
            // rather than the shown name.
            record.setColumn("SITUACION", status);
            setPrimaryKey("CODIGO");
            addSameTable("DOCUMENTO");
            DataRow contactRow = new DataRow();
            contactRow.setColumn("TIPO", contactType);
            contactRow.setColumn("CODIGO", contactCode);
            contactRow.setColumn("NOMBREF", contactName);
            addSearchRelation("TIPO,CODIGO", contactRow, "CONTACTOS", "Proveedor/Acreedor");
            ContactsPanel.addContacts(this, bank, bankName, "BANCOS");
            // New payments start pending, in the company currency.
            setFieldValue(status, "0");
            setFieldValue(rate, java.math.BigDecimal.ONE);
            requireField(contactType, "Tipo");
            requireField(contactCode, "Proveedor/Acreedor");
            requireField(docDate, "Fecha de Documento");
            requireField(dueDate, "Fecha de Vencimiento");
            requireField(amount, "Importe");
            // Payment date, bank and situation are set by the payment processes, not typed here.
            setEnabledFor(payDate, false);
            setEnabledFor(bank, false);
            setEnabledFor(situation, false);
        }

        private void buildLayout() {
            GridFormPanel header = new GridFormPanel();
            header.setBorder(new LabeledBorder());
            header.addFieldWithExtra("Tipo (P/A):", contactType, contactCode);
            header.addComponent(contactName);
            header.addFieldRow("Documento:", document);
            GridFormPanel dates = new GridFormPanel();
            dates.setBorder(new LabeledBorder());
            dates.addFieldRow("Fecha de documento:", docDate);
            dates.addFieldRow("''   Vencimiento:", dueDate);
            dates.addFieldRow("''   Pago:", payDate);
            GridFormPanel amounts = new GridFormPanel();
            amounts.setBorder(new LabeledBorder());
            amounts.addFieldRow("Importe:", amount);
            amounts.addFieldRow("Cambio:", rate);
            amounts.addFieldWithExtra("Banco:", bank, bankName);
            amounts.addFieldRow("Situación:", situation);
            owner.addKeyListeners(new JComponent[]{amount});
            JPanel panel = new JPanel(new BorderLayout());
            panel.add(header, "North");
            panel.add(dates, "West");
            panel.add(amounts, "Center");
            getContentContainer().add(panel);
        }
    }
}
