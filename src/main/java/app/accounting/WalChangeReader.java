/*
 * Turns a date range of database WAL files into result rows that describe inserts, updates and
 * deletes. processArray stores the user, table, operation and column-value filters, then opens
 * every matching file in the database's wal directory as one stream. fetchRow drains a queue of
 * pending rows and, when the queue is empty, asks nextChange to decode WalRecord objects until one
 * passes all filters; that record adds a header row and one row per table column. WalRecord writes
 * back into this reader: session records set logDate and logTime and fill sessionsByTx, and
 * create-table records fill tablesById, so records must be read in file order for later ones to
 * resolve their table and user.
 */
package app.accounting;

import client.jdbc.RowTypedSession;
import client.jdbc.SQLRow;
import client.jdbc.SQLRowType;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import lib.util.ArrayDeque;
import lib.util.XArray;
import lib.util.XDate;
import lib.util.XMap;
import lib.util.XTime;
import lombok.SneakyThrows;

// Reads WAL files and returns the changes as rows.
public class WalChangeReader extends RowTypedSession {

// Fields

	/** Usuario seleccionado. */
	private String userFilter;

	/** Tabla seleccionada. */
	private String tableFilter;

	/** Incluir transacciones INSERT. */
	private boolean insertEnabled;

	/** Incluir transacciones UPDATE. */
	private boolean updateEnabled;

	/** Incluir transacciones DELETE. */
	private boolean deleteEnabled;

	/** Filtro de valores por columna. */
	private XMap valueFilter;

	/** Fecha en que el registro fue modificado. */
	XDate logDate;

	/** Hora en que el registro fue modificado. */
	XTime logTime;

	/** Leer contenido binario de los logs. */
	private DataFileStream fileSet;

	/**
	 * Reader of typed values over fileSet; both are created together in openLogFiles and cleared
	 * together in close.
	 */
	private StreamDataReader walStream;

	/** Identifica las transacciones en curso. */
	final HashMap sessionsByTx = new HashMap();

	/** Identifica las tablas creadas. */
	final HashMap tablesById = new HashMap();

	/** Registros de cambios pendientes. */
	private final ArrayDeque pending = new ArrayDeque();

	/** Filas de los registros. */
	private static final SQLRowType ROW_TYPE;

	static {
		// Create row layout.
		ROW_TYPE = new SQLRowType();
		// Header rows fill FECHA through TABLA, while each per-column row fills only COLUMNA,
		// VALOR and NUEVO.
		ROW_TYPE.add("FECHA", Types.DATE);
		ROW_TYPE.add("HORA", Types.TIME);
		ROW_TYPE.add("USUARIO", Types.CHAR);
		ROW_TYPE.add("HOST", Types.CHAR);
		ROW_TYPE.add("ACCESO", Types.INTEGER);
		ROW_TYPE.add("TIPO", Types.CHAR);
		ROW_TYPE.add("TABLA", Types.CHAR);
		ROW_TYPE.add("COLUMNA", Types.CHAR);
		ROW_TYPE.add("VALOR", Types.CHAR);
		ROW_TYPE.add("NUEVO", Types.CHAR);
		}

// Constructors

	public WalChangeReader() {
		// Create result set.
		setRowType(ROW_TYPE);
		}

// Methods

	@SuppressWarnings("unchecked")
	@Override public void processArray(XArray request) throws SQLException {
		// Unpack parameters.
		Iterator<Object> i = request.iterator();

		// Parameters come in a fixed order: from and to dates, user, table, the insert, update and
		// delete flags, then the column-value map.
		XDate fromDate = XDate.get(i.next());
		XDate toDate = XDate.get(i.next());

		// A null user or table means no filtering on it.
		this.userFilter = (String) i.next();
		this.tableFilter = (String) i.next();
		this.insertEnabled = ((Boolean) i.next()).booleanValue();
		this.updateEnabled = ((Boolean) i.next()).booleanValue();
		this.deleteEnabled = ((Boolean) i.next()).booleanValue();
		this.valueFilter = (XMap) i.next();
		assert !i.hasNext();

		// Get log files.
		close();

		// The close just before this drops rows still queued from an earlier request and the
		// previous file stream.
		try {
			openLogFiles(fromDate, toDate);

		} catch (IOException e) {
			// I/O failures while opening the files are rethrown wrapped in SQLException.
			throw new SQLException(e); }

		}

