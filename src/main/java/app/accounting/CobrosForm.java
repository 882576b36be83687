/*
 * Edits one cobro (collection) record of COBROS. The constructor creates the widgets, binds them
 * to record columns and to lookup queries for client, contact name, payment method, management
 * contact, invoice, remittance, group and talonario, and builds a grid of cobros. buildLayout must
 * then be called to arrange everything into tabs. afterLoad filters the grid by group and enables
 * the Grupo tab, and resetRecord disables it again. beforeSave on an unchanged existing record
 * opens a menu that can revert a paid cobro to pending or open its remittance.
 */
package app.accounting;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeListener;

class CobrosForm extends CurrencyPanel {

    private ValidatedTextField clienteField;
    private ValidatedTextField nombreFiscalField;
    private DateField fechaVencimientoField;
    private DateField fechaInicialField;
    /**
     * Package-private so CobroStatusField can write the situation text into it; the user cannot
     * edit it because bindFields disables it.
     */
    ValidatedTextField situacionField;
    private ValidatedTextField formaPagoCombo;
    private ValidatedTextField formaPagoNombreField;
    private ValidatedTextField gestionCodigoField;
    private ValidatedTextField gestionNombreField;
    private ValidatedTextField documentoField;
    private CurrencyAmountField importeField;
    private DateField fechaDocumentoField;
    private DateField fechaPagoField;
    /**
     * Holds the raw SITUACION code ("0" to "3"); its CobroStatusField subclass keeps
     * situacionField in step with it.
     */
    private lib.util.ValueHolder situacionCodeField;
    private ObjectCheckBox recibidoField;
    private OptionGroup gestionTipoCombo;
    private MultiLineField observacionesField;
    private ValidatedTextField facturaAnyoField;
    private ValidatedTextField facturaSerieField;
    private ValidatedTextField facturaNumeroField;
    private ValidatedTextField remesaField;
    private ValidatedTextField talonarioTipoField;
    private ValidatedTextField talonarioSerieField;
    private ValidatedTextField talonarioNumeroField;
    private DateField grupoFechaVencimientoField;
    private ValidatedTextField grupoDocumentoField;
    private GridFormPanel grupoPanel;
    private DataGrid cobrosGrid;
    private TabbedPane tabs;
    /**
     * Created on the first beforeSave and reused after that, so its options are added only once.
     */
    private OptionDialog popupMenu;
    final CollectionsWindow module;

    /**
     * The three build steps run in a fixed order: initFields creates situacionCodeField and
     * talonarioTipoField, which bindFields binds to columns, and buildCobrosGrid creates
     * cobrosGrid, which buildLayout lays out.
     */
    CobrosForm(CollectionsWindow collect) {
        super(collect, "COBROS", "Cobros", 20, false);
        this.module = collect;
        // The client and management code fields share the width given by the company's year-start
        // level setting.
        clienteField = new IntegerField(collect.settings.getYearStartLevel());
        nombreFiscalField = new ValidatedTextField(35);
        fechaVencimientoField = new DateField();
        fechaInicialField = new DateField();
        situacionField = new ValidatedTextField(17);
        formaPagoCombo = new IntegerField(2);
        formaPagoNombreField = new ValidatedTextField(30);
        gestionCodigoField = new IntegerField(collect.settings.getYearStartLevel());
        gestionNombreField = new ValidatedTextField(33);
        documentoField = new ValidatedTextField(20);
        importeField = new CurrencyAmountField(this, 9, 2, true);
        fechaDocumentoField = new DateField();
        fechaPagoField = new DateField();
        recibidoField = new ObjectCheckBox("Recibido cheque o pagaré");
        gestionTipoCombo = new OptionGroup(false);
        observacionesField = new MultiLineField();
        facturaAnyoField = new IntegerField(4);
        facturaSerieField = new ValidatedTextField(2);
        facturaNumeroField = new IntegerField(6);
        remesaField = new IntegerField(6);
        talonarioSerieField = new ValidatedTextField(4);
        talonarioNumeroField = new IntegerField(8);
        grupoFechaVencimientoField = new DateField();
        grupoDocumentoField = new ValidatedTextField(20);
        grupoPanel = new GridFormPanel();
        tabs = new TabbedPane();
        setProcedureName("FRM_COBROS");
        setDirtyCheck(true);
        enableRefresh(true);
        initFields();
        bindFields();
        buildCobrosGrid();
    }

