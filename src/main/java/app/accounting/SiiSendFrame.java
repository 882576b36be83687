/*
 * Sends output VAT (IVAREP) or input VAT (IVASOP) records through the SII_RUN procedure, with one
 * tab per table, in two steps. While a tab's series field is enabled, accept loads that table's
 * unsent rows and disables the field. The next accept asks for confirmation, checks the
 * credentials and starts an SiiSendTask. mayClose and resetRecord re-enable the series fields to
 * go back a step. The grids live on the owner window, whose sendingFlag is set here and cleared by
 * the task.
 */
package app.accounting;

import java.awt.BorderLayout;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lib.util.XArray;

class SiiSendFrame extends ActionFrame {

	/**
	 * Envío inicial de registros IVA a informar a través de SII.
	 */
	private ObjectCheckBox firstSendCheck = new ObjectCheckBox("Primer envío");

	/**
	 * Tipo de comunicación del envío SII, puede ser de tipo alta o modificación.
	 */
	private OptionGroup sendTypeField = new OptionGroup(false);

	/**
	 * Serie de IVA repercutido.
	 */
	private ValidatedTextField firstSeriesField = new ValidatedTextField(2);

	/**
	 * Descripción de la serie de IVA repercutido.
	 */
	private ValidatedTextField firstSeriesNumberField = new ValidatedTextField(30);

	/**
	 * Serie de IVA soportado.
	 */
	private ValidatedTextField secondSeriesField = new ValidatedTextField(2);

	/**
	 * Descripción de la serie de IVA soportado.
	 */
	private ValidatedTextField secondSeriesNumberField = new ValidatedTextField(30);

	/**
	 * Panel contenedor para las pestañas de tipo de IVA;
	 * Repercutido (0) y Soportado (1) respectivamente.
	 */
	private TabbedPane tabs = new TabbedPane();

	/**
	 * Ventana principal del sistema de información inmediata.
	 */
	final SiiSendWindow owner;

	/**
	 * The order matters: the tables are created in createTables before buildLayout places them into
	 * the tabs.
	 */
	SiiSendFrame(SiiSendWindow parent) {
		super(parent);
		owner = parent;
		setResizable(true);
		setRepeatable(true);
		bindSeriesFields();
		createTables();
		buildLayout();
	}

	/**
	 * Enlazar los campos de serie con el registro y añadir sus búsquedas.
	 */
	private void bindSeriesFields() {
		DataRow rec = getRecord();
		rec.setColumn("IVASREP", firstSeriesField);
		rec.setColumn("IVASSOP", secondSeriesField);
		// Each series code field is paired with its description field against the series table
		// named like its record column, IVASREP or IVASSOP.
		addCodeLookupPair(firstSeriesField, firstSeriesNumberField, "IVASREP", "Serie de IVA repercutido");
		addCodeLookupPair(secondSeriesField, secondSeriesNumberField, "IVASSOP", "Serie de IVA soportado");
	}
	
	/**
	 * Crear las tablas de registros de IVA repercutido y soportado.
	 */
	private void createTables() {
		// createTable is given the table name and depends on it starting with "IVA".
		owner.firstSendTable = createTable("IVAREP");
		owner.secondSendTable = createTable("IVASOP");
	}

	private DataGrid createTable(String tableName) {
		String keyCols = "ANYO,SERIE,NUMERO";
		String sndCols = "SIIENVIO,SERIE,FECHAREG,ANYO,NUMERO";
		// Rows are keyed by ANYO, SERIE and NUMERO, and sorted with SIIENVIO and SERIE leading.
		DataGrid table = new DataGrid(9, getConnection(), tableName, keyCols, 1, true);
		table.addSortableTextColumn("ANYO", "Año", 4, sndCols);
		table.addSortableCheckColumn("SERIE", "S", 2, sndCols);
		table.addTextColumn("NUMERO", "Nº", 6);
		table.addImageColumn("FECHAREG", "Fecha", sndCols);
		if (tableName.equals("IVASOP")) {
			table.addCheckColumn("CONTIP", "T", 1);
		}
		table.addTextColumn("CONCOD", "Cód.", owner.company.getYearStartLevel());
		table.addRelation("CONTIP,CONCOD", "TIPO,CODIGO", "CONTACTOS X");
		if (tableName.equals("IVAREP")) {
			table.addLockedColumn("X.NOMBREF", "Cliente", 30);
		} else if (tableName.equals("IVASOP")) {
			table.addLockedColumn("X.NOMBREF", "Sujeto pasivo", 30);
		} else {
			throw new AssertionError();
		}
		// True only for IVASOP when the company's VAT settings do not require equivalence; for
		// IVAREP it is always false.
		boolean surchargeBases = tableName.equals("IVASOP") && !owner.company.getVatSettings().isRequiresEquivalence();
		TaxDocumentBase.addTotalColumns(table, surchargeBases);
		// The suffix after the first three characters picks the series table: IVAREP gives IVASREP
		// and IVASOP gives IVASSOP. That table is joined as alias S, so the filter below keeps
		// only rows whose series has SIIOK set.
		table.addRelation("SERIE", "CODIGO", "IVAS" + tableName.substring(3) + " S");
		table.setFilter("S.SIIOK");
		table.initColumns();
		return table;
	}

