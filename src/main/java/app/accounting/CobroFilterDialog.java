/*
 * Provides a two-tab frame for choosing collections (cobros) and assigning them. Tab 0 holds
 * filter fields bound to the record. Accept there builds a SQL filter string, loads the grid on
 * tab 1 and switches to it. Accept on tab 1 opens a reused CobroAssignDialog when rows are
 * checked. lastParams holds the record as of the last load, so repeating unchanged criteria keeps
 * the existing grid. The totals panel mirrors the selected row and sums the checked amounts
 * converted by CAMBIO.
 */
package app.accounting;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import lib.util.ConstantValue;
import lombok.SneakyThrows;

@SuppressWarnings("serial")
class CobroFilterDialog extends ActionFrame {
	/**
	 * Holds a row built from the record at the last load. It is null until the first
	 * applySelection, and an equals match against it skips rebuilding the grid.
	 */
	private DataRow lastParams;

	private TabbedPane  tabs = new TabbedPane();
	private GridFormPanel totalsPanel = new GridFormPanel();

	private ValidatedTextField clientField;
	private ValidatedTextField clientNameField;
	private ValidatedTextField paymentFormField;
	private ValidatedTextField paymentFormNameField;
	private ValidatedTextField dateFromField;
	private ValidatedTextField dateToField;
	private ValidatedTextField managementCodeField;
	private ValidatedTextField managementNameField;
	private ObjectCheckBox giroOption;
	private ObjectCheckBox reciboOption;
	private ObjectCheckBox reposicionOption;
	private ObjectCheckBox pagareOption;
	private ObjectCheckBox contadoOption;
	private OptionGroup statusCombo;
	private OptionGroup managementTypeCombo;
	/**
	 * The grid is package-visible because CobroAssignDialog reads its checked rows through
	 * owner.filterDialog.
	 */
	DataGrid cobrosTable;

	private DecimalField totalField;
	private ValidatedTextField paymentFormDisplay;
	private ValidatedTextField clientDisplay;
	/**
	 * The label is package-visible because TypeLabelField writes its text through this field.
	 */
	ValidatedTextField managementTypeLabel;
	private ValidatedTextField managementCodeDisplay;
	private ValidatedTextField managementNameDisplay;

	/**
	 * Created on the first assignment and reused afterwards.
	 */
	private CobroAssignDialog assignDialog;

	final CollectionAssignmentDialog owner;

	@SuppressWarnings("synthetic-access")
	CobroFilterDialog(CollectionAssignmentDialog parent) {
		super(parent);
		owner = parent;
		clientField = new IntegerField(owner.session.getYearStartLevel());
		clientNameField = new ValidatedTextField(40);
		paymentFormField = new IntegerField(2);
		paymentFormNameField = new ValidatedTextField(30);
		dateFromField = new DateField();
		dateToField = new DateField();
		managementCodeField = new IntegerField(owner.session.getYearStartLevel());
		managementNameField = new ValidatedTextField(40);
		giroOption = new ObjectCheckBox("Giro");
		reciboOption = new ObjectCheckBox("Recibo");
		reposicionOption = new ObjectCheckBox("Reposición");
		pagareOption = new ObjectCheckBox("Pagaré");
		contadoOption = new ObjectCheckBox("Contado");
		statusCombo = new OptionGroup(false);
		managementTypeCombo = new OptionGroup(false);
		totalField = new DecimalField(9, 2);
		paymentFormDisplay = new IntegerField(2);
		clientDisplay = new ValidatedTextField(30);
		managementCodeDisplay = new IntegerField(owner.session.getYearStartLevel());
		managementNameDisplay = new ValidatedTextField(33);
		setResizable(true);
		setRepeatable(true);
		setupOptions();
		bindFields();
		// Builds both tabs; the second tab calls buildCobrosTable, so the grid exists once construction
		// reaches resetRecord().
		buildTabs();
		// A reset failure is reported so the frame is still constructed.
		try {
			resetRecord();
		} catch (Exception x) {
			handleError(x);
		}
	}

