package app.accounting;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.function.Function;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

import lib.util.Diagnostics;
import lib.util.TextUtil;
import lib.util.ThrowingRunnable;
import lib.util.XArray;

/**
 * Tabla paginada sobre una consulta de una tabla (con sus relaciones): muestra pageSize filas en
 * celdas, una por columna y fila visible. Escribir en una celda de una columna con orden y pulsar
 * Intro busca ese valor en el orden de la columna; al pasar a otra columna se reordena alrededor
 * de la fila actual. Las páginas se leen con el procedimiento GET_WINDOW (PagedQuery).
 * <p>
 * En las celdas el "row" de CellListener es el índice de columna (queryIndex) y su "column" la
 * fila mostrada (currentRow).
 */
@SuppressWarnings("serial")
public class DataGrid extends JPanel {

	static final Color selectionColor = SwingStyle.selectionBackground;
	static final Color disabledBackground = SwingStyle.inactiveBackground;
	static final Color disabledText = SwingStyle.textColor;
	static final Border headerRightBorder = new MatteBorder(1, 0, 1, 1, SwingStyle.shadeColor);
	static final Border headerRightBorderAlt = new MatteBorder(0, 0, 1, 1, SwingStyle.shadeColor);

	private static final int TEXT = 0, INTEGER = 1, NUMBER = 2, DATE = 3, MARK = 4;

	private final Connection connection;
	private final String tableName;
	private final String[] keyColumns;
	private final String defaultOrder;
	int pageSize;
	int keyCount;
	/** Columnas de datos, en el orden en que se añadieron. */
	final ArrayList<ChoiceSpec> columns = new ArrayList<>();
	private final ArrayList<Integer> kinds = new ArrayList<>();
	private final ArrayList<Boolean> editable = new ArrayList<>();
	private final ArrayList<FunctionSpec> functions = new ArrayList<>();
	private final ArrayList<Integer> functionKinds = new ArrayList<>();
	private final LinkedHashSet<String> fields = new LinkedHashSet<>();
	private final StringBuilder fromClause;
	private final StringBuilder joinClause = new StringBuilder();
	private String filter;
	private final ArrayList<Object> params = new ArrayList<>();
	private int visualCount;

	/** Fila modelo con todos los campos de la consulta. */
	DataRow scratch;
	/** Posición de la próxima carga: valores de la fila actual o de la búsqueda escrita. */
	DataRow rowBuffer;
	private final ArrayList<DataRow> rows = new ArrayList<>();
	/** Filas marcadas por su clave; null si la tabla no tiene casillas de selección. */
	LinkedHashMap<List<Object>, DataRow> checked;

	int queryIndex;
	int currentRow;
	int markedRow = -1;
	int rowCount;
	private int sortIndex = -1;
	private int minVisibleRows;
	boolean enabled = true;
	boolean selectPending;
	/** Falso mientras se redimensiona: al volver a verdadero ajusta las filas visibles. */
	private boolean autoRun = true;
	private boolean hasBefore, hasAfter;

	final JPanel gridPanel = new JPanel(new GridBagLayout());
	final ToggleIconButton firstButton = new ToggleIconButton(this, IconRegistry.firstIcon);
	final ToggleIconButton prevButton = new ToggleIconButton(this, IconRegistry.previousIcon);
	final ToggleIconButton nextButton = new ToggleIconButton(this, IconRegistry.nextIcon);
	final ToggleIconButton lastButton = new ToggleIconButton(this, IconRegistry.ultimoIcon);
	final Timer refreshTimer;
	private CellListener[][] cells;
	private FunctionCellListener[][] hookCells;
	private CheckMarkCell[] checkCells;
	private JLabel[] headers;

	private final ArrayList<ThrowingRunnable> onSelect = new ArrayList<>(), onRefresh = new ArrayList<>(),
			onEmpty = new ArrayList<>(), onBoundary = new ArrayList<>();

	public DataGrid(int pageSize, Connection connection, String table, String keys, boolean checkBoxes) {
		this(pageSize, connection, table, keys, 0, checkBoxes);
	}