	/**
	 * Construir el panel con el tipo de comunicación y las pestañas de IVA.
	 */
	private void buildLayout() {
		sendTypeField.refresh();
		sendTypeField.addItem("Alta de facturas/registro", "A0");
		sendTypeField.addItem("Modificación (errores registrales)", "A1");
		GridFormPanel form = new GridFormPanel();
		form.setBorder(new LabeledBorder());
		form.addComponentRow(firstSendCheck);
		form.addLabeledComponent("   Tipo de comunicación:", sendTypeField);
		tabs.addTab("IVA repercutido", createSeriesPanel("repercutido", firstSeriesField, firstSeriesNumberField, owner.firstSendTable));
		tabs.addTab("IVA soportado", createSeriesPanel("soportado", secondSeriesField, secondSeriesNumberField, owner.secondSendTable));
		getContentPane().add(form, BorderLayout.NORTH);
		getContentPane().add(tabs, BorderLayout.CENTER);
	}

	private JComponent createSeriesPanel(String type, ValidatedTextField sfield, ValidatedTextField nfield, DataGrid table) {
		GridFormPanel form = new GridFormPanel();
		form.setBorder(new LabeledBorder());
		form.addFieldWithExtra("Serie de IVA " + type + ":", sfield, nfield);
		form.addIcon(IconRegistry.acceptIcon);
		addKeyListeners(sfield);
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(form, BorderLayout.NORTH);
		panel.add(table, BorderLayout.CENTER);
		return panel;
	}

	/**
	 * Comprobar habilitación de las series de IVA y validaciones
	 * de las series al realizar el envío de registros.
	 */
	@Override
	public boolean mayClose() {
		int f = tabs.getSelectedIndex();
		if (f == 0) {
			return checkSeriesEnabled(firstSeriesField, owner.firstSendTable);
		} else if (f == 1) {
			return checkSeriesEnabled(secondSeriesField, owner.secondSendTable);
		} else {
			throw new AssertionError();
		}
	}

	/**
	 * With the series field enabled the frame may close. Otherwise the field is re-enabled, the
	 * grid reloaded and focus moved back, which undoes the first step instead of closing.
	 */
	private boolean checkSeriesEnabled(ValidatedTextField sfield, DataGrid table) {
		if (sfield.isEnabled()) {
			return true;
		} else {
			sfield.setEnabled(true);
			table.reload();
			SwingStyle.requestFocusLater(sfield);
			return false;
		}
	}

	@Override
	public void accept() throws SQLException {
		int f = tabs.getSelectedIndex();
		if (f == 0) {
			sendRecords(firstSeriesField, owner.firstSendTable);
		} else if (f == 1) {
			sendRecords(secondSeriesField, owner.secondSendTable);
		} else {
			throw new AssertionError();
		}
	}