    /**
     * Must run before bindFields, which binds situacionCodeField and talonarioTipoField, and both
     * are created here.
     */
    private void initFields() {
        situacionCodeField = new CobroStatusField(this);
        // The first option, Caja, maps to null, so a null GESTIPO means cash and selected index 0.
        gestionTipoCombo.addItem("Caja", null);
        gestionTipoCombo.addItem("Banco", "B");
        gestionTipoCombo.addItem("Cobrador", "R");
        gestionTipoCombo.addItem("Reembolso", "A");
        // Choosing Caja clears the management code and name and disables the code field; any other
        // type enables it so a contact can be entered.
        gestionTipoCombo.addChangeListener((ChangeListener) event -> {
            if (gestionTipoCombo.getSelectedIndex() == 0) {
                gestionCodigoField.setObject((Object) null);
                gestionNombreField.setObject((Object) null);
                setEnabledFor(gestionCodigoField, false);
            }
            else
                setEnabledFor(gestionCodigoField, true);
        });
        // This check runs when leaving the code field. A non-cash type with no code fails with
        // RequiredFieldException, labelled after the type (B Banco, R Representante, A Acreedor).
        // An unexpected type value raises AssertionError.
        handleTransfer(gestionCodigoField, () -> {
            if (gestionTipoCombo.getObject() != null && gestionCodigoField.getObject() == null) {
                String fieldLabel;
                if (gestionTipoCombo.getObject().equals("B"))
                    fieldLabel = "Banco";
                else if (gestionTipoCombo.getObject().equals("R"))
                    fieldLabel = "Representante";
                else if (gestionTipoCombo.getObject().equals("A"))
                    fieldLabel = "Acreedor";
                else
                    throw new AssertionError();
                throw new RequiredFieldException(fieldLabel);
            }
        });
        talonarioTipoField = new CobroTipoLabel(this, 6);
    }

