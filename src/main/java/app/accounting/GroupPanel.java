/*
 * Lets the user pick a client, loads that client's open collections into a checkable grid, and
 * opens GroupDialog to merge the checked ones. The panel works in two phases, keyed on whether the
 * client field is enabled. In the first phase, accept loads the collections and locks the client.
 * In the second, accept requires at least two checked rows and shows the dialog. GroupDialog reads
 * the client, total and grid from this panel and calls resetTotals after its own accept.
 * Cancelling in the second phase returns to the first.
 */
package app.accounting;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.SocketException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.function.Function;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lib.util.SimpleValueHolder;
import lib.util.ValueHolder;

class GroupPanel extends ActionFrame {
    /**
     * GroupDialog reads this field as the procedure's first argument. Its enabled state also marks
     * which phase the panel is in.
     */
    ValidatedTextField client;
    private ValidatedTextField clientName;
    /**
     * The client lookup fills this from MONEDA. It is never displayed, only checked by the result
     * handler in bindFields.
     */
    private ValueHolder currency;
    DataGrid collections;
    /**
     * Holds the sum of the checked amounts, which GroupDialog sends as the second procedure
     * argument. It is disabled so users cannot type into it.
     */
    DecimalField total;
    /**
     * Becomes a ManagementTypeField in initFields. That field writes its label text back through
     * this reference.
     */
    ValidatedTextField managementType;
    private ValidatedTextField managementCode;
    private ValidatedTextField managementName;
    /**
     * Created on the first second-phase accept and reused afterwards.
     */
    private GroupDialog groupAction;
    final GroupWindow owner;

    GroupPanel(GroupWindow window) {
        super(window);
        this.owner = window;
        this.client = new IntegerField(window.context.getYearStartLevel());
        this.clientName = new ValidatedTextField(40);
        this.currency = new SimpleValueHolder();
        this.total = new DecimalField(9, 2);
        this.managementCode = new IntegerField(window.context.getYearStartLevel());
        this.managementName = new ValidatedTextField(40);
        this.setResizable(true);
        this.setMaximizable(true);
        this.initFields();
        this.bindFields();
        this.buildCollectionsGrid();
        this.buildTabs();
    }

    private void initFields() {
        this.managementType = new ManagementTypeField(this, 9);
        this.managementType.setEnabled(false);
        this.managementCode.setEnabled(false);
        this.managementName.setEnabled(false);
        this.total.setEnabled(false);
    }

    private void bindFields() {
        // CLIENTE is the only column bound in this panel's record.
        this.getRecord().setValueByName("CLIENTE", this.client);
        ContactsPanel.addContactsWithSearch(this, this.client, this.clientName, "CLIENTES", "Cliente");
        DataRow lookup = new DataRow();
        lookup.setValueByName("CODIGO", this.client);
        lookup.setValueByName("MONEDA", this.currency);
        this.showMessage("CODIGO", lookup, "CLIENTES");
        this.requireField(this.client, "Cliente");
        // Rejects a client whose currency is null or anything other than 1 by throwing the
        // SQLException with the message shown. For example, currency 2 fails.
        this.handleResult(() -> {
            try {
                Integer currencyCode = (Integer) this.currency.getObject();
                if (currencyCode == null || currencyCode != 1) {
                    throw new SQLException("El cliente seleccionado no tiene moneda contable.");
                }
            } catch (Throwable thrown) {
                // Rethrows the SQLException unchanged, because the lambda cannot declare checked
                // exceptions.
                throw rethrow(thrown);
            }
        });
    }

    private void buildCollectionsGrid() {
        // The grid holds COBROS rows keyed by CODIGO. Its checked rows drive the total and
        // everything GroupDialog does.
        this.collections = new DataGrid(7, this.getConnection(), "COBROS", "CODIGO", 2, true);
        this.collections.setMinVisibleRows(6);
        this.collections.addImageColumn("FECHAVEN", " Vencimiento ", "SITUACION,CLIENTE,FECHAVEN,CODIGO");
        this.collections.addCheckColumn("DOCUMENTO", "Documento", 20);
        this.collections.addTextColumn("FORMAPAGO", "", 2);
        // Joins FORMASPAGO as alias F so that F.NOMBRE can show the payment form name.
        this.collections.addRelation("FORMAPAGO", "CODIGO", "FORMASPAGO F");
        this.collections.addLockedColumn("F.NOMBRE", "Forma de pago", 19);
        this.collections.addNumberColumn("IMPORTE", "Importe", 9, 2);
        // IMPAGADO and IMPAGASTO are fetched to feed the indicator column below.
        this.collections.addField("IMPAGADO");
        this.collections.addField("IMPAGASTO");
        // "G" marks an unpaid collection with expenses, "X" any other unpaid one.
        this.collections.addHookColumn("I", 1, (Function<DataRow, Object>) row -> {
            return row.isNullByName("IMPAGADO") ? "" : (row.getBooleanByName("IMPAGASTO") ? "G" : "X");
        });
        // The management type, code and joined contact name are fetched so onRowSelected can show
        // them and GroupDialog can compare them across the checked rows.
        this.collections.addField("GESTIPO");
        this.collections.addField("GESCODIGO");
        this.collections.addRelation("GESTIPO,GESCODIGO", "TIPO,CODIGO", "CONTACTOS G");
        this.collections.addField("G.NOMBREF");
        this.collections.initColumns();
        // Selecting a row fills the footer, and every grid refresh recomputes the total from the
        // checked rows.
        this.collections.addOnSelect(this::onRowSelected);
        this.collections.addOnRefresh(this::updateTotal);
    }

