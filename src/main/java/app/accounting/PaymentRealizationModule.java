package app.accounting;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import lib.util.ConstantValue;
import lib.util.XArray;
import lib.util.XDate;
import lombok.SneakyThrows;

/**
 * Realización de pagos a proveedores y acreedores (PAGOS_REALIZAR): los pagos pendientes que
 * cumplen la selección se pagan desde un banco, al contado o con cheques, pagarés o
 * domiciliaciones, y con su asiento si se pide.
 */
public class PaymentRealizationModule extends BaseAction {

    public PaymentRealizationModule(ApplicationWindow mainWindow, CompanySettings settings) {
        super(mainWindow, "Realización de pagos");
        new Panel(this, settings);
    }

    static class Panel extends ActionFrame {
        private final OptionGroup contactType = new OptionGroup(false);
        private final ValidatedTextField contactCode, contactName = new ValidatedTextField(40);
        private final DateField dueFrom = new DateField(), dueTo = new DateField();
        private final ValidatedTextField bank, bankName = new ValidatedTextField(40);
        private final DateField payDate = new DateField(), billDueDate = new DateField();
        private final OptionGroup mode = new OptionGroup(false);
        private final ValidatedTextField series = new ValidatedTextField(4), number = new IntegerField(8);
        private final ObjectCheckBox generateEntry = new ObjectCheckBox("Generar asiento");
        private final ValidatedTextField concept = new IntegerField(3), conceptName = new ValidatedTextField(30);
        private final ValidatedTextField counterpart;

        Panel(BaseAction action, CompanySettings settings) {
            super(action);
            // Code and bank widths come from settings, so these fields are built here rather than
            // at their declarations.
            contactCode = new IntegerField(settings.getYearStartLevel());
            bank = new IntegerField(settings.getYearStartLevel());
            counterpart = new AccountField(settings);
            contactType.addItem("Todos", null);
            contactType.addItem("Proveedores", "P");
            contactType.addItem("Acreedores", "A");
            // Cash is the null mode and is passed as null to PAGOS_REALIZAR.
            mode.addItem("Contado", null);
            mode.addItem("Cheques", "C");
            mode.addItem("Pagarés", "P");
            mode.addItem("Domiciliación", "D");
            DataRow r = getRecord();
            r.setColumn("CONTIP", contactType);
            r.setColumn("CONCOD", contactCode);
            r.setColumn("FECHAINI", dueFrom);
            r.setColumn("FECHAFIN", dueTo);
            r.setColumn("BANCO", bank);
            r.setColumn("FECHAPAG", payDate);
            r.setColumn("EMITIR", mode);
            r.setColumn("FECHAVEN", billDueDate);
            r.setColumn("SERIE", series);
            r.setColumn("NUMERO", number);
            r.setColumn("GENASIENTO", generateEntry);
            r.setColumn("CONCEP", concept);
            r.setColumn("CONTRAP", counterpart);
            DataRow contact = new DataRow();
            contact.setColumn("TIPO", contactType);
            contact.setColumn("CODIGO", contactCode);
            contact.setColumn("NOMBREF", contactName);
            addRelationPair("TIPO,CODIGO", contact, "CONTACTOS", "Proveedor/Acreedor");
            showWarning("CODIGO", contact, "ContactosPorTipo");
            DataRow bankRow = new DataRow();
            // Only contacts of type B are looked up as banks.
            bankRow.setColumn("TIPO", new ConstantValue("B"));
            bankRow.setColumn("CODIGO", bank);
            bankRow.setColumn("NOMBREF", bankName);
            // Choosing a bank fills the counterpart with the bank's account (still editable). The
            // lookup keeps the account it read, so another counterpart typed is no change of bank,
            // and the same account read again (at ✓) leaves the typed counterpart as it is.
            bankRow.setColumn("CUENTA", new lib.util.SimpleValueHolder() {
                @Override
                public void setObject(Object value) {
                    if (!java.util.Objects.equals(value, getObject()))
                        counterpart.setObject(value);
                    // Stored after the comparison. Storing first would make getObject() equal the
                    // new value, and the counterpart would never change.
                    super.setObject(value);
                }
            });
            addRelationPair("TIPO,CODIGO", bankRow, "CONTACTOS", "Banco");
            showWarning("CODIGO", bankRow, "BANCOS");
            addCodeLookupPair(concept, conceptName, "CONCONT", "Concepto");
            requireField(bank, "Banco");
            requireField(payDate, "Fecha de pago");
            setDefaultValue(payDate, XDate.CURRENT);
            if (CompanySettings.isEnabled())
                setDefaultValue(generateEntry, Boolean.TRUE);
            // Without cash settings the concept starts empty.
            setDefaultValue(concept, settings.getCashSettings() == null ? null : settings.getCashSettings().getBankPayment());

            GridFormPanel selection = new GridFormPanel();
            selection.setBorder(new LabeledBorder("Pagos pendientes"));
            selection.addFieldRow("Tipo:", contactType);
            selection.addFieldWithExtra("Proveedor/Acreedor:", contactCode, contactName);
            selection.addFieldWithText("Vencimiento desde:", dueFrom, "  hasta:");
            selection.addComponent(dueTo);
            GridFormPanel payment = new GridFormPanel();
            payment.setBorder(new LabeledBorder("Pago"));
            payment.addFieldWithExtra("Banco:", bank, bankName);
            payment.addFieldRow("Fecha de pago:", payDate);
            payment.addFieldRow("Forma:", mode);
            payment.addFieldRow("Vencimiento del efecto:", billDueDate);
            payment.addFieldWithText("Serie:", series, "  Número:");
            payment.addComponent(number);
            payment.addFieldRow("", generateEntry);
            payment.addFieldWithExtra("Concepto:", concept, conceptName);
            payment.addFieldRow("Contrapartida:", counterpart);
            LinearPanel panel = new LinearPanel(true);
            panel.add(selection);
            panel.add(payment);
            getContentPane().add(panel);
        }