	/**
	 * @param pageSize filas visibles.
	 * @param table tabla principal.
	 * @param keys columnas clave, que son también el orden por defecto.
	 * @param keyCount número de columnas iniciales del orden con valor fijo (las del padre).
	 * @param checkBoxes si las filas se pueden marcar para una selección múltiple.
	 */
	public DataGrid(int pageSize, Connection connection, String table, String keys, int keyCount, boolean checkBoxes) {
		super(new BorderLayout());
		this.pageSize = pageSize;
		this.minVisibleRows = pageSize;
		this.connection = connection;
		this.tableName = table;
		this.defaultOrder = keys;
		this.keyColumns = stripOrder(keys);
		this.keyCount = keyCount;
		this.fromClause = new StringBuilder(table);
		if (checkBoxes)
			checked = new LinkedHashMap<>();
		for (String k : keyColumns)
			fields.add(k);

		JToolBar bar = new JToolBar(JToolBar.VERTICAL);
		bar.setFloatable(false);
		bar.setBorder(new EmptyBorder(0, 2, 0, 0));
		firstButton.addActionListener(e -> navigate(() -> loadFirst()));
		prevButton.addActionListener(e -> navigate(() -> scroll(1 - this.pageSize)));
		nextButton.addActionListener(e -> navigate(() -> scroll(this.pageSize - 1)));
		lastButton.addActionListener(e -> navigate(() -> loadLast()));
		bar.add(firstButton);
		bar.add(prevButton);
		bar.add(nextButton);
		bar.add(lastButton);
		JPanel top = new JPanel(new BorderLayout());
		top.add(gridPanel, BorderLayout.CENTER);
		top.add(bar, BorderLayout.EAST);
		add(top, BorderLayout.NORTH);

		refreshTimer = new Timer(333, e -> setAutoRun(true));
		refreshTimer.setRepeats(false);
		addComponentListener(new ResizeListener(this));
	}

	// ------------------------------------------------------------------ definición

	public void addField(String name) {
		fields.add(name);
	}

	/** Columna que se lee con las filas pero no se muestra. */
	public void hideColumn(String name) {
		fields.add(name);
	}

	/** Añade una tabla (o función de tabla con alias) a la cláusula FROM. */
	public void addFieldName(String tableItem) {
		fromClause.append(',').append(tableItem);
	}

	/**
	 * Relaciona columnas de la consulta con las de otra tabla (combinación externa):
	 * addRelation("CLIENTE", "CODIGO", "CLIENTES") da CLIENTE*=CLIENTES.CODIGO.
	 */
	public void addRelation(String localColumns, String foreignColumns, String table) {
		fromClause.append(',').append(table);
		String[] alias = table.trim().split("\\s+");
		String prefix = alias[alias.length - 1] + ".";
		String[] local = TextUtil.split(localColumns);
		String[] foreign = TextUtil.split(foreignColumns);
		for (int i = 0; i < local.length; i++) {
			if (joinClause.length() > 0)
				joinClause.append(" AND ");
			joinClause.append(local[i]).append("*=").append(prefix).append(foreign[i]);
		}
	}

	private ChoiceSpec addSpec(String name, String title, int width, int decimals, int kind, boolean edit, String order) {
		ChoiceSpec spec = new ChoiceSpec(name, title, width, visualCount++, decimals, order);
		columns.add(spec);
		kinds.add(kind);
		editable.add(edit && order != null);
		fields.add(name);
		if (spec.options != null)
			fields.addAll(Arrays.asList(spec.options));
		return spec;
	}

	private void addFunction(String title, int width, int decimals, int kind, Function function) {
		functions.add(new FunctionSpec(title, width, visualCount++, decimals, function));
		functionKinds.add(kind);
	}

	public void addTextColumn(String name, String title, int width) { addSpec(name, title, width, 0, INTEGER, false, null); }
	public void addTextColumn(String name, String title, int width, String order) { addSpec(name, title, width, 0, INTEGER, true, order); }
	public void addSortableTextColumn(String name, String title, int width, String order) { addTextColumn(name, title, width, order); }
	public void addColumn(String name, String title, int width, String order) { addSpec(name, title, width, 0, TEXT, true, order); }
	public void addCheckColumn(String name, String title, int width) { addSpec(name, title, width, 0, TEXT, false, null); }
	public void addCheckColumn(String name, String title, int width, String order) { addSpec(name, title, width, 0, TEXT, true, order); }
	public void addCheckColumnWithKey(String name, String title, int width, String order) { addCheckColumn(name, title, width, order); }
	public void addSortableCheckColumn(String name, String title, int width, String order) { addCheckColumn(name, title, width, order); }
	public void addSortedCheckColumn(String name, String title, int width, String order) { addCheckColumn(name, title, width, order); }
	public void addCheckSortColumn(String name, String title, int width, String order) { addCheckColumn(name, title, width, order); }
	public void addLookupColumn(String name, String title, int width) { addSpec(name, title, width, 0, TEXT, false, null); }
	public void addLookupColumn(String name, String title, int width, String order) { addSpec(name, title, width, 0, TEXT, true, order); }
	/** Columna de otra tabla: addLookupColumn("FILE", "CODE", "FILES") relaciona FILE con FILES.CODE. */
	public void addLookupColumn(String local, String foreign, String table) { addRelation(local, foreign, table); }
	public void addLockedColumn(String name, String title, int width) { addSpec(name, title, width, 0, TEXT, false, null); }
	public void addLockedColumn(String name, String title, int width, String order) { addSpec(name, title, width, 0, TEXT, false, order); }
	public void addLockedColumnWithKeys(String name, String title, int width, String order) { addLockedColumn(name, title, width, order); }
	public void addLockedSortColumn(String name, String title, int width, String order) { addLockedColumn(name, title, width, order); }
	public void addCodeColumn(String name, String title, int width) { addSpec(name, title, width, 0, INTEGER, false, null); }
	public void addNumberColumn(String name, String title, int width, int decimals) { addSpec(name, title, width, decimals, NUMBER, false, null); }
	public void addImageColumn(String name, String title) { addSpec(name, title, 10, 0, DATE, false, null); }
	public void addImageColumn(String name, String title, String order) { addSpec(name, title, 10, 0, DATE, true, order); }
	public void addDateColumn(String name, String title, String order) { addImageColumn(name, title, order); }
	public void addButtonColumn(String name, String title) { addSpec(name, title, 1, 0, MARK, false, null); }
	public void addButtonColumn(String name, String title, String order) { addSpec(name, title, 1, 0, MARK, false, order); }
	public void addAutoColumn(String name, String title) { addSpec(name, title, Math.max(title.length(), 10), 0, TEXT, false, null); }
	public void addAutoColumn(String name, String title, String order) { addSpec(name, title, Math.max(title.length(), 10), 0, TEXT, true, order); }
	public void addFixedColumn(String name, String title) { addSpec(name, title, Math.max(title.length(), 1), 0, MARK, false, null); }
	public void addPlainColumn(String name, String title) { addSpec(name, title, Math.max(title.length(), 10), 0, TEXT, false, null); }