    private void buildTabs() {
        GridFormPanel clientPanel = new GridFormPanel();
        clientPanel.setBorder(new LabeledBorder());
        clientPanel.addFieldWithExtra("Cliente:", this.client, this.clientName);
        clientPanel.addIcon(IconRegistry.acceptIcon);
        this.addKeyListeners(new JComponent[]{this.client});
        FormPanel footerPanel = new FormPanel();
        footerPanel.setBorder(new LabeledBorder());
        footerPanel.addRow("Gestión:", this.managementType, this.managementCode, this.managementName);
        footerPanel.addSpacer();
        footerPanel.addRow("Total:", this.total);
        JPanel content = new JPanel(new BorderLayout());
        content.add(clientPanel, "North");
        content.add(this.collections, "Center");
        content.add(footerPanel, "South");
        this.getContentPane().add(content);
    }

    @Override
    public void accept() throws SQLException {
        // An enabled client means the first phase. If loading throws, the client stays enabled and
        // the user can choose another one.
        if (this.client.isEnabled()) {
            this.loadPendingCollections();
            this.client.setEnabled(false);
        } else {
            // Requiring two rows here also guarantees that GroupDialog.showCentered finds a first
            // checked row.
            if (this.collections.getCheckedRows().size() < 2) {
                throw new SQLException("Hay que seleccionar al menos 2 cobros.");
            }

            if (this.groupAction == null) {
                this.groupAction = new GroupDialog(this.owner);
            }

            this.groupAction.showCentered();
        }

    }

    /**
     * Returns true in the first phase so the cancel can go ahead. In the second phase it goes back
     * to the first phase and returns false.
     */
    public boolean handleCancel() {
        if (this.client.isEnabled()) {
            return true;
        } else {
            this.resetForm();
            return false;
        }
    }

    private void loadPendingCollections() throws SQLException {
        DataRow filter = new DataRow();
        filter.addColumn("SITUACION");
        filter.addColumn("CLIENTE");
        // Filters on SITUACION "0" and the chosen client and sorts by FECHAVEN. An empty result
        // raises the no-pending-collections error.
        filter.setValueByName("SITUACION", "0");
        filter.setValueByName("CLIENTE", this.client.getObject());
        this.total.setDecimal(DecimalConstants.zero);
        this.collections.loadSorted("FECHAVEN", filter);
        if (!this.collections.hasRows()) {
            throw new SQLException("El cliente seleccionado no tiene cobros pendientes.");
        } else {
            this.collections.focusCurrent();
        }
    }

    private void onRowSelected() {
        DataRow row = this.collections.getEditableRow();
        if (row != null) {
            this.managementType.setObject(row.getValueByName("GESTIPO"));
            this.managementCode.setObject(row.getValueByName("GESCODIGO"));
            this.managementName.setObject(row.getValueByName("G.NOMBREF"));
        }

    }

    /**
     * Each amount is rounded half-up to two places before it is added. For example, 10.005 and
     * 2.004 become 10.01 and 2.00, giving 12.01.
     */
    private void updateTotal() {
        BigDecimal sum = DecimalConstants.zero;

        for (DataRow row : this.collections.getCheckedRows()) {
            sum = sum.add(row.getDecimal("IMPORTE").setScale(2, RoundingMode.HALF_UP));
        }

        this.total.setObject(sum);
    }

    /**
     * The delete action here opens the COBROS form for the current row. With no current row it
     * does nothing.
     */
    @Override
    public void deleteRecord() {
        DataRow row = this.collections.getEditableRow();
        if (row != null) {
            this.getOwner().openForm("COBROS", row);
        }

    }

    /**
     * GroupDialog calls this after its accept to zero the total and reload the grid with its
     * default load.
     */
    final void resetTotals() {
        this.total.setDecimal(DecimalConstants.zero);
        this.collections.reloadDefault();
    }

    @Override
    public void resetRecord() throws SQLException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException {
        super.resetRecord();
        this.resetForm();
    }

    /**
     * Returns to the first phase: it re-enables and focuses the client, reloads the grid and
     * blanks the footer. The client's value is not cleared. A null type shows Caja through
     * ManagementTypeField.
     */
    private void resetForm() {
        this.client.setEnabled(true);
        SwingStyle.requestFocusSafely(this.client);
        this.collections.reload();
        this.managementType.setObject(null);
        this.managementCode.setObject(null);
        this.managementName.setObject(null);
        this.total.setObject(null);
    }

    // Rethrows a checked exception from a lambda without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable is thrown as is.
        throw (T) thrown;
    }
}