	@SuppressWarnings("synthetic-access")
	private void setupOptions() {
		statusCombo.addItem("Pendientes", "P");
		statusCombo.addItem("Impagados", "I");
		managementTypeCombo.addItem("Caja", "#");
		managementTypeCombo.addItem("Banco", "B");
		managementTypeCombo.addItem("Cobrador", "R");
		managementTypeCombo.addItem("Reembolso", "A");
		// When Caja (index 0) or nothing is selected, the code and name are cleared and the code
		// is disabled, so a stale code cannot reach the filter.
		managementTypeCombo.addChangeListener(e->{
			if ((managementTypeCombo.getSelectedIndex() == 0) ||
				(managementTypeCombo.getObject() == null)) {
				managementCodeField.setObject(null);
				managementNameField.setObject(null);
				managementCodeField.setEnabled(false);
			}
			else {
				managementCodeField.setEnabled(true);
			}
		});
		// Starts disabled to match the default "#" (Caja) set in bindFields.
		managementCodeField.setEnabled(false);
		// Created here because TypeLabelField needs this frame as its owner.
		managementTypeLabel = new TypeLabelField(this, 9);
		totalField.setEnabled(false);
		paymentFormDisplay.setEnabled(false);
		clientDisplay.setEnabled(false);
		managementTypeLabel.setEnabled(false);
		managementCodeDisplay.setEnabled(false);
		managementNameDisplay.setEnabled(false);
		// Tabs are not clickable; switching happens only through accept, so tab 1 always
		// shows freshly filtered data.
		tabs.setEnabled(false);
	}

	@SuppressWarnings("synthetic-access")
	private void bindFields() {
		DataRow r = getRecord();
		r.setColumn("CLIENTE", clientField);
		r.setColumn("FORMAPAGO", paymentFormField);
		r.setColumn("FPAGT1", giroOption);
		r.setColumn("FPAGT2", reciboOption);
		r.setColumn("FPAGT3", reposicionOption);
		r.setColumn("FPAGT4", pagareOption);
		r.setColumn("FPAGT5", contadoOption);
		r.setColumn("SITUACION", statusCombo);
		r.setColumn("FECHAINI", dateFromField);
		r.setColumn("FECHAFIN", dateToField);
		r.setColumn("GESTIPO", managementTypeCombo);
		r.setColumn("GESCODIGO", managementCodeField);
		setDefaultValue(managementTypeCombo, "#");
		DataRow contactClientKey = new DataRow();
		contactClientKey.setValueByName("TIPO", new ConstantValue("C"));
		contactClientKey.setColumn("CODIGO", clientField);
		contactClientKey.setColumn("NOMBREF", clientNameField);
		showOptionMessage("TIPO,CODIGO", contactClientKey, "CONTACTOS", "Cliente");
		showWarning("CODIGO", contactClientKey, "CLIENTES");
		addCodeLookupPair(paymentFormField, paymentFormNameField, "FORMASPAGO", "Forma de pago");
		DataRow contactKey = new DataRow();
		contactKey.setColumn("TIPO", managementTypeCombo);
		contactKey.setColumn("CODIGO", managementCodeField);
		contactKey.setColumn("NOMBREF", managementNameField);
		showOptionMessage("TIPO,CODIGO", contactKey, "CONTACTOS", "Gestión");
		showWarning("CODIGO", contactKey, "ContactosPorTipo");
	}