    /**
     * Columns added without a widget (CODIGO, IMPAGADO, IMPAGASTO, GRUPO) still carry loaded
     * values that CobroStatusField and afterLoad read.
     */
    private void bindFields() {
        DataRow row = getRecord();
        row.addColumn("CODIGO");
        row.setColumn("CLIENTE", clienteField);
        row.setColumn("FECHAVEN", fechaVencimientoField);
        row.setColumn("FECHAINI", fechaInicialField);
        row.setColumn("CAMBIO", rateField);
        row.setColumn("IMPORTE", importeField);
        row.addColumn("IMPAGADO");
        row.addColumn("IMPAGASTO");
        row.setColumn("SITUACION", situacionCodeField);
        row.setColumn("FORMAPAGO", formaPagoCombo);
        row.setColumn("GESTIPO", gestionTipoCombo);
        row.setColumn("GESCODIGO", gestionCodigoField);
        row.setColumn("DOCUMENTO", documentoField);
        row.setColumn("FECHADOC", fechaDocumentoField);
        row.setColumn("FECHAPAG", fechaPagoField);
        row.setColumn("RECIBIDO", recibidoField);
        row.addColumn("GRUPO");
        row.setColumn("OBSERV", observacionesField);
        setPrimaryKey("CODIGO");
        getSavedData().linkCell("GRUPO", row.getCellByName("GRUPO"));
        // The constant C fills TIPO in both the client search row and the contact row.
        lib.util.ConstantValue tipo = new lib.util.ConstantValue("C");
        DataRow clientRow = new DataRow();
        clientRow.setColumn("CODIGO", clienteField);
        clientRow.setColumn("TIPO", tipo);
        clientRow.setColumn("MONEDA", currencyCombo);
        clientRow.setColumn("FORMAPAGO", new lib.util.FieldValue(formaPagoCombo));
        addSearchRelation("CODIGO", clientRow, "CLIENTES", "Cliente");
        DataRow contactRow = new DataRow();
        contactRow.setColumn("TIPO", tipo);
        contactRow.setColumn("CODIGO", clienteField);
        contactRow.setColumn("NOMBREF", nombreFiscalField);
        // The two query parameters take TIPO then CODIGO, matching the key order "TIPO,CODIGO".
        addChildRelation("TIPO,CODIGO", contactRow, "QUERY('NOMBREF CHAR','SELECT NOMBREF FROM CONTACTOS WHERE TIPO=? AND CODIGO=?')");
        addRelationPair("CODIGO", contactRow, "CLIENTES", "CLIENTE");
        bindCurrencyFields(clienteField, fechaDocumentoField);
        addKeyLookupPair(formaPagoCombo, formaPagoNombreField, "FORMASPAGO", "Forma Pago");
        DataRow gestionRow = new DataRow();
        gestionRow.setColumn("TIPO", gestionTipoCombo);
        gestionRow.setColumn("CODIGO", gestionCodigoField);
        gestionRow.setColumn("NOMBREF", gestionNombreField);
        addSearchRelation("TIPO,CODIGO", gestionRow, "CONTACTOS", "Gestión");
        showWarning("CODIGO", gestionRow, "ContactosPorTipo");
        DataRow ivaRow = new DataRow();
        // COBRO is set to the record's own CODIGO cell, so the invoice query runs with the current
        // cobro's code; the remittance and talonario rows below do the same.
        ivaRow.setValueByName("COBRO", getRecord().getCellByName("CODIGO"));
        ivaRow.setColumn("ANYO", facturaAnyoField);
        ivaRow.setColumn("SERIE", facturaSerieField);
        ivaRow.setColumn("NUMERO", facturaNumeroField);
        addChildRelation("COBRO", ivaRow, "QUERY('ANYO INTEGER,SERIE CHAR,NUMERO INTEGER','SELECT ANYO,SERIE,NUMERO FROM COBROSIVA WHERE COBRO=?')");
        DataRow remesaRow = new DataRow();
        remesaRow.setValueByName("COBRO", getRecord().getCellByName("CODIGO"));
        remesaRow.setColumn("REMESA", remesaField);
        addChildRelation("COBRO", remesaRow, "QUERY('REMESA INTEGER','SELECT REMESA FROM COBROSREM WHERE COBRO=?')");
        DataRow grupoRow = new DataRow();
        // Keyed by this record's GRUPO cell, so the group fields show the due date and document of
        // the cobro whose CODIGO equals GRUPO.
        grupoRow.setValueByName("CODIGO", getRecord().getCellByName("GRUPO"));
        grupoRow.setColumn("FECHAVEN", grupoFechaVencimientoField);
        grupoRow.setColumn("DOCUMENTO", grupoDocumentoField);
        addChildRelation("CODIGO", grupoRow, "QUERY('FECHAVEN DATE,DOCUMENTO CHAR','SELECT FECHAVEN,DOCUMENTO FROM COBROS WHERE CODIGO=?')");
        DataRow talonarioRow = new DataRow();
        talonarioRow.setValueByName("COBRO", getRecord().getCellByName("CODIGO"));
        talonarioRow.setColumn("TIPO", talonarioTipoField);
        talonarioRow.setColumn("SERIE", talonarioSerieField);
        talonarioRow.setColumn("NUMERO", talonarioNumeroField);
        addChildRelation("COBRO", talonarioRow, "QUERY('TIPO CHAR,SERIE CHAR,NUMERO INTEGER','SELECT TIPO,SERIE,NUMERO FROM COBROSTAL WHERE COBRO=?')");
        requireField(clienteField, "Cliente");
        requireField(fechaVencimientoField, "Fecha de Vencimiento");
        // An empty initial due date takes its default from the due date field.
        setFieldDefault(fechaInicialField, fechaVencimientoField);
        requireField(fechaDocumentoField, "Fecha de Documento");
        requireField(documentoField, "Documento");
        requireField(importeField, "Importe Original");
        requireField(formaPagoCombo, "Forma de Pago");
        setColumnValue("IMPAGASTO", false);
        // New records start with situation "0", which CobroStatusField shows as Pendiente unless
        // IMPAGADO is set.
        setFieldDefault(situacionCodeField, (Object) "0");
        setFieldDefault(importeField, DecimalConstants.ZERO);
        setEnabledFor(fechaPagoField, false);
        // The management code stays disabled until the gestionTipoCombo listener enables it for a
        // non-cash type.
        setEnabledFor(gestionCodigoField, false);
        setEnabledFor(situacionField, false);
    }

    /**
     * The grid lists COBROS rows ordered by group, due date and code; afterLoad and resetRecord
     * decide which rows it holds.
     */
    private void buildCobrosGrid() {
        String orderBy = "GRUPO,FECHAVEN,CODIGO";
        DataGrid grid = cobrosGrid = new DataGrid(8, getConnection(), "COBROS", orderBy, 1, false);
        grid.setMinVisibleRows(6);
        grid.addImageColumn("FECHAVEN", "Vencimiento", orderBy);
        grid.addCheckColumn("DOCUMENTO", "Documento", 20);
        grid.addTextColumn("FORMAPAGO", "", 2);
        // The join from FORMAPAGO to FORMASPAGO.CODIGO lets the locked column show the payment
        // method name.
        grid.addRelation("FORMAPAGO", "CODIGO", "FORMASPAGO");
        grid.addLockedColumn("FORMASPAGO.NOMBRE", "Forma Pago", 26);
        grid.addNumberColumn("IMPORTE", "Importe", 8, 2);
        grid.initColumns();
    }