	/** Columna de texto con formato (String.format) aplicado al valor. */
	public void addFormatColumn(String name, String title, String format, boolean edit) {
		ChoiceSpec spec = addSpec(name, title, Math.max(title.length(), String.format(format, 0).length()), 0, TEXT, edit, null);
		spec.converter = v -> v == null ? null : String.format(format, v);
	}

	public void addHookColumn(String title, int width, Function<DataRow, Object> function) { addFunction(title, width, 0, TEXT, function); }
	public void addHookCheckColumn(String title, int width, Function<DataRow, Object> function) { addFunction(title, width, 0, TEXT, function); }
	public void addComputedColumn(String title, int width, Function<DataRow, Object> function) { addFunction(title, width, 0, TEXT, function); }
	public void addNumberHookColumn(String title, int width, int decimals, Function<DataRow, Object> function) { addFunction(title, width, decimals, NUMBER, function); }
	public void addButtonHookColumn(String title, Function<DataRow, Object> function) { addFunction(title, 1, 0, MARK, function); }

	public void setMinVisibleRows(int rows) {
		minVisibleRows = rows;
	}

	public void setKeyCount(int count) {
		keyCount = count;
	}

	public void setFilter(String condition) {
		filter = condition;
		params.clear();
	}

	/** Valor del parámetro {@code index} (desde 1) de las condiciones. */
	public void setParam(int index, Object value) {
		while (params.size() < index)
			params.add(null);
		params.set(index - 1, value);
	}

	public void setAutoRun(boolean run) {
		autoRun = run;
		if (run)
			fitRows();
	}

	public void setNavigable(boolean navigable) {
		firstButton.setEnabled(navigable);
		prevButton.setEnabled(navigable);
		nextButton.setEnabled(navigable);
		lastButton.setEnabled(navigable);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		this.enabled = enabled;
		setNavigable(enabled);
		if (cells != null)
			showRows();
	}

	/** Construye las celdas; se llama una vez, tras definir las columnas. */
	public void initColumns() {
		scratch = new DataRow(fields.toArray(new String[0]));
		scratch.clearValues();
		rowBuffer = scratch.copy();
		for (int c = 0; c < columns.size(); c++)
			if (editable.get(c)) {
				queryIndex = c;
				break;
			}
		buildCells();
	}