	@SuppressWarnings("synthetic-access")
	private void buildCobrosTable() {
		// A first build uses 7 rows per page. Later builds keep the current page size, or return
		// at once when the record still equals lastParams.
		int limit = 7;
		if (cobrosTable != null) {
			if (getRecord().equals(lastParams))
				return;
			limit = cobrosTable.getPageSize();
		}
		int keys;
		String order;
		// With no client, the grid uses one key and orders by due date before client. With a
		// client, it uses two keys and orders by client first.
		if (clientField.getObject() == null) {
			keys = 1;  order = "SITUACION,FECHAVEN,CLIENTE,CODIGO";
		}
		else {
			keys = 2;  order = "SITUACION,CLIENTE,FECHAVEN,CODIGO";
		}
		cobrosTable = new DataGrid(limit, getConnection(), "COBROS", "CODIGO", keys, true);
		cobrosTable.setMinVisibleRows(6);
		cobrosTable.addTextColumn("CLIENTE", "", owner.session.getYearStartLevel(), "SITUACION,CLIENTE,FECHAVEN,CODIGO");
		cobrosTable.addRelation("CLIENTE", "CODIGO", "CLIENTES");
		cobrosTable.addField("CLIENTES.TIPO");
		// The client's name comes from CONTACTOS, joined on the TIPO read from CLIENTES plus the
		// client code.
		cobrosTable.addRelation("CLIENTES.TIPO,CLIENTE", "TIPO,CODIGO", "CONTACTOS");
		cobrosTable.addLockedColumn("CONTACTOS.NOMBREF", "Cliente", 19);
		cobrosTable.addImageColumn("FECHAVEN", " Vencimiento ", order);
		cobrosTable.addCheckColumn("DOCUMENTO", "Documento", 20);
		cobrosTable.addField("CAMBIO");
		cobrosTable.addField("IMPORTE");
		// The amount is converted and rounded half-up to 2 places. Example: 10.00 × 0.1235 =
		// 1.235000, which shows as 1.24.
		cobrosTable.addNumberHookColumn("Importe", 9, 2, r->{
			BigDecimal rate = r.getDecimal("CAMBIO");
			BigDecimal amount = r.getDecimal("IMPORTE");
			return amount.multiply(rate).setScale(2, RoundingMode.HALF_UP);
		});
		cobrosTable.addField("IMPAGADO");
		cobrosTable.addField("IMPAGASTO");
		// The column is blank when IMPAGADO is null. Otherwise it shows "G" when IMPAGASTO is true
		// and "X" when it is not.
		cobrosTable.addHookColumn("I", 1, r->{
			if (r.isNullByName("IMPAGADO"))
				return "";
			return r.getBooleanByName("IMPAGASTO") ? "G" : "X";
		});
		cobrosTable.addField("FORMAPAGO");
		// The aliases F and G keep the payment-form join apart from the second CONTACTOS join used
		// for the management name.
		cobrosTable.addRelation("FORMAPAGO", "CODIGO", "FORMASPAGO F");
		cobrosTable.addField("F.NOMBRE");
		cobrosTable.addField("GESTIPO");
		cobrosTable.addField("GESCODIGO");
		cobrosTable.addRelation("GESTIPO,GESCODIGO", "TIPO,CODIGO", "CONTACTOS G");
		cobrosTable.addField("G.NOMBREF");
		cobrosTable.initColumns();
		// Selecting a row fills the totals panel, and every refresh recomputes the checked total.
		cobrosTable.addOnSelect(this::onRowSelected);
		cobrosTable.addOnRefresh(this::updateTotal);
	}

	@SuppressWarnings("synthetic-access")
	private void buildTabs() {
		getContentPane().add(tabs);
		GridFormPanel fv = new GridFormPanel();
		fv.setBorder(new EmptyBorder(7,7,7,7));
		fv.addFieldWithExtra("Cliente:", clientField, clientNameField);
		fv.addFieldRow("Situación:", statusCombo);
		fv.addVerticalSpace(4);
		fv.addFieldWithExtra("Forma de pago:", paymentFormField, paymentFormNameField);
		fv.addField("Tipos:", giroOption);
		fv.addComponent(reciboOption);
		fv.addComponent(reposicionOption);
		fv.addComponent(pagareOption);
		fv.addComponent(contadoOption);
		fv.newRow();
		fv.addVerticalSpace(4);
		fv.addField("Vencimiento inicio:", dateFromField);
		fv.addLabel(" Fin:");
		fv.addComponent(dateToField);
		fv.newRow();
		fv.addVerticalSpace(4);
		fv.addFieldRow("Tipo de gestión:", managementTypeCombo);
		fv.addFieldWithExtra("Gestión:", managementCodeField, managementNameField);
		totalsPanel.setBorder(new LabeledBorder());
		totalsPanel.addField("Forma de pago:", paymentFormDisplay);
		totalsPanel.addComponent(clientDisplay);
		totalsPanel.addLabelCell(" ");
		totalsPanel.addLabelRow("Tot. asignación:");
		totalsPanel.addField("Gestión:", managementTypeLabel);
		totalsPanel.addComponent(managementCodeDisplay);
		totalsPanel.addComponent(managementNameDisplay);
		totalsPanel.addField(" ", totalField);
		tabs.addTab("Selección", fv);
		tabs.addTab("Asignación", createAssignmentTab());
	}

