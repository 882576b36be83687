package app.accounting;

import java.awt.BorderLayout;
import java.math.BigDecimal;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

class ChequeChargeDialog extends ActionFrame {

	/**
	 * Fila del registro utilizado en la última realización.
	 */
	private DataRow current;

	/**
	 * Contenedor de paneles para las distintas fases.
	 */
	private TabbedPane tabs = new TabbedPane();

	/**
	 * Panel con los datos de la realización.
	 */
	private GridFormPanel realizationPanel = new GridFormPanel();

	/**
	 * Tipo de documento: cheque (C) o pagaré (P).
	 */
	private OptionGroup typeGroup = new OptionGroup(false);

	/**
	 * Banco (código y nombre).
	 */
	ValidatedTextField bankField;
	private ValidatedTextField bankNameField;

	/**
	 * Rango de fechas de vencimiento para filtrar los
	 * documentos disponibles para la realización.
	 */
	private DateField dueFromField;
	private DateField dueToField;

	/**
	 * Tabla de gestión de provisión en la realización.
	 */
	DataGrid chargeTable;

	/**
	 * Banco donde realizar la provisión:
	 * Código y nombre.
	 */
	private ValidatedTextField realizationBankField;
	private ValidatedTextField realizationBankNameField;

	/**
	 * Fecha de emisión del documento seleccionado.
	 */
	private DateField issueDateField;

	/**
	 * Total acumulado de las filas seleccionadas.
	 */
	private DecimalField totalField;

	/**
	 * Tarea de realización de los cargos de cheques.
	 */
	private ChequeChargeTask chargeTask;

	/**
	 * Ventana principal de la provisión de cheques.
	 */
	final ChequeChargeWindow owner;

	/**
	 * Construir panel para la provisión de cheques en
	 * todas sus fases.
	 * 
	 * @param parent ventana principal
	 */
	ChequeChargeDialog(ChequeChargeWindow parent) {
		// The code fields are sized from the company's year start level; the table code column
		// uses the same width.
		super(parent);
		owner = parent;
		bankField = new IntegerField(owner.company.getYearStartLevel());
		bankNameField = new ValidatedTextField(40);
		dueFromField = new DateField();
		dueToField = new DateField();
		realizationBankField = new IntegerField(owner.company.getYearStartLevel());
		realizationBankNameField = new ValidatedTextField(40);
		issueDateField = new DateField();
		totalField = new DecimalField(9,2);
		setResizable(true);
		setupOptions();
		bindFields();
		// The layout is built last because it creates the charge table, which reads the company
		// settings and the fields.
		buildTabs();
	}
	
	/**
	 * Añadir las opciones de tipo y deshabilitar los campos
	 * de la realización.
	 */
	private void setupOptions() {
		typeGroup.addItem("Cheque", "C");
		typeGroup.addItem("Pagaré", "P");
		realizationBankField.setEnabled(false);
		realizationBankNameField.setEnabled(false);
		totalField.setEnabled(false);
		issueDateField.setEnabled(false);
		// Realization fields are read-only, and the tab container itself is disabled.
		tabs.setEnabled(false);
	}

	/**
	 * Enlazar los campos de selección con el registro y el banco
	 * con sus búsquedas.
	 */
	private void bindFields() {
		DataRow rec = getRecord();
		rec.setColumn("TIPO", typeGroup);
		rec.setColumn("BANCO", bankField);
		rec.setColumn("FECHAINI", dueFromField);
		rec.setColumn("FECHAFIN", dueToField);
		// ---
		DataRow crec = new DataRow();
		// Bank lookups use contacts of type "B".
		crec.setValueByName("TIPO", new lib.util.ConstantValue("B"));
		crec.setColumn("CODIGO", bankField);
		crec.setColumn("NOMBREF", bankNameField);
		showOptionMessage("TIPO,CODIGO", crec, "CONTACTOS", "Banco");
		showWarning("CODIGO", crec, "BANCOS");
		// ---
		requireColumn("BANCO", "Banco");
	}
	
