package app.accounting;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.HierarchyEvent;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.SQLException;
import java.util.Arrays;

import lib.util.TextUtil;

/**
 * Formulario cuyos registros se muestran en una tabla de búsqueda.
 */
public abstract class TableBasedForm extends DataForm {

	private DataGrid searchTable;
	private DataRow currentRow;
	private boolean reloadPending;

	/**
	 * Crea un formulario basado en tabla. La tabla de búsqueda debe definirse antes de
	 * {@link #buildQuery}.
	 * 
	 * @param window la ventana a la que pertenece este formulario.
	 * @param tableName el nombre de la tabla.
	 * @param title el nombre explícito del mantenimiento.
	 */
	public TableBasedForm(FormFrame window, String tableName, String title) {
		super(window, tableName, title);
		// Stays on the record after saving, so navigateAfterSave prepares a new one.
		setKeepAfterSave(true);
		setDirtyCheck(false);
	}

	@Override
	public void setEnabledAll(boolean enabled) {
		super.setEnabledAll(enabled);
		searchTable.setEnabled(enabled);
	}

	// Recorre los contenedores de la tabla para enlazarla con las pestañas que la contienen
	private void attachToTabs() {
		// Runs only while the form has no main component, so tabs are linked once.
		if (getMainComponent() != null)
			return;
		Component ctl = searchTable;
		boolean first = true;
		for (; ctl != null; ctl = ctl.getParent())
			if (ctl instanceof TabbedPane) {
				if (getWindow().addTab((TabbedPane) ctl))
					getParentForm().setEnabledFor((TabbedPane) ctl, true);
				// Only the innermost TabbedPane is bound to the table; all outer ones are still
				// registered with the window.
				if (first) {
					bindTab((TabbedPane) ctl, searchTable);
					first = false;
				}
			}

		searchTable.addOnEmpty(() -> {
			if (getParentForm() == getWindow().getCurrentTable())
				activate();
		});
	}

	// Al elegir la pestaña que contiene la tabla, la tabla pasa a ser la actual (cerrar la ventana vuelve a la ficha padre).
	private void bindTab(TabbedPane tabs, DataGrid grid) {
		Component page = grid;
		while (page.getParent() != tabs)
			page = page.getParent();
		Component tab = page;
		tabs.addChangeListener(e -> {
			if (tabs.getSelectedComponent() == tab && getWindow().getCurrentTable() != this)
				activate();
		});
	}

	/**
	 * Indica si la tabla de búsqueda debe recargarse siempre tras guardar o cancelar.
	 * 
	 * @return {@code false} por defecto.
	 */
	protected boolean allowsEmptySearch() {
		return false;
	}

	/**
	 * Se llama cuando se termina el guardado de un registro o se cancela la operación, según
	 * {@code saving}.
	 * <p>
	 * {@inheritDoc}
	 * 
	 */
	@Override
	public void navigateAfterSave(boolean saving) throws EOFException, FileNotFoundException, InterruptedIOException,
			UnsupportedEncodingException, SocketException, SQLException {
		// Full reload when empty searches are allowed or the grid cannot place the saved row
		// itself.
		if (allowsEmptySearch()
				|| (saving && !searchTable.insertIfInRange(getQueryColumns()))
				|| (!saving && !searchTable.replaceCurrent(getQueryColumns())))
			searchTable.reloadSortedBy(getRecord());
		if (isModified() || saving && isKeepAfterSave()) {
			resetRecord();
			focusKeyField();
		} else
			searchTable.focusCurrent();
	}

	/**
	 * Refresca la lista y sitúa al usuario en ella o en el campo principal.
	 * <p>
	 * {@inheritDoc}
	 * 
	 */
	@Override
	public void refreshAfterUndo() throws EOFException, FileNotFoundException, InterruptedIOException,
			UnsupportedEncodingException, SocketException, SQLException {
		searchTable.reloadSortedBy(getRecord());
		if (searchTable.hasRows())
			searchTable.focusCurrent();
		else if (getKeyField() == null) {
			getWindow().setCurrentTable(getParentForm());
		} else {
			resetRecord();
			focusKeyField();
		}
	}

	/**
	 * Utiliza los valores de la fila seleccionada para completar toda la información del registro
	 * actual.
	 * <p>
	 * {@inheritDoc}
	 * 
	 */
	@Override
	public void applyRecord(DataRow row) throws EOFException, FileNotFoundException, InterruptedIOException,
			UnsupportedEncodingException, SocketException, SQLException {
		if (row != null) {
			getRecord().copyFrom(row);
			getSavedData().copyFrom(row);
			super.reloadAll();
		}
	}

	/**
	 * Si el registro no es nuevo, recarga la tabla y marca la fila actual.
	 * <p>
	 * {@inheritDoc}
	 * 
	 */
	@Override
	public void reloadAll() throws EOFException, FileNotFoundException, InterruptedIOException,
			UnsupportedEncodingException, SocketException, SQLException {
		super.reloadAll();
		if (!isNewRecord()) {
			searchTable.reloadSortedBy(getRecord());
			searchTable.markCurrentRow();
		}
	}

	/**
	 * Define la tabla de búsqueda del formulario.
	 * 
	 * @return la {@code DataGrid} definida.
	 * @throws IllegalStateException si ya estaba definida.
	 */
	public DataGrid getGrid() {
		return searchTable;
	}

	/** La tabla de búsqueda (como getGrid). */
	public DataGrid getTable() {
		return searchTable;
	}

	/** La tabla de búsqueda, que es el panel de la ficha en las pestañas (como getGrid). */
	public DataGrid getPanel() {
		return searchTable;
	}