	private void buildCells() {
		gridPanel.removeAll();
		int offset = checked == null ? 0 : 1;
		GridBagConstraints gc = new GridBagConstraints();
		gc.fill = GridBagConstraints.BOTH;
		headers = new JLabel[offset + visualCount];
		if (checked != null)
			addHeader(gc, 0, new HeightLabel(this, IconRegistry.acceptIcon));
		for (ChoiceSpec s : columns)
			addHeader(gc, offset + s.columnIndex, new JLabel(s.key, SwingConstants.CENTER));
		for (FunctionSpec s : functions)
			addHeader(gc, offset + s.columnIndex, new JLabel(s.key, SwingConstants.CENTER));

		cells = new CellListener[columns.size()][pageSize];
		hookCells = new FunctionCellListener[functions.size()][pageSize];
		checkCells = checked == null ? null : new CheckMarkCell[pageSize];
		for (int r = 0; r < pageSize; r++) {
			gc.gridy = r + 1;
			if (checked != null) {
				CheckMarkCell mark = checkCells[r] = new CheckMarkCell();
				mark.setEditable(false);
				mark.setBorder(r == 0 ? headerRightBorder : headerRightBorderAlt);
				int row = r;
				mark.addMouseListener(new MouseAdapter() {
					@Override public void mousePressed(MouseEvent e) { toggleChecked(row); }
				});
				mark.addKeyListener(new KeyAdapter() {
					@Override public void keyPressed(KeyEvent e) {
						if (e.getKeyCode() == KeyEvent.VK_SPACE) toggleChecked(row);
					}
				});
				gc.gridx = 0;
				gridPanel.add(mark, gc);
			}
			for (int c = 0; c < columns.size(); c++) {
				ChoiceSpec s = columns.get(c);
				JComponent comp = createCell(s, kinds.get(c));
				cells[c][r] = new CellListener(this, c, r, (lib.util.ValueHolder) comp);
				gc.gridx = offset + s.columnIndex;
				gridPanel.add(comp, gc);
			}
			for (int f = 0; f < functions.size(); f++) {
				FunctionSpec s = functions.get(f);
				JComponent comp = createCell(s, functionKinds.get(f));
				hookCells[f][r] = new FunctionCellListener(this, r, (lib.util.ValueHolder) comp, s);
				gc.gridx = offset + s.columnIndex;
				gridPanel.add(comp, gc);
			}
		}
		gridPanel.setBorder(new MatteBorder(0, 1, 0, 0, SwingStyle.shadeColor));
		showRows();
		gridPanel.revalidate();
	}

	private void addHeader(GridBagConstraints gc, int x, JLabel label) {
		label.setOpaque(true);
		label.setBackground(SwingStyle.lightShadeColor);
		label.setBorder(new MatteBorder(1, 0, 0, 1, SwingStyle.shadeColor));
		headers[x] = label;
		gc.gridx = x;
		gc.gridy = 0;
		gridPanel.add(label, gc);
	}

	private JComponent createCell(ColumnSpec spec, int kind) {
		JComponent comp;
		switch (kind) {
		case INTEGER: comp = new CompactHeightGyField(spec); break;
		case NUMBER: comp = new CompactHeightTextField(spec); break;
		case DATE: comp = new DateField(true); break;
		case MARK: comp = new CheckMarkCell(); break;
		default: comp = new CompactHeightHvField(spec);
		}
		return comp;
	}

	/** Ajusta las filas visibles a la altura disponible, nunca por debajo del mínimo. */
	private void fitRows() {
		if (!autoRun || cells == null || headers.length == 0 || getHeight() == 0)
			return;
		int rowHeight = cells.length > 0 ? cells[0][0].component().getPreferredSize().height
				: headers[0].getPreferredSize().height;
		int rows = Math.max(minVisibleRows, (getHeight() - getInsets().top - getInsets().bottom - headerHeight()) / Math.max(rowHeight, 1));
		if (rows != pageSize && rows > 0) {
			pageSize = rows;
			buildCells();
			if (rowCount > 0)
				navigate(this::reloadWindow);
		}
	}

	void styleComponent(JComponent component, boolean selected) {
		Color background = selected ? selectionColor : component.isEnabled() ? Color.white : disabledBackground;
		component.setBackground(background);
		if (component instanceof ValidatedTextField)
			((ValidatedTextField) component).setDisabledTextColor(disabledText);
	}

	int headerHeight() {
		return headers == null || headers.length == 0 ? 0 : headers[headers.length - 1].getPreferredSize().height;
	}

	// ------------------------------------------------------------------ consulta

	static String[] stripOrder(String expr) {
		String[] names = TextUtil.split(expr);
		for (int i = 0; i < names.length; i++) {
			int space = names[i].indexOf(' ');
			if (space > 0)
				names[i] = names[i].substring(0, space);
		}
		return names;
	}

	static boolean hasDescOrder(String expr) {
		for (String s : TextUtil.split(expr))
			if (s.toUpperCase().endsWith(" DESC"))
				return true;
		return false;
	}

	private String currentOrder() {
		return sortIndex < 0 ? defaultOrder : columns.get(sortIndex).text;
	}

	private String whereClause() {
		if (joinClause.length() == 0)
			return filter;
		return filter == null ? joinClause.toString() : joinClause + " AND (" + filter + ")";
	}

	public String getBaseQuery() {
		String where = whereClause();
		return "SELECT " + String.join(",", fields) + " FROM " + fromClause + (where == null ? "" : " WHERE " + where);
	}

