/*
 * Modal pick-list dialog over a DataGrid, which holds the connection, table, columns and filter.
 * Constructors only create the grid and a window listener; callers then add columns and lookups,
 * and the first show() builds the toolbar and layout through init(). show() remembers the caller's
 * values and starting column and sets refreshPending, so that QueryWindowAdapter loads the grid
 * once the window activates. It then blocks in showCentered, and on acceptance copies the chosen
 * row's key columns back into the caller's DataRow. The search button opens a linked QueryDialog
 * through SearchAction; the advanced search button filters the grid with a LIKE pattern built from
 * the current cell's text.
 */
package app.accounting;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.sql.Connection;
import java.util.HashMap;
import java.util.function.Function;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;

import lib.util.ObjectUtil;
import lib.util.Diagnostics;
import lib.util.TextUtil;

/**
 * Ventana de dialogo para consulta.
 */
public class QueryDialog extends BaseDialog
{
	/**
	 * Set by the accept button and cleared on every showing and by saveState; SearchAction reads
	 * it on a target dialog after target.show returns.
	 */
	boolean accepted;
	private boolean codeEnabled;
	/**
	 * Checked by QueryWindowAdapter after a load; when true it calls grid.selectMatching and then
	 * clears the flag.
	 */
	boolean needsReset;
	/**
	 * Set by show and by SearchAction.execute; the next windowActivated consumes it and performs
	 * one grid load.
	 */
	boolean refreshPending;
	DataGrid grid;

	/**
	 * Condition applied on every show; advanced search ANDs its LIKE test onto it.
	 */
	private String baseFilter;
	/**
	 * Positional parameters bound by applyFilter; advanced search sets them only around its own
	 * applyFilter call, and setFilter and setBaseFilter clear them.
	 */
	private Object[] filterValues;
	
	private JToolBar toolBar = new JToolBar();
	private ToolBarButton acceptButton;
	private ToolBarButton searchButton;
	private ToolBarButton advancedSearchButton;
	private SafeLabel statusLabel;

	/**
	 * The first non-key column added through a column method that takes a query; show() may
	 * position on it instead of a key column.
	 */
	private String defaultSearchColumn;
	/**
	 * Column whose lookup keys decide how lastValues is compared and where the grid positions on
	 * load.
	 */
	String currentColumn;
	/**
	 * Copy of the caller's row from the last show(), used as the starting position for loadSorted.
	 */
	DataRow lastValues;
	/**
	 * Maps each source column name to its SearchAction; it stays null until addLookup is first
	 * called, and values are cast back on lookup.
	 */
	private HashMap searchActions;
	
	/**
	 * Most general Dialog-owned form; the boolean after optional is stored as codeEnabled, and
	 * both is passed to the grid.
	 */
	public QueryDialog(Dialog dialog, String title, Connection connection, 
			String tableName, String spec, int optional, boolean disabled, boolean both)
	{
		super(dialog, title, true);
		initGrid(0x09, connection, tableName, spec, optional, disabled, both);
	}
	/**
	 * The shorter Dialog and Frame forms fill in both as false, the boolean as false and optional
	 * as 0.
	 */
	public QueryDialog(Dialog dialog, String title, Connection connection, 
			String tableName, String query, int optional, boolean enabled)
	{
		this(dialog, title, connection, tableName, query, optional, enabled, false);
	}
	public QueryDialog(Dialog dialog, String title, Connection connection, 
			String tableName, String query, int optional)
	{
		this(dialog, title, connection, tableName, query, optional, false);
	}
	public QueryDialog(Dialog dialog, String title, Connection connection, String tableName, String query)
	{
		this(dialog, title, connection, tableName, query, 0);
	}

	public QueryDialog(Frame frame, String title, Connection connection, 
			String tableName, String spec, int optional, boolean disabled, boolean both)
	{
		super(frame, title, true);
		initGrid(0x09, connection, tableName, spec, optional, disabled, both);
	}
	public QueryDialog(Frame frame, String title, Connection connection, 
			String tableName, String query, int optional, boolean enabled)
	{
		this(frame, title, connection, tableName, query, optional, enabled, false);
	}
	public QueryDialog(Frame frame, String title, Connection connection, 
			String tableName, String query, int optional)
	{
		this(frame, title, connection, tableName, query, optional, false);
	}
	public QueryDialog(Frame frame, String title, Connection connection, 
			String tableName, String query)
	{
		this(frame, title, connection, tableName, query, 0);
	}
	