	private void openLogFiles(XDate fromDate, XDate toDate) throws IOException, SQLException {
		File[] files = listWalFiles(fromDate, toDate);
		this.fileSet = new DataFileStream(this, files);
		this.walStream = new StreamDataReader(this.fileSet);
		}

	private File[] listWalFiles(XDate fromDate, XDate toDate) throws IOException, SQLException {

		// Get log files directory.
		String name = DatabasePaths.parseDatabaseName(getConnection().getMetaData().getURL());
		// The wal directory sits inside the directory of the database named in the connection URL.
		File dir = new File(DatabasePaths.getDatabaseDirectory(name), "wal");

		// List files.
		final String begin = fromDate == null ? "WAL_" : "WAL_" + fromDate.getInt();
		// The bounds are inclusive string comparisons on file names, and a missing date leaves
		// that side open; the end bound adds _9, so a name that continues the end value with an
		// underscore and text sorting below 9 still falls inside.
		final String end = toDate == null ? "WAL_9" : "WAL_" + toDate.getInt() + "_9";

		// Only .dat and .gz files are taken.
		File[] files = dir.listFiles((x, z) -> z.compareTo(begin) >= 0 && z.compareTo(end) <= 0 && (z.endsWith(".dat") || z.endsWith(".gz")));
		// listFiles returns null when the directory cannot be listed, which gives an empty set
		// here.
		if (files == null) return new File[0];
		// Files are read in name order.
		Arrays.sort(files, (f1, f2) -> f1.getName().compareTo(f2.getName()));
		return files;
		}

	private boolean matchesFilter(WalRecord rec, XMap filter) {
		// A null or empty filter accepts every record.
		if (filter == null || filter.isEmpty()) return true;

		// Compare rows.
		if (matchesColumns(rec.oldImage, filter)) return true;
		// A record is kept when either its old or its new row meets every filter entry, so an
		// update can match on values before or after the change.
		if (matchesColumns(rec.newImage, filter)) return true;
		return false;
		}

	private boolean matchesColumns(Row data, XMap filter) {
		// Inserts have no old row and deletes no new row; a missing side never matches.
		if (data == null) return false;
		TableDefinition table = data.getTable();

		// Compare columns in the transaction with the filter.
		Iterator i = filter.entrySet().iterator();

		while (i.hasNext()) {
			Map.Entry entry = (Map.Entry) i.next();

			// Compare values.
			String column = (String) entry.getKey();

			// A filter naming a column the table lacks rejects that row.
			if (!table.hasColumn(column)) return false;
			int k = table.getColumnPosition(column);

			String value = (String) entry.getValue();
			// The filter text is parsed with the column's type before it is compared with the
			// stored value.
			if (!equalValues(data.getValue(k), table.parseColumnValue(k, value))) {
				// Discard.
				return false; }

			}

		// Return selected.
		return true;
		}

	private void fillRowHeader(WalRecord record) {
		// The row is queued before its fields are set; it is the same object, so the values set
		// below are what fetchRow returns.
		SQLRow row = newRow();
		// Store row.
		this.pending.enqueue(row);

		row.set("FECHA", record.logDate);
		row.set("HORA", record.logTime);
		row.set("USUARIO", record.userName);
		row.set("HOST", record.hostName);
		// ACCESO holds the transaction id.
		row.set("ACCESO", Integer.valueOf(record.txId));

		// Only codes 2, 3 and 4 reach here, since nextChange filters on them; any other code
		// raises an AssertionError.
		switch (record.opType) {
			case 2:
				row.set("TIPO", "Insert");
				row.set("TABLA", record.newImage.getTable().getTableName());
				break;

			case 3:
				row.set("TIPO", "Update");
				row.set("TABLA", record.newImage.getTable().getTableName());
				break;

			case 4:
				row.set("TIPO", "Delete");
				// A delete has only an old row, so the table name comes from it.
				row.set("TABLA", record.oldImage.getTable().getTableName());
				break;

			default: throw new AssertionError(); }

		}