	/**
	 * The enabled state of the series field marks the step: enabled means the rows still need
	 * loading, disabled means they are loaded and ready to send.
	 */
	private void sendRecords(ValidatedTextField sfield, DataGrid table) throws SQLException {
		if (sfield.isEnabled()) {
			applySeriesFilter(sfield, table);
			sfield.setEnabled(false);
		} else if (owner.sendingFlag) {
			return; // En proceso...
		} else {
			ApplicationWindow cxt = getOwner();
			SignatureCredentials credentials = cxt.getSessionInfo();
			// Without session credentials nothing is sent, and the error leaves accept as an
			// SQLException.
			if (credentials == null) {
				String wrn = "No se pueden realizar envíos SII sin certificado digital.";
				throw new SQLException(wrn);
			}
			String orderCol = table.getFirstField();
			String series = sfield.getStringValue();
			int nSelected = table.getCheckedCount();
			StringBuilder message = new StringBuilder();
			message.append("¿Desea enviar los registros de IVA");
			if (owner.firstSendTable == table) {
				message.append(" repercutido ");
			} else if (owner.secondSendTable == table) {
				message.append(" soportado ");
			} else {
				throw new AssertionError();
			}
			// For example, three checked output VAT rows give '¿Desea enviar los registros de IVA
			// repercutido seleccionados (3)?'. With none checked and series R it reads '...
			// repercutido pendientes de la serie 'R'?'.
			if (nSelected > 0) {
				message.append("seleccionados (" + nSelected + ")");
			} else {
				message.append("pendientes");
			}
			if (nSelected == 0 && series != null) {
				message.append(" de la serie '" + series + "'");
			}
			message.append('?');
			if (Dialogs.confirm(this, "Proceso de envíos SII", message.toString(), "Sí", "No", Dialogs.QUESTION)) {
				char[] password = credentials.getPassword();
				// If the credentials are not loaded, the confirmed send does nothing and
				// sendingFlag stays false.
				if (credentials.isLoaded()) {
					// The flag is raised before the task is created, so a further accept returns
					// early until the task clears it.
					owner.sendingFlag = true;
					boolean first = firstSendCheck.isSelected();
					String stype = (String) sendTypeField.getObject();
					// keys is null when no row is checked, so the task then receives only the
					// series, which may itself be null.
					new SiiSendTask(owner, password, first, stype, orderCol, series, collectKeys(table));
				}
			}
		}
	}

	/**
	 * Builds one key per checked row as ANYO-SERIE.NUMERO, so ANYO 7, SERIE R and NUMERO 15 give
	 * '7-R.15'. Returns null, not an empty array, when nothing is checked.
	 */
	private XArray collectKeys(DataGrid table) {
		ArrayList<DataRow> rows = table.getCheckedRows();
		XArray keys = null;
		if (!rows.isEmpty()) {
			keys = new XArray(rows.size());
			for (DataRow row : rows) {
				String key = row.getValueByName("ANYO") + "-";
				key += row.getValueByName("SERIE") + ".";
				key += row.getValueByName("NUMERO");
				keys.add(key);
			}
		}
		return keys;
	}

	/**
	 * Reloads the grid with rows whose SIIENVIO is false. A null series sets the key count to 1
	 * and a given series sets 2, matching the first or both columns of the filter row (SIIENVIO,
	 * SERIE).
	 */
	private void applySeriesFilter(ValidatedTextField sfield, DataGrid table) {
		String series = sfield.getStringValue();
		table.setKeyCount(series == null? 1: 2);
		DataRow crec = new DataRow("SIIENVIO", "SERIE");
		crec.setValueByName("SIIENVIO", false);
		crec.setValueByName("SERIE", series);
		table.reloadSortedBy(crec);
		int f = tabs.getSelectedIndex();
		if (table == owner.firstSendTable && f == 0 || table == owner.secondSendTable && f == 1) {
			table.focusCurrent();
		}
	}

	/**
	 * Reloads both grids and re-enables both series fields, returning both tabs to the first step,
	 * then focuses the series field of the visible tab.
	 */
	@Override
	public void resetRecord() {
		owner.firstSendTable.reload();
		owner.secondSendTable.reload();
		// ---
		firstSeriesField.setEnabled(true);
		secondSeriesField.setEnabled(true);
		// ---
		int f = tabs.getSelectedIndex();
		if (f == 0) {
			SwingStyle.requestFocusLater(firstSeriesField);
		} else if (f == 1) {
			SwingStyle.requestFocusLater(secondSeriesField);
		} else {
			throw new AssertionError();
		}
	}

	@Override
	public void saveRecord() {
		// Opens the highlighted row in the form of its own table; nothing happens when no row is
		// highlighted.
		int f = tabs.getSelectedIndex();
		if (f == 0) {
			DataRow rec = owner.firstSendTable.getEditableRow();
			if (rec != null) {
				getOwner().openForm("IVAREP", rec);
			}
		} else {
			assert f == 1;
			DataRow rec = owner.secondSendTable.getEditableRow();
			if (rec != null) {
				getOwner().openForm("IVASOP", rec);
			}
		}
	}

}