	/**
	 * Lee con GET_WINDOW una ventana de filas en el orden actual a partir de {@code position},
	 * con hasta {@code before} filas anteriores; devuelve las filas y deja en {@code split[0]} el
	 * número de filas anteriores a la posición.
	 */
	private ArrayList<DataRow> fetch(DataRow position, int before, int[] split) throws SQLException {
		String order = currentOrder();
		XArray values = new XArray();
		values.addAll(params);
		for (String col : stripOrder(order))
			values.add(position == null ? null : position.getValueByName(col));
		ArrayList<DataRow> list = new ArrayList<>();
		split[0] = -1;
		try (PreparedStatement st = connection.prepareStatement("CALL GET_WINDOW (?,?,?,?,?,?,?,?,?)")) {
			st.setObject(1, pageSize + 1);
			st.setObject(2, before);
			st.setObject(3, fromClause.toString());
			st.setObject(4, String.join(",", fields));
			st.setObject(5, joinClause.length() == 0 ? null : joinClause.toString());
			st.setObject(6, filter);
			st.setObject(7, order);
			st.setObject(8, keyCount);
			st.setObject(9, values);
			try (ResultSet rs = st.executeQuery()) {
				followSqlTypes(rs.getMetaData());
				while (rs.next()) {
					DataRow row = scratch.copy();
					row.loadValuesFromResultSet(rs);
					if (split[0] < 0 && isBlank(row))
						split[0] = list.size();
					else
						list.add(row);
				}
			}
		}
		if (split[0] < 0)
			split[0] = list.size();
		return list;
	}

	/** Una columna de addTextColumn/addCodeColumn que la consulta da como texto lleva celda de texto, no entera. */
	private void followSqlTypes(java.sql.ResultSetMetaData md) throws SQLException {
		boolean changed = false;
		List<String> names = new ArrayList<>(fields);
		for (int c = 0; c < columns.size(); c++) {
			int type = md.getColumnType(names.indexOf(columns.get(c).selected) + 1);
			if (kinds.get(c) == INTEGER && (type == java.sql.Types.CHAR || type == java.sql.Types.NCHAR
					|| type == java.sql.Types.VARCHAR || type == java.sql.Types.LONGVARCHAR)) {
				kinds.set(c, TEXT);
				changed = true;
			}
		}
		if (changed)
			buildCells();
	}

	private static boolean isBlank(DataRow row) {
		for (int i = 1; i <= row.columnCount(); i++)
			if (row.getValue(i) != null)
				return false;
		return true;
	}

	/** Muestra la ventana leída con la fila de la posición en displayRow si es posible. */
	private void applyWindow(ArrayList<DataRow> list, int split, int displayRow) {
		int start = Math.max(0, Math.min(split - displayRow, list.size() - pageSize));
		int end = Math.min(start + pageSize, list.size());
		hasBefore = start > 0;
		hasAfter = end < list.size();
		rows.clear();
		rows.addAll(list.subList(start, end));
		rowCount = rows.size();
		currentRow = rowCount == 0 ? 0 : Math.max(0, Math.min(split - start, rowCount - 1));
		markedRow = -1;
		showRows();
	}

	/**
	 * Carga la ventana en el orden de la columna {@code column} a partir de rowBuffer, dejando la
	 * fila encontrada en la fila visible {@code displayRow}.
	 */
	void loadWindow(int column, int displayRow, boolean keepMarked, boolean focus) throws SQLException {
		queryIndex = column;
		if (column >= 0 && column < columns.size() && columns.get(column).options != null)
			sortIndex = column;
		int marked = markedRow;
		int[] split = new int[1];
		ArrayList<DataRow> list = fetch(rowBuffer, Math.max(displayRow, 0) + 1, split);
		applyWindow(list, split[0], Math.max(displayRow, 0));
		if (keepMarked && marked >= 0 && rowCount > 0)
			markCurrentRow();
		if (focus || selectPending) {
			selectPending = false;
			focusCurrent();
		}
	}

	private void loadFirst() throws SQLException {
		clearPosition();
		loadWindow(queryIndex, 0, false, true);
	}

	/** Deja en rowBuffer solo los valores fijos del orden. */
	private void clearPosition() {
		DataRow fixed = new DataRow(rowBuffer);
		rowBuffer.clearValues();
		String[] order = stripOrder(currentOrder());
		for (int i = 0; i < keyCount && i < order.length; i++)
			rowBuffer.setValueByName(order[i], fixed.getValueByName(order[i]));
	}

	/** Lee la última página invirtiendo el orden con GET_SELECT. */
	private void loadLast() throws SQLException {
		String[] order = TextUtil.split(currentOrder());
		StringBuilder sql = new StringBuilder(getBaseQuery()).append(" ORDER BY ");
		for (int i = 0; i < order.length; i++) {
			String col = stripOrder(order[i])[0];
			sql.append(i > 0 ? "," : "").append(col).append(hasDescOrder(order[i]) ? "" : " DESC");
		}
		XArray binds = new XArray();
		binds.addAll(params);
		String[] names = stripOrder(currentOrder());
		for (int i = 0; i < keyCount && i < names.length; i++) {
			sql.append(i == 0 ? " INDEX " : ",").append(names[i]).append("=?");
			binds.add(rowBuffer.getValueByName(names[i]));
		}
		ArrayList<DataRow> list = new ArrayList<>();
		try (PreparedStatement st = connection.prepareStatement("CALL GET_SELECT (?,?)")) {
			st.setObject(1, sql.toString());
			st.setObject(2, binds);
			try (ResultSet rs = st.executeQuery()) {
				followSqlTypes(rs.getMetaData());
				while (list.size() <= pageSize && rs.next()) {
					DataRow row = scratch.copy();
					row.loadValuesFromResultSet(rs);
					list.add(row);
				}
			}
		}
		Collections.reverse(list);
		applyWindow(list, list.size() - 1, pageSize - 1);
		if (rowCount > 0)
			rowBuffer.copyFrom(rows.get(currentRow));
		focusCurrent();
	}