	/**
	 * ApplicationWindow forms take the connection from main.getConnection().
	 */
	public QueryDialog(ApplicationWindow main, String title, String tableName, String query, int optional, boolean enabled)
	{
		this(main, title, main.getConnection(), tableName, query, optional, enabled);
	}
	public QueryDialog(ApplicationWindow main, String title, String tableName, String query, int optional)
	{
		this(main, title, main.getConnection(), tableName, query, optional);
	}
	public QueryDialog(ApplicationWindow main, String title, String tableName, String query)
	{
		this(main, title, main.getConnection(), tableName, query);
	}
	public QueryDialog(ApplicationWindow main, String title, String tableName, int codeWidth, int textWidth)
	{
		this(main, title, tableName, codeWidth, textWidth, false);
	}
	/**
	 * Code-and-name picker: a positive codeWidth adds a plain column and any other value adds an
	 * editable one, with the absolute value as the width. The header is Código at 6 or more, Cód.
	 * at 4 or 5, and blank below that; for example -5 gives an editable column of width 5 headed
	 * Cód.
	 */
	public QueryDialog(ApplicationWindow main, String title, String tableName, int codeWidth, int textWidth, boolean enabled)
	{
		this(main, title, tableName, "CODIGO");
		
		boolean numeric = codeWidth > 0;
		codeWidth = Math.abs(codeWidth);
		
		String header;
		if (codeWidth >= 6) {
			header = "Código";
		} else if (codeWidth >= 4) {
			header = "Cód.";
		} else {
			header = "";
		}
		
		if (numeric) {
			addColumn("CODIGO", header, codeWidth, "CODIGO");
		} else {
			addEditableColumn("CODIGO", header, codeWidth, "CODIGO");
		}
		addLookupColumn("NOMBRE", "Nombre", textWidth, "NOMBRE,CODIGO");
		// Assigned after the delegation, which has already set codeEnabled to false through
		// initGrid.
		this.codeEnabled = enabled;
	}
	
	private void initGrid(int mode, Connection connection,
			String tableName, String query, int optional, boolean enabled, boolean both)
	{
		this.codeEnabled = enabled;
		grid = new DataGrid(mode, connection, tableName, query, optional, both);
		
		// Without this listener, the load that show() schedules through refreshPending would never
		// run.
		addWindowListener(new QueryWindowAdapter(this));
	}
	
	/**
	 * Runs once, on the first show(), after callers have added their columns, because it depends
	 * on grid.initColumns and on searchActions.
	 */
	private void init()
	{
		grid.initColumns();
		grid.setBorder(SwingStyle.isNativeMac() ? new EmptyBorder(0, 6, 6, 6) : new EmptyBorder(0, 4, 4, 4));
		
		acceptButton = createAcceptButton();
		searchButton = createSearchButton();
		advancedSearchButton = createAdvancedSearchButton();
		statusLabel = new SafeLabel();
		
		// When the grid has no check boxes, its refresh callback counts as choosing the current
		// row, so it clicks accept.
		grid.addOnRefresh(() -> {
			if (!grid.hasCheckBoxes()) {
				acceptButton.doClick();
			}
		});
		// Search is enabled only when the current column has a registered SearchAction, and
		// advanced search only when the grid reports a current lookup.
		grid.addOnBoundary(() -> {
			if (searchActions == null) {
				searchButton.setEnabled(false);
			} else {
				searchButton.setEnabled(searchActions.containsKey(grid.getCurrentFieldName()));
			}
			advancedSearchButton.setEnabled(grid.hasCurrentLookup());
		});
		
		setupToolBar();
		sizeToContent();
	}
	
	private void setupToolBar()
	{
		toolBar.setFloatable(false);
		toolBar.setBorderPainted(true);
		if (SwingStyle.isNativeMac()) {
			toolBar.setBorder(new EmptyBorder(6, 6, 6, 5));
		} else {
			toolBar.setBorder(new EmptyBorder(4, 4, 4, 3));
		}
		toolBar.add(acceptButton);
		addToolBarSpacing(toolBar);
		toolBar.add(searchButton);
		toolBar.add(advancedSearchButton);
		addToolBarExtras(toolBar);
		toolBar.add(statusLabel);
		ToolBarButton.addToToolBar(this, toolBar);
		enableDragging(toolBar);
		
		JComponent contentPane = (JComponent)getContentPane();
		contentPane.add(toolBar, BorderLayout.NORTH);
		contentPane.add(getContentComponent(), BorderLayout.CENTER);
		contentPane.setFocusable(true);
	}
	