    /**
     * The constructor does not call this, so the owner must call it after construction; it lays
     * out cobrosGrid, which buildCobrosGrid creates.
     */
    final void buildLayout() {
        SwingStyle.installKeyNavigation(fechaDocumentoField, new JComponent[] { importeField });
        GridFormPanel fv = new GridFormPanel();
        fv.setBorder(new LabeledBorder());
        fv.addLabelWithAlign("Cliente:", GridFormPanel.alignRight);
        fv.addSpanned(clienteField, 5);
        fv.addComponent(nombreFiscalField);
        fv.newRow();
        fv.addLabelWithAlign("Vencimiento:", GridFormPanel.alignRight);
        fv.addSpanned(fechaVencimientoField, 2);
        fv.addLabelAligned("", 2, GridFormPanel.alignRight);
        // The 4 is SwingConstants.RIGHT, so the label text is right-aligned; the same applies to
        // the payment-date label.
        fv.addComponent(new JLabel(" Vencimiento inicial: ", 4));
        fv.addCell(fechaInicialField);
        fv.newRow();
        fv.addLabelWithAlign("Situación:", GridFormPanel.alignRight);
        fv.addSpanned(situacionField, 4);
        fv.addComponent(new JLabel(" Fecha de pago: ", 4));
        fv.addCell(fechaPagoField);
        fv.newRow();
        fv.addEmptyCell();
        fv.addSpanned(recibidoField, 5);
        GridFormPanel docPanel = new GridFormPanel();
        docPanel.setBorder(new LabeledBorder());
        docPanel.addLabelRow("Documento:");
        docPanel.addComponentRow(documentoField);
        docPanel.addLabelRow("Fecha:");
        docPanel.addComponentRow(fechaDocumentoField);
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(fv, "West");
        panel.add(docPanel, "Center");
        GridFormPanel amountPanel = new GridFormPanel();
        amountPanel.setBorder(new LabeledBorder());
        amountPanel.addLabelRow("Importe:");
        amountPanel.addComponentRow(importeField);
        GridFormPanel paymentPanel = new GridFormPanel();
        paymentPanel.setBorder(new LabeledBorder());
        paymentPanel.addFieldWithExtra("Forma de pago:", formaPagoCombo, formaPagoNombreField);
        paymentPanel.addVerticalSpace(8);
        paymentPanel.addFieldRow("Tipo de gestión:", gestionTipoCombo);
        paymentPanel.addFieldWithExtra("Gestión:", gestionCodigoField, gestionNombreField);
        GridFormPanel invoicePanel = new GridFormPanel();
        invoicePanel.setBorder(new LabeledBorder());
        invoicePanel.addLabelRow("Factura:");
        invoicePanel.addComponentRow(facturaAnyoField);
        invoicePanel.addComponent(facturaSerieField);
        invoicePanel.addComponent(facturaNumeroField);
        invoicePanel.addLabelRow("Remesa:");
        invoicePanel.addComponentRow(remesaField);
        invoicePanel.addLabelRow("Talonario:");
        invoicePanel.addComponentRow(talonarioTipoField);
        invoicePanel.addComponent(talonarioSerieField);
        invoicePanel.addComponent(talonarioNumeroField);
        JComponent component = createCurrencyPanel();
        JPanel panel1 = new JPanel(new BorderLayout());
        // Each LinkedPanel pairs the currency panel with the payment panel so both columns get
        // the same width and stay aligned.
        panel1.add(new LinkedPanel(component, paymentPanel, true), "West");
        panel1.add(amountPanel, "Center");
        JPanel panel2 = new JPanel(new BorderLayout());
        panel2.add(new LinkedPanel(paymentPanel, component, true), "West");
        panel2.add(invoicePanel, "Center");
        JPanel panel3 = new JPanel(new BorderLayout());
        panel3.add(panel1, "North");
        panel3.add(panel2, "Center");
        grupoPanel.setBorder(new LabeledBorder());
        grupoPanel.addField("Vencimiento:", grupoFechaVencimientoField);
        grupoPanel.addField("  Documento:", grupoDocumentoField);
        JPanel panel4 = new JPanel(new BorderLayout());
        panel4.add(grupoPanel, "North");
        panel4.add(cobrosGrid, "Center");
        // The Grupo tab must stay at index 1, because afterLoad and resetRecord enable or disable
        // it by that index.
        tabs.addTab("Datos", panel3);
        tabs.addTab("Grupo", panel4);
        tabs.addTab("Observaciones", observacionesField);
        JPanel panel5 = new JPanel(new BorderLayout());
        panel5.add(panel, "North");
        panel5.add(tabs, "Center");
        getContentContainer().add(panel5);
    }

