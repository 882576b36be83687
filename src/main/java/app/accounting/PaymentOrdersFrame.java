package app.accounting;

import java.awt.BorderLayout;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lib.util.XArray;

/**
 * Issue of payment orders: the pending payments (PAGOS with SITUACION '0') of suppliers and
 * creditors are selected and checked here, and the order dialog issues them through
 * ORDENESPAGO_REALIZAR.
 */
public class PaymentOrdersFrame extends BaseAction {
    final CompanySettings session;
    final Selection worker;
    /** Codes of the payments checked when the order dialog was opened. */
    XArray selectedCodes;
    private PaymentOrderPanel orderPanel;

    public PaymentOrdersFrame(ApplicationWindow mainWindow, CompanySettings session) {
        super(mainWindow, "Emisión de órdenes de pago");
        this.session = session;
        // Selection reads owner.session in its constructor, so session must be assigned before
        // this line.
        this.worker = new Selection(this);
    }

    ApplicationWindow getDialogOwner() {
        return getContext();
    }

    String getDialogTitle() {
        return getTitle();
    }

    /**
     * Opened from the menu, the window lists the pending payments again: an order issued or a
     * payment entered since it was last opened changes them.
     */
    @Override
    public void execute() {
        // Clearing listed makes applyFilter reload even with unchanged criteria. Otherwise its
        // equality check would keep the old rows and ticks.
        worker.listed = null;
        worker.applyFilter();
        super.execute();
    }

    /** Total of the checked payments. */
    static class Summary {
        private BigDecimal total = BigDecimal.ZERO;

        BigDecimal getTotal() {
            return total;
        }
    }

    static class Selection extends ActionFrame {
        final PaymentOrdersFrame owner;
        final Summary summary = new Summary();
        private final OptionGroup contactType = new OptionGroup(false);
        private final ValidatedTextField contactCode;
        private final ValidatedTextField contactName = new ValidatedTextField(40);
        private final ValidatedTextField dueDate = new DateField();
        private final DataGrid payments;
        /** The condition the grid lists. */
        private String listed;
        JComponent focusComponent;

        Selection(PaymentOrdersFrame owner) {
            super(owner);
            this.owner = owner;
            setRepeatable(true);
            contactCode = new IntegerField(owner.session.getYearStartLevel());
            contactType.addItem("Proveedores", "P");
            contactType.addItem("Acreedores", "A");
            DataRow r = getParameters();
            r.bind("CONTIP", contactType);
            r.bind("CONCOD", contactCode);
            r.bind("FECHAVEN", dueDate);
            // Suppliers are listed until another type is chosen.
            setDefaultValue(contactType, "P");
            DataRow contact = new DataRow();
            contact.setColumn("TIPO", contactType);
            contact.setColumn("CODIGO", contactCode);
            contact.setColumn("NOMBREF", contactName);
            showOptionMessage("TIPO,CODIGO", contact, "CONTACTOS", "Proveedor/Acreedor");
            showWarning("CODIGO", contact, "ContactosPorTipo");

            payments = new DataGrid(10, getConnection(), "PAGOS", "CODIGO", true);
            String order = "SITUACION,CONTIP,CONCOD,FECHAVEN,CODIGO";
            payments.addTextColumn("CONCOD", "", owner.session.getYearStartLevel(), order);
            payments.addField("CONTIP");
            payments.addRelation("CONTIP,CONCOD", "TIPO,CODIGO", "CONTACTOS");
            payments.addLockedColumn("CONTACTOS.NOMBREF", "Nombre", 25);
            payments.addImageColumn("FECHAVEN", " Vencimiento ", "SITUACION,FECHAVEN,CONTIP,CONCOD,CODIGO");
            payments.addCheckColumn("DOCUMENTO", "Documento", 20);
            payments.addNumberColumn("IMPORTE", "Importe", 9, 2);
            payments.initColumns();
            payments.addOnRefresh(this::updateTotal);
            focusComponent = payments;

            GridFormPanel criteria = new GridFormPanel();
            criteria.setBorder(new LabeledBorder());
            criteria.addFieldRow("Tipo:", contactType);
            criteria.addFieldWithExtra("Código:", contactCode, contactName);
            criteria.addFieldRow("Vencimiento hasta:", dueDate);
            JPanel panel = new JPanel(new BorderLayout());
            panel.add(criteria, BorderLayout.NORTH);
            panel.add(payments, BorderLayout.CENTER);
            getContentPane().add(panel);
            // Changing a criterion reloads the grid.
            handleTransfer(contactType, this::applyFilter);
            handleTransfer(contactCode, this::applyFilter);
            handleTransfer(dueDate, this::applyFilter);
        }

        /** Pending payments of the chosen type, contact and due date. Values are typed, not text. */
        private void applyFilter() {
            // Only pending payments are listed. The type goes in as the literal A or P, never the
            // field's own text, so any value other than A lists suppliers.
            StringBuilder where = new StringBuilder("SITUACION='0' AND CONTIP='");
            where.append("A".equals(contactType.getObject()) ? "A" : "P").append('\'');
            Object code = contactCode.getObject();
            // Only an Integer code filters. An empty or other value lists every contact of the
            // type.
            if (code instanceof Integer)
                where.append(" AND CONCOD=").append(code);
            Object date = dueDate.getObject();
            // The date goes in through its string form, quoted.
            if (date != null)
                where.append(" AND FECHAVEN<='").append(date).append('\'');
            // The accept checks the criteria again: an unchanged condition keeps the list and its
            // ticks, which a reload would clear.
            if (where.toString().equals(listed))
                return;
            // For creditors, contact 15 and no date, listed is SITUACION='0' AND CONTIP='A' AND
            // CONCOD=15. It is set before the fill so that a later accept with the same criteria
            // finds it equal and keeps the rows.
            listed = where.toString();
            payments.setFilter(listed);
            payments.fillRows(null);
            // Recomputed so the total no longer counts rows of the previous list.
            updateTotal();
        }

        /** After an order is issued, lists the payments still pending, none ticked. */
        void reload() {
            listed = null;
            applyFilter();
        }

        private void updateTotal() {
            BigDecimal total = BigDecimal.ZERO;
            // Sums IMPORTE of the ticked rows as stored. With none ticked the total is zero.
            for (DataRow row : (ArrayList<DataRow>) payments.getCheckedRows())
                total = total.add(row.getDecimal("IMPORTE"));
            summary.total = total;
        }

        @Override
        public void calculateStep() {
            try {
                // Without a tick the error goes through handleError and the order dialog is not
                // opened.
                if (!payments.hasChecked())
                    throw new SQLException("No se ha marcado ningún pago.");
                XArray codes = new XArray();
                for (DataRow row : (ArrayList<DataRow>) payments.getCheckedRows())
                    codes.add(row.getValueByName("CODIGO"));
                // selectedCodes holds the ticks as of this accept. A later change of ticks is
                // stored only by another accept.
                owner.selectedCodes = codes;
                updateTotal();
                // The order dialog is built on first use and reused on later accepts.
                if (owner.orderPanel == null)
                    owner.orderPanel = new PaymentOrderPanel(owner);
                owner.orderPanel.showCentered();
            } catch (SQLException ex) {
                handleError(ex);
            }
        }
    }
}