	/**
	 * Keeps an earlier non-zero size after pack. The minimum height is the grid's minimum plus the
	 * space outside the grid; for example, a window 400 high with a grid 300 high and a grid
	 * minimum of 120 gives a minimum of 220.
	 */
	private void sizeToContent()
	{
		Dimension dim = getSize();
		pack();
		Dimension minSize = grid.getMinimumSize();
		minSize.width = getWidth();
		minSize.height += getHeight() - grid.getHeight();
		setMinimumSize(minSize);
		if (dim.width > 0 && dim.height > 0) {
			setSize(dim.width, dim.height);
		}
	}
	
	public DataGrid getGrid() {
		return grid;
	}
	
	/**
	 * Antes de cerrar la ventana: descarta las ediciones pendientes de la tabla y la selección.
	 */
	public void saveState() {
		accepted = false;
		grid.refresh();
	}
	
	protected JComponent getContentComponent() {
		return grid;
	}
	
	public boolean isAccepted() {
		return accepted;
	}
	
	public boolean isCodeEnabled() {
		return codeEnabled;
	}
	
	/**
	 * Ignores row and returns the same value as getSelectedKey.
	 */
	public String keyOf(DataRow row) {
		return getSelectedKey();
	}
	
	/**
	 * The getSelected accessors forward to grid methods under different names; rememberValues uses
	 * getSelectedRow, which returns grid.getKeyCount, as the number of leading lookup columns that
	 * must match even when null.
	 */
	public String getSelectedKey() {
		return grid.getFirstField();
	}
	
	public String getSelectedName() {
		return grid.getFieldList();
	}
	
	public String getSelectedCode() {
		return grid.getWhereClause();
	}
	
	public String[] getSelectedValues() {
		return grid.getKeyColumns();
	}
	
	public int getSelectedRow() {
		return grid.getKeyCount();
	}
	
	public String getValue(String name) {
		return grid.getLookup(name);
	}
	
	public String[] getColumnValues(String name) {
		return grid.getLookupKeys(name);
	}
	
	public DataRow getValues() {
		return grid.getPlainRow();
	}
	
	public void selectKey(String name) {
		grid.addField(name);
	}
	
	/**
	 * The add*Column methods that take a query may claim defaultSearchColumn; the add*Field
	 * variants never do.
	 */
	public void addColumn(String name, String text, int width, String query)
	{
		grid.addTextColumn(name, text, width, query);
		if (defaultSearchColumn == null && !grid.hasKeyColumn(name)) {
			defaultSearchColumn = name;
		}
	}
	
	public void addField(String name, String text, int width) {
		grid.addTextColumn(name, text, width);
	}
	
	public void addEditableColumn(String name, String text, int width, String query)
	{
		grid.addCheckColumn(name, text, width, query);
		if (defaultSearchColumn == null && !grid.hasKeyColumn(name)) {
			defaultSearchColumn = name;
		}
	}
	
	public void addEditableField(String name, String text, int width)
	{
		grid.addCheckColumn(name, text, width);
	}
	
	public void addEditableFunctionColumn(String name, int width, Function hook)
	{
		grid.addHookCheckColumn(name, width, hook);
	}
	
	public void addLookupColumn(String name, String text, int width, String query)
	{
		grid.addLookupColumn(name, text, width, query);
		if (defaultSearchColumn == null && !grid.hasKeyColumn(name)) {
			defaultSearchColumn = name;
		}
	}
	
	public void addLookupField(String name, String text, int width)
	{
		grid.addLookupColumn(name, text, width);
	}
	
	public void addFunctionColumn(String name, int width, Function hook)
	{
		grid.addHookColumn(name, width, hook);
	}
	
	public void addFunctionField(String name, Function hook)
	{
		grid.addButtonHookColumn(name, hook);
	}
	
	/** Columna de fecha. */
	public void addSearchField(String name, String text)
	{
		grid.addImageColumn(name, text);
	}
	
	/** Columna de fecha ordenable por las columnas de query. */
	public void addRelatedColumn(String name, String text, String query)
	{
		grid.addDateColumn(name, text, query);
		if (defaultSearchColumn == null && !grid.hasKeyColumn(name)) {
			defaultSearchColumn = name;
		}
	}
	