	/**
	 * Crear la tabla de filas para gestionar la provisión de cheques
	 * del banco seleccionado en el contenedor de pestañas.
	 */
	private void buildChargeTable() {
		int rows = 7;
		// The first call uses 7 rows; later rebuilds keep the current page size, and there is no
		// rebuild while the selection is unchanged.
		if (chargeTable != null) {
			DataRow rec = getRecord();
			if (rec.equals(current)) {
				return;
			} else {
				rows = chargeTable.getPageSize();
			}
		}
		// ---
		int nkeys;
		String sortedBy;
		// With no type chosen, only BANCO and FCARGO form the sort key; a chosen type adds TIPO as
		// a third key, ahead of the due date.
		if (typeGroup.getObject() == null) {
			nkeys = 2;
			sortedBy = "BANCO,FCARGO,FECHAVEN,TIPO,SERIE,NUMERO";
		} else {
			nkeys = 3;
			sortedBy = "BANCO,FCARGO,TIPO,FECHAVEN,SERIE,NUMERO";
		}
		String keys = "TIPO,BANCO,SERIE,NUMERO";
		chargeTable = new DataGrid(rows, getConnection(), "TALONARIO", keys, nkeys, true);
		// Auto-run is off, so the table is loaded only when the selection step calls loadSorted.
		chargeTable.setAutoRun(false);
		chargeTable.addSortableCheckColumn("TIPO", "T", 1, sortedBy);
		chargeTable.addSortableCheckColumn("SERIE", "Serie", 4, sortedBy);
		chargeTable.addSortableTextColumn("NUMERO", "Número", 8, sortedBy);
		chargeTable.addCheckColumn("CONTIP", "", 1);
		chargeTable.addTextColumn("CONCOD", "", owner.company.getYearStartLevel());
		chargeTable.addRelation("CONTIP,CONCOD", "TIPO,CODIGO", "CONTACTOS");
		chargeTable.addLockedColumn("CONTACTOS.NOMBREF", "Sujeto pasivo", 22);
		chargeTable.addImageColumn("FECHAVEN", "Vencimiento", sortedBy);
		chargeTable.addNumberColumn("IMPORTE", "Importe", 9, 2);
		chargeTable.addField("FECHA");
		chargeTable.initColumns();
		chargeTable.addOnSelect(this::onRowSelected);
		chargeTable.addOnRefresh(this::updateTotal);
	}

	/**
	 * Construir el panel con las pestañas correspondientes
	 * a las fases de provisión de cheques.
	 */
	private void buildTabs() {
		getContentPane().add(tabs);
		// ---
		GridFormPanel selectionPanel = new GridFormPanel();
		selectionPanel.setBorder(new EmptyBorder(7,7,7,7));
		selectionPanel.addFieldRow("Tipo:", typeGroup);
		selectionPanel.addFieldWithExtra("Banco:", bankField, bankNameField);
		selectionPanel.addVerticalSpace(4);
		selectionPanel.addField("Vencimiento inicio:", dueFromField);
		selectionPanel.addLabel(" Fin:");
		selectionPanel.addComponent(dueToField);
		// ---
		realizationPanel.setBorder(new LabeledBorder());
		realizationPanel.addRowWithExtra("Banco:", realizationBankField, realizationBankNameField);
		realizationPanel.addSpacer();
		realizationPanel.addRow("F. emisión:", issueDateField);
		realizationPanel.addRow("Tot. realización:", totalField);
		// ---
		tabs.addTab("Selección", selectionPanel);
		tabs.addTab("Realización", createRealizationTab());
	}

	private JComponent createRealizationTab() {
		// Builds a new table each time, with the issue date and total reset, so no values carry
		// over from an earlier selection.
		buildChargeTable();
		issueDateField.setObject((Object) null);
		totalField.setObject((Object) DecimalConstants.ZERO);
		// ---
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(chargeTable, BorderLayout.CENTER);
		panel.add(realizationPanel, BorderLayout.SOUTH);
		return panel;
	}

	/**
	 * Realizar instrucciones para el botón Aceptar.
	 */
	@Override
	public void accept() {
		if (tabs.getSelectedIndex() == 0) {
			// Moves from selection to realization: loads the documents, then switches tab.
			applySelection();
			tabs.setSelectedIndex(1);
		} else if (tabs.getSelectedIndex() == 1) {
			// The task opens only if at least one row is checked. It is created once and reused,
			// and always reads the current table.
			if (owner.chequeDialog.chargeTable.hasChecked()) {
				if (chargeTask == null) {
					chargeTask = new ChequeChargeTask(owner);
				}
				chargeTask.showCentered();
			}
		} else {
			throw new AssertionError();
		}
	}
	