	@SuppressWarnings("synthetic-access")
	private JComponent createAssignmentTab() {
		// Each call builds a new grid and clears the totals panel. Callers must therefore place
		// the returned panel into tab 1.
		buildCobrosTable();
		totalField.setObject(DecimalConstants.ZERO);
		paymentFormDisplay.setObject(null);
		clientDisplay.setObject(null);
		managementTypeLabel.setObject(null);
		managementCodeDisplay.setObject(null);
		managementNameDisplay.setObject(null);
		JPanel scr = new JPanel(new BorderLayout());
		scr.add(cobrosTable, BorderLayout.CENTER);
		scr.add(totalsPanel, BorderLayout.SOUTH);
		return scr;
	}

	@Override
	@SuppressWarnings("synthetic-access")
	public void accept() {
		if (tabs.getSelectedIndex() == 0) {
			applySelection();
			tabs.setSelectedIndex(1);
		}
		else if (tabs.getSelectedIndex() == 1) {
			// With nothing checked, accept on tab 1 does nothing.
			if (owner.filterDialog.cobrosTable.hasChecked()) {
				if (assignDialog == null)
					assignDialog = new CobroAssignDialog(owner);
				assignDialog.showCentered();
			}
		}
		else {
			// Only two tabs exist, so any other index is an error.
			throw new AssertionError();
		}
	}

	@Override
	@SuppressWarnings("synthetic-access")
	public boolean mayClose() {
		if (tabs.getSelectedIndex() == 0)
			return true;
		else if (tabs.getSelectedIndex() == 1) {
			// On tab 1, closing is refused and focus is requested for the client field.
			SwingStyle.requestFocusLater(clientField);
			return false;
		}
		throw new AssertionError();
	}

	@SuppressWarnings("synthetic-access")
	private void applySelection() {
		DataRow r = getRecord();
		// The filter is rebuilt only when the criteria changed. Otherwise the existing grid and
		// filter are reused.
		if (!r.equals(lastParams)) {
			tabs.setComponentAt(1, createAssignmentTab());
			StringBuilder filter = new StringBuilder();
			// A specific payment form code takes precedence over the type checkboxes.
			if (paymentFormField.getObject() != null) {
				filter.append("FORMAPAGO=" + paymentFormField.getObject());
			}
			else {
				ArrayList<Integer> formas = new ArrayList<>();
				for (int i=1;  i<=5;  ++i) {
					if (r.getBooleanByName("FPAGT" + i))
						formas.add(Integer.valueOf(i));
				}
				// No type checked: fall back to every type not collected through remittances
				if (formas.isEmpty())
					try {
						// The query also ticks the matching checkboxes in the record, so the form
						// shows which types were applied.
						executeQuery(()->{
							String sql = "SELECT CODIGO FROM FORMASPAGOT WHERE REMESAS=FALSE ORDER BY CODIGO";
							try (PreparedStatement q = getConnection().prepareStatement(sql)) {
								q.setFetchSize(5);
								ResultSet rs = q.executeQuery();
								while (rs.next()) {
									Integer tipo = (Integer)rs.getObject(1);
									r.setValueByName("FPAGT" + tipo, Boolean.valueOf(true));
									formas.add(tipo);
								}
							}
						});
					} catch (AssertionError | Exception x) {
						handleError(x);
					}
				if (formas.size() > 0) {
					// Example: with Giro and Pagaré checked, this builds "(F.TIPO=1 OR F.TIPO=4)".
					filter.append("(F.TIPO=" + formas.get(0));
					for (int i=1; i<formas.size(); ++i)
						filter.append(" OR F.TIPO=" + formas.get(i));
					filter.append(")");
				}
				else {
					// "TRUE" keeps the following " AND ..." clauses valid when no type is
					// available.
					filter.append("TRUE");
				}
			}
			if (statusCombo.getObject() != null) {
				if (statusCombo.getObject().equals("P")) {
					filter.append(" AND IMPAGADO=NULL");
				}
				else if (statusCombo.getObject().equals("I")) {
					filter.append(" AND IMPAGADO<>NULL");
				}
				else {
					// The status combo offers only "P" and "I".
					throw new AssertionError();
				}
			}
			if (dateFromField.getObject() != null)
				filter.append(" AND FECHAVEN>='" + dateFromField.getObject() + "'");
			if (dateToField.getObject() != null)
				filter.append(" AND FECHAVEN<='" + dateToField.getObject() + "'");
			if (managementTypeCombo.getObject() != null) {
				if (managementTypeCombo.getObject().equals("#")) {
					// Caja ("#") matches rows with no management type. The other types match the
					// type, plus the code when one is given.
					filter.append(" AND GESTIPO=NULL");
				}
				else {
					filter.append(" AND GESTIPO='");
					filter.append(managementTypeCombo.getObject());
					filter.append("'");
					if (managementCodeField.getObject() != null) {
						filter.append(" AND GESCODIGO=");
						filter.append(managementCodeField.getObject());
					}
				}
			}
			cobrosTable.setFilter(filter.toString());
		}
		// The key row passed to loadSorted has SITUACION set to "0", and CLIENTE set to the chosen
		// client when one is given.
		DataRow sortField = new DataRow();
		sortField.addColumn("SITUACION");
		if (clientField.getObject() != null) {
			sortField.addColumn("CLIENTE");
			sortField.setValueByName("CLIENTE", clientField.getObject());
		}
		sortField.setValueByName("SITUACION", "0");
		// The total is zeroed before loading because the refresh hook recomputes it from the newly
		// checked rows.
		totalField.setDecimal(DecimalConstants.ZERO);
		cobrosTable.loadSorted("CLIENTE", sortField);
		// lastParams is stored only after loading, so an error while loading leaves the previous
		// snapshot in place.
		lastParams = new DataRow(getRecord());
		cobrosTable.focusCurrent();
	}