	/** Desplaza la ventana {@code delta} filas manteniendo la fila visible actual. */
	private void scroll(int delta) throws SQLException {
		if (rowCount == 0 || delta == 0 || (delta > 0 && !hasAfter) || (delta < 0 && !hasBefore))
			return;
		int display = currentRow;
		int[] split = new int[1];
		ArrayList<DataRow> list;
		if (delta > 0) {
			list = fetch(rows.get(Math.min(delta, rowCount - 1)), 0, split);
		} else {
			list = fetch(rows.get(0), -delta, split);
		}
		int top = delta > 0 ? 0 : Math.max(0, split[0] + delta);
		applyWindow(list, top, 0);
		currentRow = Math.min(display, Math.max(rowCount - 1, 0));
		if (rowCount > 0)
			rowBuffer.copyFrom(rows.get(currentRow));
		showRows();
		focusCurrent();
	}

	/** Paso de carga que puede fallar en la base de datos. */
	private interface Step {
		void run() throws SQLException;
	}

	private void navigate(Step action) {
		try {
			action.run();
			fireOnSelect();
			fireOnBoundary();
		} catch (AssertionError | Exception e) {
			showError(e);
		}
	}

	/**
	 * Una recarga vuelve a leer las filas: las marcas, hechas sobre las filas leídas antes, se
	 * quitan. Pasar de página o ajustar las filas visibles no es recargar: las marcas siguen.
	 */
	private void reread(Step action) {
		if (checked != null)
			checked.clear();
		navigate(action);
	}

	public void reload() {
		reread(this::reloadWindow);
	}

	private void reloadWindow() throws SQLException {
		if (rowCount > 0)
			rowBuffer.copyFrom(rows.get(0));
		int display = currentRow;
		int marked = markedRow;
		loadWindow(queryIndex, 0, true, false);
		currentRow = Math.min(display, Math.max(rowCount - 1, 0));
		if (markedRow >= 0)
			markedRow = Math.min(marked, rowCount - 1);
		showRows();
	}

	/** Recarga conservando la fila actual en su sitio. */
	public void reloadDefault() {
		reread(() -> {
			if (rowCount > 0)
				rowBuffer.copyFrom(rows.get(currentRow));
			loadWindow(queryIndex, currentRow, true, false);
		});
	}

	/** Recarga desde el principio con los valores fijos de {@code row}. */
	public void fillRows(DataRow row) {
		reread(() -> {
			rowBuffer.clearValues();
			if (row != null)
				rowBuffer.copyFrom(row);
			clearPosition();
			loadWindow(queryIndex, 0, false, false);
		});
	}

	/** Recarga situándose en la fila con los valores de {@code row} (o la siguiente). */
	public void reloadSortedBy(DataRow row) {
		reloadSorted(row, false);
	}

	public void reloadSorted(DataRow row, boolean keepMarked) {
		reread(() -> {
			rowBuffer.clearValues();
			if (row != null)
				rowBuffer.copyFrom(row);
			else if (rowCount > 0)
				// sin fila, se queda en la actual (con los valores fijos del padre)
				rowBuffer.copyFrom(rows.get(currentRow));
			loadWindow(queryIndex, currentRow, keepMarked, false);
		});
	}

	/** Ordena por la columna {@code name} y se sitúa en {@code row}. */
	public void loadSorted(String name, DataRow row) {
		loadSorted(name, row, false);
	}

	public void loadSorted(String name, DataRow row, boolean focus) {
		int index = columnIndexOf(name);
		if (index >= 0)
			queryIndex = index;
		reread(() -> {
			rowBuffer.clearValues();
			if (row != null)
				rowBuffer.copyFrom(row);
			loadWindow(queryIndex, 0, false, focus);
		});
	}

	private int columnIndexOf(String name) {
		for (int c = 0; c < columns.size(); c++)
			if (columns.get(c).selected.equals(name))
				return c;
		return -1;
	}

	public void setSortValues(DataRow values) {
		rowBuffer.copyFrom(values);
	}