	public DataGrid createSearchTable(int defaultOrdering, boolean showActiveOnly) {
		if (searchTable != null)
			throw new IllegalStateException("Ya se ha definido la tabla de búsqueda.");
		DataRow dr = getFilterValues();
		// Columns taken from the parent key filter the grid; without a parent there are none.
		int i = dr == null ? 0 : dr.columnCount();
		searchTable = new DataGrid(defaultOrdering, getConnection(), getTableName(),
				TextUtil.join(getKeyColumns()), i, showActiveOnly);
		searchTable.addOnSelect(() -> {
			// Como activate: el registro nuevo que se está escribiendo se conserva (se guarda con Intro o F9).
			if (isNewRecord() && hasPendingChanges())
				return;
			try {
				applyRecord(searchTable.getEditableRow());
			} catch (AssertionError | Exception e) {
				handleError(e);
			}
		});
		searchTable.addOnRefresh(this::focusKeyField);
		searchTable.addHierarchyListener(e -> {
			// Loads the first time the table is shown, only if empty and the parent holds a saved,
			// complete record.
			if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && searchTable.isShowing())
				if (!searchTable.hasRows())
					if (getParentForm() == getWindow().getCurrentTable() && !getParentForm().isKeyIncomplete()
							&& !getParentForm().isNewRecord())
						searchTable.reloadSortedBy(getFilterValues());
		});
		return searchTable;
	}

	/**
	 * Define una tabla de búsqueda que no mostrará solo los activos.
	 * 
	 * @return tabla de búsqueda definida.
	 */
	public DataGrid createGrid(int defaultOrdering) {
		return createSearchTable(defaultOrdering, false);
	}

	/**
	 * @return la tabla definida; en caso de ser {@code null}, se definirá como
	 *         {@code createGrid(3)}.
	 */
	public DataGrid getOrCreateGrid() {
		// The grid is created lazily, so the first call fixes ordering 3 with all rows.
		return searchTable == null ? createGrid(3) : searchTable;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @throws IllegalStateException si no se ha definido la tabla.
	 */
	@Override
	protected void buildQuery() {
		if (searchTable == null)
			throw new IllegalStateException("Tabla de líneas no definida.");
		super.buildQuery();
		attachToTabs();
	}

	/**
	 * Solicita actualizar la tabla de búsqueda.
	 * <p>
	 * Si la tabla está visible, la recarga y, si el formulario es el actual y hay filas, aplica
	 * la fila seleccionada. En caso contrario, la recarga sin más.
	 * <p>
	 * {@inheritDoc}
	 * 
	 */
	@Override
	protected void reloadChild() {
		// Keeps the key values so later reloads know which row to select.
		getSavedData().copyFrom(getKeyData());
		EventQueue.invokeLater(() -> {
			if (searchTable.isShowing()) {
				DataRow row = null, parent = getFilterValues();
				DataForm current = getWindow().getCurrentTable();
				// The parent's key row is used when another form is active or the grid holds no row
				// of the parent's record (it is empty or still shows the previous record's);
				// otherwise the marked row is kept.
				if (current != this || !parent.sameValuesFor(searchTable.getEditableRow(),
						Arrays.copyOf(getKeyColumns(), parent.columnCount())))
					row = parent;
				searchTable.reloadSorted(row, searchTable.isCurrentMarked());
				if (current == this && searchTable.hasRows())
					try {
						if (!isNewRecord() && !isKeyIncomplete())
							applyRecord(searchTable.getEditableRow());
					} catch (AssertionError | Exception e) {
						handleError(e);
					}
			} else
				// A hidden table is given the parent's key: its rows may be those of the previous record.
				searchTable.reloadSortedBy(getFilterValues());
		});
	}

	/**
	 * Recarga la tabla de búsqueda a través de la cola de eventos.
	 * <p>
	 * {@inheritDoc}
	 * 
	 */
	@Override
	public void prepareChild()
			throws SQLException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException {
		EventQueue.invokeLater(searchTable::reload);
		super.prepareChild();
	}

	/**
	 * Proporciona los valores de las columnas por las que se filtra la tabla, tomados de la clave
	 * del formulario padre.
	 * 
	 * @return una {@code DataRow} con esos valores, o {@code null} si no hay formulario padre.
	 */
	public DataRow getFilterValues() {
		// Built once and cached, so later changes to the parent key are not reflected here.
		if (currentRow == null && getParentForm() != null) {
			currentRow = new DataRow();
			DataRow keyData = getParentKeyData();
			for (int i = 1; i <= keyData.columnCount(); i++)
				currentRow.setColumn(keyData.getColumnName(i), keyData.getCell(i));
		}
		return currentRow;
	}

	/**
	 * Recarga la tabla si hace falta y sitúa al usuario en ella o en el campo principal.
	 * <p>
	 * {@inheritDoc}
	 * 
	 */
	@Override
	public void refreshChildren() throws EOFException, FileNotFoundException, InterruptedIOException,
			UnsupportedEncodingException, SocketException, SQLException {
		if (getParentForm() == null)
			if (searchTable.hasRows())
				searchTable.reloadDefault();
			else
				searchTable.reloadSortedBy(getFilterValues());
		else if (!searchTable.isShowing() && !searchTable.hasRows())
			searchTable.reloadSortedBy(getFilterValues());
		// A pending reload or an empty table sends the user to a new record.
		if (searchTable.hasRows() && !reloadPending) {
			if (!searchTable.isCurrentMarked())
				searchTable.focusCurrent();
		} else {
			resetRecord();
			focusKeyField();
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 */
	@Override
	public void resetRecord()
			throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
		super.resetRecord();
		searchTable.unmarkCurrent();
	}

	@Override
	public void openSearch() throws SQLException {
		super.openSearch();
		searchTable.reloadSortedBy(getRecord());
		searchTable.focusCurrent();
	}
}