	private void fillColumns(WalRecord record) {
		// Inserts take the table from the new row; updates and deletes take it from the old row.
		TableDefinition table = record.oldImage != null ? record.oldImage.getTable() : record.newImage.getTable();

		// Fill each column individually.
		int count = table.getColumnCount();

		for (int index = 0; index < count; index++) {
			// Compare values.
			Object oldValue = record.oldImage != null ? record.oldImage.getValue(index) : record.newImage.getValue(index);
			Object newValue = null;

			// NUEVO is filled only for updates: null when unchanged, the text NULL when a value
			// was cleared, otherwise the new value; old A and new A give null, old A and new null
			// give NULL, old null and new B give B.
			if (record.oldImage != null && record.newImage != null) {
				newValue = record.newImage.getValue(index);

				if (oldValue != null) {
					// Show NULL for cleared values and nothing for unchanged ones.
					if (newValue == null) newValue = "NULL";
					else {
						if (oldValue.equals(newValue)) newValue = null; }

					}

				}

			SQLRow row = newRow();
			this.pending.enqueue(row);

			// Set row values.
			row.set("COLUMNA", table.getColumn(index).getName());
			// Values are sent as their toString text.
			row.set("VALOR", oldValue == null ? null : oldValue.toString());
			row.set("NUEVO", newValue == null ? null : newValue.toString());
			}

		}

	private boolean nextChange() throws IOException {
		// Read next transaction.
		while (this.fileSet.isOpen()) {
			// Each WalRecord reads one record; session, create-table and skip records update
			// shared state and then fail the type test, so the loop reads on.
			WalRecord record = new WalRecord(this, this.fileSet, this.walStream);
			// Code 7 is set by WalRecord once the stream has closed, ending the result.
			if (record.opType == 7) return false;

			// Select transaction type.
			if ((this.insertEnabled && record.opType == 2) || (this.updateEnabled && record.opType == 3)
			 || (this.deleteEnabled && record.opType == 4)) {
				// Filters apply in order: operation type, user, table, then column values.
				if (this.userFilter == null || this.userFilter.equals(record.userName)) {
					if (this.tableFilter == null || this.tableFilter.equals(record.tableName())) {
						if (matchesFilter(record, this.valueFilter)) {
							fillRowHeader(record);

							// Fill modified columns.
							fillColumns(record);
							// The rows for this record are now queued, and fetchRow returns them
							// before reading further.
							return true; }
						}
					}
				}

			}

		// Reached when the file set is no longer open.
		return false;
		}

	/**
	 * SneakyThrows lets the wrapped SQLException leave fetchRow, which declares no checked
	 * exceptions.
	 */
	@SneakyThrows
	@Override public SQLRow fetchRow() {
		for (;;) {
			// Return pending update.
			if (!this.pending.isEmpty()) return (SQLRow) this.pending.removeFirst();

			// Read by-transaction or by-column rows.
			try {
				if (!nextChange()) return null;

			} catch (IOException e) {
				// The wrapper keeps the I/O exception's stack trace.
				SQLException e1 = new SQLException(e);
				e1.setStackTrace(e.getStackTrace());
				throw e1; }

			// Read next.
			}

		}

	@Override public void close() throws SQLException {
		// Queued rows are dropped even when no files are open.
		this.pending.clear();
		if (this.fileSet == null) return;

		// File sequence.
		try {
			this.fileSet.close();

		} catch (IOException e) {
			throw new SQLException(e);

		} finally {
			// Fields are cleared even if closing fails, so a later close returns early.
			this.fileSet = null;
			this.walStream = null; }

		}

}