	/**
	 * @return true en la pestaña de selección; en la de realización
	 * pasa el foco al tipo y devuelve false.
	 */
	@Override
	public boolean mayClose() {
		if (tabs.getSelectedIndex() == 0) {
			return true;
		} else if (tabs.getSelectedIndex() == 1) {
			// On the realization tab this returns false and moves focus to the type field.
			SwingStyle.requestFocusLater(typeGroup);
			return false;
		} else {
			throw new AssertionError();
		}
	}
	
	/**
	 * Pasar la selección a la realización: copiar el banco, rehacer la
	 * tabla si cambió la selección y cargar los documentos pendientes.
	 */
	private void applySelection() {
		realizationBankField.setObject(bankField.getObject());
		realizationBankNameField.setObject(bankNameField.getObject());
		// ---
		DataRow filter;
		DataRow rec = getRecord();
		// The table and its due-date filter are rebuilt only when the selection record has changed
		// since the last realization.
		if (!rec.equals(current)) {
			tabs.setComponentAt(1, createRealizationTab());
			StringBuilder builder = new StringBuilder();
			if (dueFromField.getObject() != null) {
				// Date values are put into the SQL text as literals.
				builder.append(" AND FECHAVEN>='" + dueFromField.getObject() + "'");
			}
			if (dueToField.getObject() != null) {
				builder.append(" AND FECHAVEN<='" + dueToField.getObject() + "'");
			}
			if (builder.length() > 0) {
				// Removes the leading " AND " (5 characters), for example " AND FECHAVEN>='x'"
				// becomes "FECHAVEN>='x'".
				builder.delete(0, 5);
				chargeTable.setFilter(builder.toString());
			} else {
				chargeTable.setFilter((String) null);
			}
		}
		// ---
		filter = new DataRow();
		filter.addColumn("TIPO");
		filter.addColumn("BANCO");
		// FCARGO is added without a value, so it stays empty in the filter.
		filter.addColumn("FCARGO");
		filter.setValueByName("TIPO", typeGroup.getObject());
		filter.setValueByName("BANCO", bankField.getObject());
		totalField.setDecimal(DecimalConstants.ZERO);
		chargeTable.loadSorted("FECHAVEN", filter);
		// A copy is stored so that later edits to the record can be compared against it.
		current = new DataRow(getRecord());
		chargeTable.focusCurrent();
	}

	/**
	 * Mostrar en el panel de realización la fecha de la fila
	 * seleccionada en la tabla de gestión.
	 */
	private void onRowSelected() {
		DataRow crec = chargeTable.getEditableRow();
		if (crec != null) {
			issueDateField.setObject((Object) crec.getDate("FECHA"));
		}
	}

	/**
	 * Actualizar el total acumulado de los importes seleccionados.
	 * 
	 * <ul>
	 * <li> Se suma el total de las filas correspondientes al importe.</li>
	 * <li> Si entre las filas filtradas, alguna no está selecccionada
	 * por el usuario para realizar la provisión, se excluye del total.</li>
	 * </ul>
	 */
	private void updateTotal() {
		BigDecimal total = DecimalConstants.ZERO;
		ArrayList<DataRow> rows = chargeTable.getCheckedRows();
		for (DataRow row : rows) {
			// Only checked rows count; an empty selection gives zero.
			total = total.add(row.getDecimal("IMPORTE"));
		}
		totalField.setObject((Object) total);
	}

	/**
	 * Guardar en la sesión la fila activa de la tabla de realización.
	 */
	@Override
	public void deleteRecord() {
		// Only the realization tab has an active row to store.
		if (tabs.getSelectedIndex() != 1) {
			return;
		}
		DataRow rec = chargeTable.getEditableRow();
		if (rec != null) {
			getOwner().openForm("TALONARIO", rec);
		}
	}

	/**
	 * Reiniciar tablas y campos después de la provisión de cheques.
	 */
	final void resetExecution() {
		issueDateField.setObject((Object) null);
		totalField.setDecimal(DecimalConstants.ZERO);
		// Reloads so that rows already charged leave the view.
		chargeTable.reloadDefault();
	}

}