	/**
	 * Fila guardada: si su posición en el orden cae dentro de la ventana, recarga la ventana y la
	 * selecciona. Sin fila, baja una fila.
	 */
	public boolean insertIfInRange(DataRow row) throws SQLException {
		if (row == null) {
			if (rowCount == pageSize && hasAfter) {
				scroll(1);
				currentRow = rowCount - 1;
				showRows();
				focusCurrent();
			}
			return true;
		}
		if (rowCount == 0 || !inRange(row))
			return false;
		rowBuffer.copyFrom(row);
		int display = Math.max(0, Math.min(currentRow, pageSize - 1));
		loadWindow(queryIndex, display, false, false);
		markCurrentRow();
		return true;
	}

	/** Fila actual cambiada o descartada: recarga la ventana en la fila. Sin fila, sube una fila. */
	public boolean replaceCurrent(DataRow row) throws SQLException {
		if (row == null) {
			if (hasBefore) {
				scroll(-1);
				currentRow = 0;
				showRows();
				focusCurrent();
			}
			return true;
		}
		if (rowCount == 0 || markedRow < 0)
			return false;
		rowBuffer.copyFrom(rows.get(markedRow));
		loadWindow(queryIndex, markedRow, true, false);
		return true;
	}

	private boolean inRange(DataRow row) {
		DataRow probe = scratch.copy();
		probe.copyFrom(row);
		return compare(probe, rows.get(0)) >= 0 && (compare(probe, rows.get(rowCount - 1)) <= 0 || !hasAfter);
	}

	@SuppressWarnings("unchecked")
	private int compare(DataRow a, DataRow b) {
		String[] order = TextUtil.split(currentOrder());
		for (String o : order) {
			String col = stripOrder(o)[0];
			Object x = a.getValueByName(col), y = b.getValueByName(col);
			int r = x == null ? (y == null ? 0 : -1) : y == null ? 1 : ((Comparable<Object>) x).compareTo(y);
			if (r != 0)
				return hasDescOrder(o) ? -r : r;
		}
		return 0;
	}

	// ------------------------------------------------------------------ presentación

	private void showRows() {
		if (cells == null)
			return;
		for (int r = 0; r < pageSize; r++) {
			DataRow row = r < rowCount ? rows.get(r) : null;
			boolean selected = r == markedRow;
			for (int c = 0; c < columns.size(); c++) {
				CellListener cell = cells[c][r];
				ChoiceSpec spec = columns.get(c);
				Object value = row == null ? null : row.getValueByName(spec.selected);
				cell.setObject(spec.converter == null ? value : spec.converter.apply(value));
				cell.setComponentEnabled(enabled && editable.get(c) && (row != null || r == 0));
				styleComponent(cell.component(), selected);
			}
			for (int f = 0; f < functions.size(); f++) {
				FunctionCellListener cell = hookCells[f][r];
				if (row == null)
					cell.setValue(null);
				else
					cell.applyFunction(row);
				cell.component().setEnabled(false);
				styleComponent(cell.component(), selected);
			}
			if (checkCells != null) {
				checkCells[r].setObject(row != null && checked.containsKey(keyOf(row)));
				styleComponent(checkCells[r], selected);
			}
		}
		firstButton.setToggled(hasBefore);
		prevButton.setToggled(hasBefore);
		nextButton.setToggled(hasAfter);
		lastButton.setToggled(hasAfter);
		gridPanel.repaint();
	}

	/** Copia en rowBuffer la fila visible {@code displayRow} con lo escrito en sus celdas. */
	void updateCellHooks(int displayRow) {
		if (displayRow < rowCount)
			rowBuffer.copyFrom(rows.get(displayRow));
		for (int c = 0; c < columns.size(); c++) {
			CellListener cell = cells[c][displayRow];
			if (cell.target instanceof ValidatedTextField && ((ValidatedTextField) cell.target).isModified())
				rowBuffer.setValueByName(columns.get(c).selected, cell.getObject());
		}
	}

	CellListener getCell(int column, int displayRow) {
		return cells[column][Math.max(0, Math.min(displayRow, pageSize - 1))];
	}

	void showError(Throwable e) {
		Diagnostics.printError(e);
	}

	public void focusCurrent() {
		if (cells == null || columns.isEmpty())
			return;
		int column = queryIndex < columns.size() && editable.get(queryIndex) ? queryIndex : Math.max(0, editable.indexOf(true));
		getCell(column, currentRow).activate(true);
	}

	public void focusFirstCell() {
		currentRow = 0;
		focusCurrent();
	}

	public void markCurrentRow() {
		markedRow = rowCount == 0 ? -1 : currentRow;
		showRows();
	}

	public void unmarkCurrent() {
		markedRow = -1;
		showRows();
	}

	public boolean isCurrentMarked() {
		return markedRow >= 0 && markedRow == currentRow;
	}

	/** Tras una carga diferida: marca y enfoca la fila encontrada. */
	public void selectMatching() {
		markCurrentRow();
		focusCurrent();
	}