	@SuppressWarnings("synthetic-access")
	private void onRowSelected() {
		// The editable row is null when no row is current.
		DataRow sel = cobrosTable.getEditableRow();
		if (sel == null)
			return;
		paymentFormDisplay.setObject(sel.getValueByName("FORMAPAGO"));
		// The value shown beside the payment form code is the payment form's name, F.NOMBRE.
		clientDisplay.setObject(sel.getValueByName("F.NOMBRE"));
		managementTypeLabel.setObject(sel.getValueByName("GESTIPO"));
		managementCodeDisplay.setObject(sel.getValueByName("GESCODIGO"));
		managementNameDisplay.setObject(sel.getValueByName("G.NOMBREF"));
	}

	@SuppressWarnings("unchecked")
	private void updateTotal() {
		BigDecimal total = DecimalConstants.ZERO;
		// Each row is rounded before summing, with the same formula as the Importe column, so the
		// total matches the displayed amounts. Example: 1.235 and 2.005 round to 1.24 and 2.01,
		// giving 3.25.
		for (DataRow cobro: cobrosTable.getCheckedRows()) {
			BigDecimal amount = cobro.getDecimal("IMPORTE");
			BigDecimal rate = cobro.getDecimal("CAMBIO");
			total = total.add(amount.multiply(rate).setScale(2, RoundingMode.HALF_UP));
		}
		totalField.setObject(total);
	}

	@Override
	public void deleteRecord() {
		// The COBROS form opens for the current row. With no current row, nothing happens.
		DataRow r = cobrosTable.getEditableRow();
		if (r != null)
			getOwner().openForm("COBROS", r);
	}

	final void refreshLater() {
		// The reload is deferred to the event thread, repositioned on the current row, and zeroes
		// the total so the refresh hook can recompute it.
		EventQueue.invokeLater(()->{
			totalField.setDecimal(DecimalConstants.ZERO);
			cobrosTable.reloadSortedBy(cobrosTable.getEditableRow());
			cobrosTable.focusCurrent();
		});
	}

	// Preselects every payment type that is not collected through remittances
	@Override
	@SneakyThrows
	@SuppressWarnings("synthetic-access")
	public void loadValues ()
	{
		// The base values load first, then each code returned sets its flag. Example: codes 1 and
		// 2 tick Giro (FPAGT1) and Recibo (FPAGT2).
		super.loadValues();
		String sql = "SELECT CODIGO FROM FORMASPAGOT WHERE REMESAS=FALSE ORDER BY CODIGO";
		try (PreparedStatement q = getConnection().prepareStatement(sql)) {
			q.setFetchSize(5);
			ResultSet rs = q.executeQuery();
			DataRow r = getRecord();
			while (rs.next()) {
				Object type = rs.getObject(1);
				r.setValueByName("FPAGT" + type, Boolean.valueOf(true));
			}
		}
	}
}