	/**
	 * Relaciona columnas de la lista con las de otra tabla:
	 * addInputField("BANCO", "CODIGO", "BANCOS B") da las columnas B.* de la fila de BANCOS.
	 */
	public void addInputField(String localColumns, String foreignColumns, String table)
	{
		grid.addRelation(localColumns, foreignColumns, table);
	}
	
	public void addNumericColumn(String name, String text, int width, int decimals) {
		grid.addNumberColumn(name, text, width, decimals);
	}
	
	public void addSizedFunctionColumn(String name, int width, int decimals, Function hook)
	{
		grid.addNumberHookColumn(name, width, decimals, hook);
	}
	
	public void addAutoColumn(String name, String text, String query)
	{
		grid.addAutoColumn(name, text, query);
		if (defaultSearchColumn == null && !grid.hasKeyColumn(name)) {
			defaultSearchColumn = name;
		}
	}
	
	public void addAutoField(String name, String text)
	{
		grid.addAutoColumn(name, text);
	}
	
	public void addFixedField(String name, String text)
	{
		grid.addFixedColumn(name, text);
	}
	
	public void addPlainField(String name, String text)
	{
		grid.addPlainColumn(name, text);
	}
	
	public void addFormatField(String name, String text, String format)
	{
		grid.addFormatColumn(name, text, format, false);
	}
	
	/**
	 * A single SearchAction is shared by every source name in keys; values give defaults, matched
	 * by index, for source cells that are null.
	 */
	public void addLookup(String keys, String columns, QueryDialog dialog, Object ... values)
	{
		if (searchActions == null) {
			searchActions = new HashMap();
		}
		String[] from = TextUtil.split(keys);
		String[] to = TextUtil.split(columns);
		SearchAction action = new SearchAction(this, from, to, dialog, values);
		for (String name : from) {
			searchActions.put(name, action);
		}
	}
	
	/**
	 * Passes text to grid.addFieldName and drops pending parameters; baseFilter is left unchanged.
	 */
	public void setFilter(String text) 
	{
		filterValues = null;
		grid.addFieldName(text);
	}
	
	public void setBaseFilter(String text) 
	{
		filterValues = null;
		baseFilter = text;
	}
	
	public String getBaseFilter() {
		return baseFilter;
	}
	
	/**
	 * Parameters bind from 1, so filterValues[0] becomes parameter 1.
	 */
	private void applyFilter(String text)
	{
		grid.setFilter(text);
		if (filterValues != null) {
			for (int i = 0; i < filterValues.length; i++) {
				grid.setParam(i + 1, filterValues[i]);
			}
		}
	}
	
	public void setValues(DataRow data)
	{
		grid.setSortValues(data);
	}
	
	@Override
	public void showCentered()
	{
		// Cleared before blocking, so a result can come only from this showing.
		accepted = false;
		grid.focusCurrent();
		super.showCentered();
	}
	
	public void show(String field, DataRow data, boolean select)
	{
		// When not selecting, a key column is replaced by defaultSearchColumn as the starting
		// column, provided data contains that column (columnIndex uses 0 for absent).
		if (!select && defaultSearchColumn != null && grid.hasKeyColumn(field) && data.columnIndex(defaultSearchColumn) > 0) {
			field = defaultSearchColumn;
		}
		accepted = false;
		currentColumn = field;
		refreshPending = true;
		rememberValues(data);
		// init runs after rememberValues because it is lazy, and must run before statusLabel is
		// used on the next lines.
		if (acceptButton == null) init();
		// Reapplying the base filter drops any LIKE filter left over from the previous showing.
		applyFilter(baseFilter);
		statusLabel.setText("");
		super.showCentered();
		grid.refresh();
		// Only the selected key columns are copied back into the caller's data, and lastValues
		// follows the accepted row so the next showing starts there.
		if (accepted && !grid.hasCheckBoxes()) {
			DataRow row = getValues();
			if (row != null) {
				data.copyColumnsFrom(row, getSelectedValues());
				lastValues.copyFrom(row);
			}
		}
	}
	