	/** Acepta lo escrito: deshace las ediciones pendientes y vuelve a permitir la navegación. */
	public void refresh() {
		if (cells != null)
			for (CellListener[] column : cells)
				for (CellListener cell : column)
					if (cell.target instanceof ValidatedTextField)
						((ValidatedTextField) cell.target).revert();
		setNavigable(enabled);
	}

	// ------------------------------------------------------------------ selección

	private List<Object> keyOf(DataRow row) {
		Object[] key = new Object[keyColumns.length];
		for (int i = 0; i < key.length; i++)
			key[i] = row.getValueByName(keyColumns[i]);
		return Arrays.asList(key);
	}

	private void toggleChecked(int displayRow) {
		if (!enabled || displayRow >= rowCount)
			return;
		DataRow row = rows.get(displayRow);
		List<Object> key = keyOf(row);
		if (checked.remove(key) == null)
			checked.put(key, new DataRow(row));
		currentRow = displayRow;
		showRows();
		fireOnSelect();
		// A check changes the checked rows, whose totals the refresh listeners keep.
		fireOnRefresh();
	}

	public boolean hasCheckBoxes() {
		return checked != null;
	}

	public boolean hasChecked() {
		return checked != null && !checked.isEmpty();
	}

	public int getCheckedCount() {
		return checked == null ? 0 : checked.size();
	}

	public ArrayList<DataRow> getCheckedRows() {
		return checked == null ? new ArrayList<>() : new ArrayList<>(checked.values());
	}

	DataRow getCheckedRow(DataRow row) {
		return checked == null ? null : checked.get(keyOf(row));
	}

	// ------------------------------------------------------------------ consulta de estado

	public boolean hasRows() {
		return rowCount > 0;
	}

	public int getPageSize() {
		return pageSize;
	}

	public int getRowCount() {
		return rowCount;
	}

	public ArrayList<DataRow> getRows() {
		return new ArrayList<>(rows);
	}

	/** La fila actual, o null si no hay filas. */
	public DataRow getEditableRow() {
		return rowCount == 0 ? null : rows.get(Math.min(currentRow, rowCount - 1));
	}

	/** Copia de la fila actual, o null si no hay filas. */
	public DataRow getPlainRow() {
		DataRow row = getEditableRow();
		return row == null ? null : new DataRow(row);
	}

	/** La fila marcada, o null. */
	public DataRow getCurrentRow() {
		return markedRow < 0 || markedRow >= rowCount ? null : rows.get(markedRow);
	}

	public String getCurrentFieldName() {
		return columns.isEmpty() ? null : columns.get(queryIndex).selected;
	}

	public boolean hasCurrentLookup() {
		return !columns.isEmpty() && columns.get(queryIndex).options != null;
	}

	public boolean isCurrentCellValid() {
		return currentRow < rowCount;
	}

	public boolean hasKeyColumn(String name) {
		return Arrays.asList(keyColumns).contains(name);
	}

	public String getFirstField() {
		return tableName;
	}

	/** La cláusula FROM de la consulta. */
	public String getFieldList() {
		return fromClause.toString();
	}

	/** Las condiciones de las relaciones, o null. */
	public String getWhereClause() {
		return joinClause.length() == 0 ? null : joinClause.toString();
	}

	public String[] getKeyColumns() {
		return keyColumns.clone();
	}

	public int getKeyCount() {
		return keyCount;
	}

	/** La expresión de orden de la columna {@code name} (la de la clave si no tiene). */
	public String getLookup(String name) {
		int index = columnIndexOf(name);
		return index < 0 || columns.get(index).text == null ? defaultOrder : columns.get(index).text;
	}

	public String[] getLookupKeys(String name) {
		return stripOrder(getLookup(name));
	}

	// ------------------------------------------------------------------ eventos

	public void addOnSelect(ThrowingRunnable action) { onSelect.add(action); }
	public void addOnRefresh(ThrowingRunnable action) { onRefresh.add(action); }
	public void addOnEmpty(ThrowingRunnable action) { onEmpty.add(action); }
	public void addOnBoundary(ThrowingRunnable action) { onBoundary.add(action); }

	public void fireOnSelect() { fire(onSelect); }
	public void fireOnRefresh() { fire(onRefresh); }
	public void fireOnEmpty() { fire(onEmpty); }
	public void fireOnBoundary() { fire(onBoundary); }

	private void fire(ArrayList<ThrowingRunnable> actions) {
		for (ThrowingRunnable action : new ArrayList<>(actions))
			try {
				action.run();
			} catch (AssertionError | Exception e) {
				showError(e);
			}
	}

	@Override
	public Dimension getMinimumSize() {
		Dimension size = super.getMinimumSize();
		if (cells != null && cells.length > 0 && pageSize > 0)
			size.height = headerHeight() + minVisibleRows * cells[0][0].component().getPreferredSize().height;
		return size;
	}
}