        /** Los pagos pendientes (situación 0) de la selección, y su realización. */
        @SneakyThrows
        @Override
        public void calculateStep() {
            XArray codes = new XArray();
            Object type = contactType.getObject(), code = contactCode.getObject();
            XDate from = dueFrom.getDate(), to = dueTo.getDate();
            try (PreparedStatement ps = getConnection().prepareStatement("SELECT CODIGO,CONTIP,CONCOD,FECHAVEN"
                    + " FROM PAGOS ORDER BY SITUACION,FECHAVEN,CONTIP,CONCOD,CODIGO INDEX SITUACION=?")) {
                ps.setObject(1, "0");
                ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                    XDate due = (XDate) rs.getObject("FECHAVEN");
                    // A null type or code means no filter. Values are compared with equals, so the
                    // contact code matches only when the field and the column give the same class.
                    if (type != null && !type.equals(rs.getString("CONTIP"))) continue;
                    if (code != null && !code.equals(rs.getObject("CONCOD"))) continue;
                    // The due range is inclusive: a date equal to either limit is kept. Either
                    // limit may be empty, and a payment with no due date passes both limits.
                    if (from != null && due != null && due.compareTo(from) < 0) continue;
                    if (to != null && due != null && due.compareTo(to) > 0) continue;
                    codes.add(rs.getObject("CODIGO"));
                }
            }
            // The parameters are positional, so their order must match the twelve arguments of
            // PAGOS_REALIZAR.
            try (PreparedStatement ps = getConnection().prepareStatement("CALL PAGOS_REALIZAR (?,?,?,?,?,?,?,?,?,?,?,?)")) {
                int i = 1;
                ps.setObject(i++, "PAGO");
                ps.setObject(i++, bank.getObject());
                ps.setObject(i++, payDate.getObject());
                ps.setObject(i++, mode.getObject());
                ps.setObject(i++, billDueDate.getObject());
                ps.setObject(i++, series.getObject());
                ps.setObject(i++, number.getObject());
                ps.setObject(i++, true);
                // An unset box and an unticked box both pass false.
                ps.setObject(i++, Boolean.TRUE.equals(generateEntry.getObject()));
                ps.setObject(i++, concept.getObject());
                ps.setObject(i++, counterpart.getObject());
                // The call is made even when the list is empty and no payment matched the
                // selection.
                ps.setObject(i++, codes);
                ps.executeQuery();
            }
            // Counts the payments sent, not what the procedure actually paid.
            System.out.println("Pagos realizados: " + codes.size());
        }
    }
}
