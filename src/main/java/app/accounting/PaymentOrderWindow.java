package app.accounting;

import java.awt.BorderLayout;
import java.sql.PreparedStatement;

import javax.swing.JComponent;

import lombok.SneakyThrows;

/**
 * Payment orders window: the ORDENESPAGO header above the grid of its payments (PAGOSORDEN).
 * Orders are created by the issuing process; here they are viewed, deleted or saved to disk.
 */
public class PaymentOrderWindow extends FormFrame {
    CompanySettings settings;
    OrderView listPanel;
    OrderPayments detailPanel;

    public PaymentOrderWindow(ApplicationWindow mainWindow, CompanySettings settings) {
        super(mainWindow);
        this.setResizable(true);
        this.settings = settings;
        this.listPanel = new OrderView(this);
        // Must come after listPanel exists: the OrderPayments constructor makes listPanel its
        // master.
        this.detailPanel = new OrderPayments(this);
        // Runs only once both tabs exist, since the layout places detailPanel's grid in the
        // centre.
        this.listPanel.buildLayout();
    }

    public static QueryDialog buildList(ApplicationWindow mainWindow, CompanySettings config) {
        QueryDialog list = new QueryDialog(mainWindow, "Órdenes de pago", "ORDENESPAGO", "CODIGO");
        list.addColumn("CODIGO", "Nº", 6, "CODIGO");
        list.addSearchField("FECHA", "Fecha");
        list.addSearchField("FCARGO", "Cargo");
        list.addColumn("BANCO", "", config.getYearStartLevel(), "BANCO,CODIGO");
        list.addInputField("BANCO", "CODIGO", "BANCOS B");
        list.addInputField("B.TIPO,BANCO", "TIPO,CODIGO", "CONTACTOS X");
        list.addLookupField("X.NOMBREF", "Banco", 30);
        list.selectKey("B.TIPO");
        list.addLookup("B.TIPO,BANCO,X.NOMBREF", "TIPO,CODIGO,NOMBREF", mainWindow.getSearch("BANCOS"), new Object[0]);
        return list;
    }

    static class OrderView extends FormTab {
        private final ValidatedTextField code = new IntegerField(6);
        private final ValidatedTextField date = new DateField();
        private final ValidatedTextField chargeDate = new DateField();
        private final ValidatedTextField bank;
        private final ValidatedTextField bankLookup = new ValidatedTextField(40);
        private final ValidatedTextField entry = new IntegerField(6);
        final PaymentOrderWindow parent;

        OrderView(PaymentOrderWindow parent) {
            super(parent, "ORDENESPAGO", "Órdenes de pago");
            this.parent = parent;
            // Built here rather than at its declaration because its width comes from
            // parent.settings, which a field initializer cannot reach.
            bank = new IntegerField(parent.settings.getYearStartLevel());
            // Orders are only created by the issuing process, so this tab offers no new record.
            enableNew(false);
            enableRefresh(true);
            DataRow row = getRecord();
            row.setColumn("CODIGO", code);
            row.setColumn("FECHA", date);
            row.setColumn("FCARGO", chargeDate);
            row.setColumn("BANCO", bank);
            row.setColumn("ASIENTO", entry);
            setPrimaryKey("CODIGO");
            addSearchColumn("CODIGO");
            ContactsPanel.addContacts(this, bank, bankLookup, "BANCOS");
            // Only the number can be typed, to pick an order.
            for (JComponent c : new JComponent[]{date, chargeDate, bank, entry})
                setEnabledFor(c, false);
            parent.addKeyListeners(new JComponent[]{code});
        }

        final void buildLayout() {
            GridFormPanel p = new GridFormPanel();
            p.setBorder(new LabeledBorder());
            p.addFieldRow("Número:", code);
            p.addFieldRow("Fecha de emisión:", date);
            p.addFieldRow("Fecha de cargo:", chargeDate);
            p.addFieldWithExtra("Banco:", bank, bankLookup);
            p.addFieldRow("Asiento:", entry);
            getContentContainer().add(p, BorderLayout.NORTH);
            getContentContainer().add(parent.detailPanel.getPanel(), BorderLayout.CENTER);
        }

        @Override
        @SneakyThrows
        public void deleteRecord() {
            // Deleting an order frees its payments and removes its journal entry.
            try (PreparedStatement st = getConnection().prepareStatement("CALL ORDENESPAGO_DELETE (?)")) {
                st.setObject(1, code.getObject());
                st.executeUpdate();
            }
        }

        @Override
        public void beforeSave() {
            // Saving writes the order to disk through OrdenesPagoDisco with the current record.
            // With no order number there is nothing to write, and the process is skipped.
            if (code.getObject() != null)
                getContext().runProcess("OrdenesPagoDisco", getRecord());
        }
    }

    static class OrderPayments extends EditTab {
        OrderPayments(PaymentOrderWindow parent) {
            super(parent, "PAGOSORDEN", "Pagos");
            // The payments of an order are read-only here. They join an order by issuing it and
            // are freed by deleting it.
            enableSearch(false);
            enableNew(false);
            enableSave(false);
            enableDelete(false);
            DataRow r = getRecord();
            r.addColumn("ORDEN");
            r.addColumn("CONTIP"); r.addColumn("CONCOD"); r.addColumn("FECHAVEN");
            r.addColumn("PAGO");
            String key = "ORDEN,CONTIP,CONCOD,FECHAVEN,PAGO";
            // One row per payment of the order. The key holds the contact and due date as well as
            // the payment code.
            setPrimaryKey(key);
            setMaster(parent.listPanel);
            DataGrid g = createGrid(11);
            g.addCheckColumn("CONTIP", "T", 1, key);
            g.addTextColumn("CONCOD", " Código ", parent.settings.getYearStartLevel(), key);
            g.addRelation("CONTIP,CONCOD", "TIPO,CODIGO", "CONTACTOS");
            g.addLockedColumn("CONTACTOS.NOMBREF", "Nombre", 32);
            g.addImageColumn("FECHAVEN", " Vencimiento ");
            g.addRelation("PAGO", "CODIGO", "PAGOS");
            g.addLockedColumn("PAGOS.DOCUMENTO", "Documento", 13);
            // The Importe hook below reads this value from each row.
            g.addField("PAGOS.CAMBIO");
            // The amount shown is PAGOS.CAMBIO × PAGOS.IMPORTE rounded half up to cents: 1.5 ×
            // 10.01 = 15.015 shows as 15.02.
            g.addNumberHookColumn("Importe", 9, 2, row -> row.getDecimal("PAGOS.CAMBIO")
                .multiply(row.getDecimal("PAGOS.IMPORTE")).setScale(2, java.math.RoundingMode.HALF_UP));
            // Read by the Importe hook above, like PAGOS.CAMBIO.
            g.addField("PAGOS.IMPORTE");
        }
    }
}