    @Override
    public void beforeSave() throws SQLException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException {
        // The menu appears only for an existing record with no pending edits, so saving an
        // unchanged record opens the menu and saves nothing.
        if (!isNewRecord() && !hasPendingChanges()) {
            String pendingOption = "Cambiar la situación del cobro a 'pendiente'";
            String consultOption = "Consultar la remesa del cobro";
            if (popupMenu == null) {
                popupMenu = new OptionDialog(getContext(), "Cobros - Menú");
                popupMenu.addLabelOption(pendingOption);
                popupMenu.addLabelOption(consultOption);
            }
            Object situacion = situacionCodeField.getObject();
            Object remesa = remesaField.getObject();
            // Reverting is offered only for situation "2" (paid or grouped) with no remittance;
            // viewing the remittance is offered only when one exists.
            popupMenu.setOptionEnabled(pendingOption, "2".equals(situacion) && remesa == null);
            popupMenu.setOptionEnabled(consultOption, remesa != null);
            // A null choice means the menu was closed without a selection, and nothing happens.
            Object choice = popupMenu.select();
            if (pendingOption.equals(choice))
                revertToPending();
            else if (consultOption.equals(choice))
                openRemittance();
            else
                assert choice == null;
        }
    }

    /**
     * Calls the COBROS_A_PENDIENTE procedure with the record's CODIGO and commits, then mirrors
     * the result in the form.
     */
    private void revertToPending() throws SQLException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException {
        // The lambda cannot throw checked exceptions, so every failure is passed through rethrow,
        // which lets it reach the caller unchanged.
        executeQuery(() -> {
            try {
                PreparedStatement statement = getConnection().prepareStatement("CALL COBROS_A_PENDIENTE (?)");
                Throwable primary = null;
                try {
                    statement.setObject(1, getRecord().getValueByName("CODIGO"));
                    statement.executeUpdate();
                    getConnection().commit();
                } catch (Throwable ex) {
                    primary = ex;
                    throw ex;
                } finally {
                    // If the update or commit fails, an error from closing the statement is added
                    // as suppressed to that failure; otherwise a close error propagates by itself.
                    if (statement != null)
                        if (primary != null)
                            try {
                                statement.close();
                            } catch (Throwable suppressed) {
                                primary.addSuppressed(suppressed);
                            }
                        else
                            statement.close();
                }
            } catch (Throwable undeclared) {
                throw rethrow(undeclared);
            }
        });
        // Setting "0" makes CobroStatusField show the pending text again, and the payment date is
        // cleared to match.
        situacionCodeField.setValue("0");
        fechaPagoField.setObject((Object) null);
        // Makes the saved data match the updated record, so these local changes are not treated as
        // pending edits.
        getSavedData().copyFrom(getRecord());
    }

    /**
     * Opens the REMESAS form with a key row whose CODIGO is this cobro's remittance number.
     */
    private void openRemittance() {
        DataRow row = new DataRow("CODIGO");
        row.setValueByName("CODIGO", remesaField.getObject());
        getContext().openForm("REMESAS", row);
    }

    @Override
    public void afterLoad() {
        super.afterLoad();
        // A cobro with GRUPO 57 loads the grid with every cobro in group 57 and enables the tab.
        // With GRUPO null and CODIGO 12, the grid shows cobros whose GRUPO is 12, and the tab is
        // enabled only if any exist.
        boolean grouped = !getRecord().isNullByName("GRUPO");
        DataRow filter = new DataRow();
        filter.addColumn("GRUPO");
        filter.setValueByName("GRUPO", getRecord().getValueByName(grouped ? "GRUPO" : "CODIGO"));
        cobrosGrid.reloadSortedBy(filter);
        if (!grouped) {
            grouped = cobrosGrid.hasRows();
        }
        tabs.setEnabledAt(1, grouped);
    }

    /**
     * After a reset the Grupo tab is disabled, Datos is selected and the grid reloads without a
     * group filter.
     */
    @Override
    public void resetRecord() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
        super.resetRecord();
        tabs.setEnabledAt(1, false);
        tabs.setSelectedIndex(0);
        cobrosGrid.reload();
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to type variable T is unchecked at runtime, so the original exception passes
        // through as it is. The RuntimeException return type lets callers write "throw
        // rethrow(x)".
        throw (T) thrown;
    }
}