	/**
	 * Replaces lastValues with a copy of row, then may carry values over from the previous copy.
	 * Every lookup column of currentColumn must be present in both rows. The first
	 * getSelectedRow() columns must be equal, nulls included, and later columns are compared only
	 * when the new value is not null. For example, with key count 1 and columns A and B, a new
	 * A=5, B=null against an old A=5, B=7 matches, so B=7 is restored; a new A=6 keeps B null.
	 */
	private void rememberValues(DataRow row)
	{
		DataRow lastRow = lastValues;
		lastValues = new DataRow(row);
		if (lastRow == null) return;
		
		String[] columns = getColumnValues(currentColumn);
		boolean hasNull = false;
		for (int i = 0; i < columns.length; i++) {
			if (row.columnIndex(columns[i]) == 0 || lastRow.columnIndex(columns[i]) == 0) {
				return;
			}
			Object value = row.getValueByName(columns[i]);
			if (value == null) {
				hasNull = true;
			}
			if (i < getSelectedRow() || value != null) {
				if (!ObjectUtil.equal(value, lastRow.getValueByName(columns[i]))) {
					return;
				}
			}
		}
		if (hasNull) {
			for (String column : columns) {
				lastValues.setValueByName(column, lastRow.getValueByName(column));
			}
		}
	}
	
	private ToolBarButton createAcceptButton()
	{
		ToolBarButton button = new ToolBarButton(IconRegistry.acceptIcon);
		PreferencesDialog.registerButton(button, "Aceptar", event -> {
			accepted = true;
			requestClose();
		});
		final String ACT_CANCEL = "cancelar";
		// Escape is bound window-wide on the accept button to CancelAction, which closes without
		// setting accepted.
		Action actionCancel = new CancelAction(this);
		// Escape closes the dialog while the window has focus, without accepting.
		button.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), ACT_CANCEL);
		button.getActionMap().put(ACT_CANCEL, actionCancel);
		return button;
	}
	
	private ToolBarButton createSearchButton()
	{
		ActionListener action = event -> {
			if (searchActions != null) {
				// The SearchAction is chosen by the grid's current column; a column without one
				// does nothing.
				SearchAction searchAction = (SearchAction)searchActions.get(grid.getCurrentFieldName());
				if (searchAction != null) searchAction.execute();
			}
		};
		String label = PreferencesDialog.withSearchKeyHint("Buscar");
		ToolBarButton button = new ToolBarButton(IconRegistry.searchIcon);
		button.setToolTipText(label);
		button.setActionListener(action);
		button.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(PreferencesDialog.getSearchKeyStroke(), label);
		button.getActionMap().put(label, ClickSourceAction.getInstance());
		return button;
	}
	
	private ToolBarButton createAdvancedSearchButton()
	{
		ActionListener action = event -> {
			String name = grid.getCurrentFieldName();
			DataRow row = grid.getEditableRow();
			// An invalid current cell is treated like a null value: the base filter is restored
			// and the status text is cleared.
			String value = grid.isCurrentCellValid() ? row.getStringByName(name) : null;
			if (value == null) {
				applyFilter(baseFilter);
				statusLabel.setText("");
			} else {
				// For example, a baseFilter of ACTIVO=1 on column NOMBRE gives (ACTIVO=1) AND
				// NOMBRE LIKE ?, with the pattern bound as parameter 1 and shown in the status
				// label.
				String wild = QueryUtil.toLikePattern(value);
				StringBuilder assembler = new StringBuilder();
				if (baseFilter != null) {
					assembler.append('(').append(baseFilter).append(") AND ");
				}
				assembler.append(name).append(" LIKE ?");
				filterValues = new Object[] { wild };
				applyFilter(assembler.toString());
				// Cleared straight after binding, so a later applyFilter(baseFilter) binds no
				// leftover parameter.
				filterValues = null;
				statusLabel.setText("   Buscando:   " + wild);
			}
			grid.reloadSorted(grid.getEditableRow(), true);
		};
		String label = PreferencesDialog.withResearchKeyHint("Búsqueda avanzada");
		ToolBarButton button = new ToolBarButton(IconRegistry.advancedSearchIcon);
		button.setToolTipText(label);
		button.setActionListener(action);
		button.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(PreferencesDialog.getResearchKeyStroke(), label);
		button.getActionMap().put(label, ClickSourceAction.getInstance());
		return button;
	}
	
	protected final void addToolBarSpacing(JToolBar toolBar)
	{
		// macOS and the cross-platform look and feel get plain spacing; other look and feels get a
		// separator padded on both sides.
		if (Diagnostics.isMacOs || SwingStyle.isCrossPlatformLookAndFeel()) {
			toolBar.add(new JLabel("   "));
		} else {
			toolBar.add(new JLabel(" "));
			toolBar.addSeparator();
			toolBar.add(new JLabel(" "));
		}
	}
	
	/**
	 * Subclass hook, called between the search buttons and the status label.
	 */
	protected void addToolBarExtras(JToolBar bar) {
	}
}
