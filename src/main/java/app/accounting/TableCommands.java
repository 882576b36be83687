/*
 * Runs the CREATE TABLE statement and records a table's definition in the SYS catalog tables.
 * executeCreateTable reads the table name and a list of column and constraint entries from an
 * iterator of parsed tokens. It passes each entry to addColumn, addConstraint or addForeignKey, or
 * adds a unique or plain index, all building one TableDefinition. The definition is then handed to
 * the session as a temporary or a permanent table. saveMetadata, called separately with a list of
 * offsets, writes rows describing the table, its columns, trees, indexes and foreign keys.
 */
package app.accounting;

import java.io.File;
import java.io.IOException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;

import lib.util.XArray;

public final class TableCommands {
	/**
	 * Expects the table name token, then one XArray whose entries are each an XArray of tokens;
	 * the first token of an entry decides whether it is a column, PRIMARY KEY, FOREIGN KEY, UNIQUE
	 * or INDEX clause.
	 */
	public static void executeCreateTable(DatabaseSession session, Iterator tokens)
			throws IOException {
		// CREATE TABLE #tabla ( columna tipo ... constraint ...)
		SqlToken token = (SqlToken) tokens.next();
		assert token.getCode() == SqlToken.IDENTIFICE;
		String tableName = token.toString();
		File dataFile = null;
		// A leading '#' marks a temporary table; only non-temporary tables require the session
		// user to be DBA.
		boolean tmp = tableName.charAt(0) == '#';
		if (!tmp && !session.getUser().equals("DBA"))
			throw new AccessDeniedException();
		try {
			// Temporary tables are built under schema "TMP", others under the current user's
			// schema, so "#t" by any user becomes TMP.#t.
			TableDefinition def = tmp ? new TableDefinition("TMP", tableName, null) : new TableDefinition(
					session.getUser(), tableName, null);
			for (Object entry : (XArray) tokens.next()) {
				Iterator col = ((XArray) entry).iterator();
				token = (SqlToken) col.next();
				switch (token.getCode()) {
				case SqlToken.IDENTIFICE:
					addColumn(def, token.toString(), col, true);
					break;
				case SqlToken.PRIMARY:
					addConstraint(def, col);
					break;
				case SqlToken.FOREIGN: // FOREIGN KEY ( ... ) REFERENCES ...
					addForeignKey(session, def, col);
					break;
				case SqlToken.UNIQUE:
					def.addUniqueIndex((XArray) col.next());
					break;
				case SqlToken.INDEX:
					def.addPlainIndex((XArray) col.next());
					break;
				default:
					throw new AssertionError();
				}
			}
			// Runs after every column and constraint has been added, so the trees reflect the
			// complete definition before the table is created.
			def.rebuildTrees();
			if (tmp) {
				// The temporary file is created only after the definition has been fully parsed,
				// so a parse error leaves no file behind.
				dataFile = File.createTempFile("TMP.", ".dat");
				session.createTempTable(dataFile, def);
				// Clearing the reference once createTempTable returns keeps the finally block from
				// deleting a file the session now uses; if createTempTable throws, the file is
				// still set and is deleted.
				dataFile = null;
			} else {
				session.createTable(def);
			}
		} finally {
			if (dataFile != null)
				FileUtils.delete(dataFile);
		}
	}

	/**
	 * Appends a new column at the end by passing a null position to addColumnDef.
	 */
	public static void addColumn(TableDefinition def, String columnName, Iterator col,
			boolean addNew) {
		addColumnDef(def, null, columnName, col, addNew);
	}

	/**
	 * Consumes the type token, an optional integer length, then any number of DEFAULT value or NOT
	 * NULL clauses from col. With addNew the column is appended, or inserted at position;
	 * otherwise an existing column is modified and position must be null.
	 */
	public static void addColumnDef(TableDefinition def, Integer position,
			String columnName, Iterator col, boolean addNew) {
		SqlToken token;
		int colType;
		// Default scale is 0, except 1 for BINARY, CHAR and NCHAR and -1 for DECIMAL, unless a
		// length token overrides it.
		int scale = 0;
		String defaultValue = null;
		boolean nullable = true;
		token = (SqlToken) col.next();
		switch (token.getCode()) {
		case SqlToken.ARRAY:
			colType = Types.ARRAY;
			break;
		case SqlToken.BIGINT:
			colType = Types.BIGINT;
			break;
		case SqlToken.BINARY:
			colType = Types.BINARY;
			scale = 1;
			break;
		case SqlToken.BIT:
			colType = Types.BIT;
			break;
		case SqlToken.CHAR_TYPE:
			colType = Types.CHAR;
			scale = 1;
			break;
		case SqlToken.DATE_TYPE:
			colType = Types.DATE;
			break;
		case SqlToken.DECIMAL_TYPE:
			colType = Types.DECIMAL;
			scale = -1;
			break;
		case SqlToken.INTEGER_TYPE:
			colType = Types.INTEGER;
			break;
		case SqlToken.LONG:
			// LONG must be followed by BINARY or CHAR, giving LONGVARBINARY or LONGVARCHAR; any
			// other token fails.
			switch (((SqlToken) col.next()).getCode()) {
			case SqlToken.BINARY:
				colType = Types.LONGVARBINARY;
				break;
			case SqlToken.CHAR_TYPE:
				colType = Types.LONGVARCHAR;
				break;
			default:
				throw new AssertionError();
			}
			break;
		case SqlToken.NCHAR:
			colType = Types.NCHAR;
			scale = 1;
			break;
		case SqlToken.SMALLINT:
			colType = Types.SMALLINT;
			break;
		case SqlToken.STRUCT:
			colType = Types.STRUCT;
			break;
		case SqlToken.TIME:
			colType = Types.TIME;
			break;
		case SqlToken.TIMESTAMP:
			colType = Types.TIMESTAMP;
			break;
		case SqlToken.TINYINT:
			colType = Types.TINYINT;
			break;
		default:
			throw new AssertionError();
		}
		// Everything after the type is optional; a column given only as "CHAR" ends here with
		// scale 1, nullable and no default.
		if (col.hasNext()) {
			token = (SqlToken) col.next();
			if (token.getCode() == SqlToken.INTEGER) {
				assert colType == Types.DECIMAL
						|| colType == Types.NCHAR
						|| colType == Types.CHAR
						|| colType == Types.LONGVARCHAR
						|| colType == Types.BINARY
						|| colType == Types.LONGVARBINARY;
				// The integer replaces the default scale, so "CHAR 20" yields CHAR with scale 20
				// and "DECIMAL 10" yields scale 10 instead of -1.
				scale = ((Integer) token.getObject()).intValue();
				if (col.hasNext())
					token = (SqlToken) col.next();
				else
					token = null;
			}
			// Clauses may repeat in any order; a later DEFAULT replaces an earlier one, and the
			// loop stops when the iterator runs out.
			while (token != null) {
				switch (token.getCode()) {
				case SqlToken.DEFAULT:
					token = (SqlToken) col.next();
					int valueType = token.getCode();
					assert valueType == 13 || valueType == 15
							|| valueType == 64 || valueType == 63;
					// The default is kept as the text of the token's value, not as a typed object.
					defaultValue = token.getObject().toString();
					break;
				case SqlToken.NOT:
					token = (SqlToken) col.next();
					assert token.getCode() == SqlToken.NULL;
					nullable = false;
					break;
				default:
					throw new AssertionError();
				}
				if (col.hasNext())
					token = (SqlToken) col.next();
				else
					break;
			}
		}
		if (addNew) {
			if (position == null)
				def.addColumn(columnName, colType, scale, nullable, defaultValue);
			else
				def.insertColumn(position.intValue(), columnName, colType, scale,
						nullable, defaultValue);
		} else {
			assert position == null;
			def.modifyColumn(columnName, colType, scale, nullable, defaultValue);
		}
	}

	// PRIMARY KEY(...)
	public static void addConstraint(TableDefinition def, Iterator col) {
		SqlToken tk;
		// Consumes KEY, then the XArray of key columns, and sets it as the primary key of the
		// definition.
		tk = (SqlToken) col.next();
		assert tk.getCode() == SqlToken.KEY;
		def.setPrimaryKey((XArray) col.next());
	}

	// FOREIGN KEY ( columna, ... ) REFERENCES [ esquema . ] tabla
	// [ ON DELETE CASCADE | ON DELETE SET NULL ]
	public static void addForeignKey(DatabaseSession session, TableDefinition table,
			Iterator col) {
		// Foreign keys are rejected on temporary tables before any token is consumed.
		if (table.isTemporary())
			throw new StatementExecException(
					"Las tablas temporales no pueden tener claves ajenas.");
		ArrayList<IndexColumn> colnames = new ArrayList<IndexColumn>();
		SqlToken tk;
		String refSchema, refTable;
		int onDelete;
		tk = (SqlToken) col.next();
		assert tk.getCode() == SqlToken.KEY;
		// Each listed column becomes an IndexColumn created by the table; their order must match
		// the referenced primary key's column order.
		for (Object o : (XArray) col.next()) {
			tk = (SqlToken) o;
			assert tk.getCode() == SqlToken.IDENTIFICE;
			String id = tk.toString();
			colnames.add(table.createKeyColumn(id, true));
		}
		tk = (SqlToken) col.next();
		assert tk.getCode() == SqlToken.REFERENCES;
		tk = (SqlToken) col.next();
		assert tk.getCode() == SqlToken.IDENTIFICE;
		String name = tk.toString();
		// The reference splits at the first '.', so "ACC.LEDGER" gives schema ACC and table
		// LEDGER, while a bare "LEDGER" gives schema DBA.
		int pos = name.indexOf('.');
		refSchema = pos == -1 ? "DBA" : name.substring(0, pos);
		refTable = pos == -1 ? name : name.substring(pos + 1);
		// 'R' is used when no ON DELETE clause follows; CASCADE gives 'C' and SET NULL gives 'N'.
		onDelete = 'R';
		if (col.hasNext()) {
			tk = (SqlToken) col.next();
			assert tk.getCode() == SqlToken.ON;
			tk = (SqlToken) col.next();
			assert tk.getCode() == SqlToken.DELETE;
			tk = (SqlToken) col.next();
			switch (tk.getCode()) {
			case SqlToken.CASCADE:
				onDelete = 'C';
				break;
			case SqlToken.SET:
				tk = (SqlToken) col.next();
				assert tk.getCode() == SqlToken.NULL;
				onDelete = 'N';
				break;
			default:
				throw new StatementExecException();
			}
			assert !col.hasNext();
		}
		// A key that names the table being created refers to its own definition, because that
		// table is not yet known to the session.
		TableDefinition ref = table;
		if (!table.getSchema().equals(refSchema)
				|| !table.getTableName().equals(refTable))
			ref = session.getTableDefinition(refSchema + "." + refTable);
		IndexDefinition pk = ref.getPrimaryKey().getColumns();
		int n = colnames.size();
		// The referenced primary key must have exactly as many columns as the key lists, and each
		// pair must have the same type by position; otherwise ForeignKeyException names both
		// tables.
		if (n != pk.fieldCount())
			throw new ForeignKeyException(table.getFullName(), ref.getFullName());
		for (int i = 0; i < n; i++) {
			IndexColumn column = colnames.get(i);
			IndexColumn keyColumn = pk.getColumn(i);
			if (column.getType() != keyColumn.getType())
				throw new ForeignKeyException(table.getFullName(),
						ref.getFullName());
		}
		table.addForeignKey(colnames, refSchema, refTable, (char) onDelete);
	}

	/**
	 * Writes one SYS.TABLES row, one SYS.COLUMNS row per column, then the tree, index and foreign
	 * key rows. offsets must hold one entry per tree, and its count is stored as the table's
	 * POSITION.
	 */
	public static void saveMetadata(DatabaseSession session, TableDefinition def,
			IntList offsets) throws IOException {
		/*
		 * SYS.COLUMNS(Creator, TBName, Name, ColSeq, Length, ColType, Nulls,
		 * DefValue, Remarks) 
		 * SYS.FOREIGNKEYS(Creator, TBName, Name, RefCreator, RefTBName, ColCount,
		 * TreeSeq, OnDelete) 
		 * SYS.COLSTREES(Creator, TBName, TreeSeq, ColSeq, ColName, ColAsc) 
		 * SYS.INDEXES(Creator, TBName, Name, IsUnique, ColCount, TreeSeq) 
		 * SYS.TREES(Creator, TBName, TreeSeq, IsUnique, ColCount, Position) 
		 * SYS.TABLES(Creator, Name, Position, Remarks)
		 */
		String creator = def.getSchema();
		String table = def.getTableName();
		TableCursor cursor = session.openTable("SYS.TABLES");
		TableDefinition curDef = cursor.getTable();
		Row rec = new Row(curDef);
		rec.setConvertedValue(curDef.getColumnPosition("CREATOR"), creator);
		rec.setConvertedValue(curDef.getColumnPosition("NAME"), table);
		rec.setConvertedValue(curDef.getColumnPosition("REMARKS"), def
				.getComment());
		rec.setConvertedValue(curDef.getColumnPosition("POSITION"), Integer.valueOf(
				offsets.getCount()));
		cursor.insert(rec);
		cursor = session.openTable("SYS.COLUMNS");
		curDef = cursor.getTable();
		// One Row is reused for all columns: creator and table name are set once, and every other
		// field is overwritten before each insert.
		rec = new Row(curDef);
		int creatorPos = curDef.getColumnPosition("CREATOR");
		int tbnamePos = curDef.getColumnPosition("TBNAME");
		int namePos = curDef.getColumnPosition("NAME");
		int colseqPos = curDef.getColumnPosition("COLSEQ");
		int remarksPos = curDef.getColumnPosition("REMARKS");
		int coltypePos = curDef.getColumnPosition("COLTYPE");
		int lengthPos = curDef.getColumnPosition("LENGTH");
		int nullsPos = curDef.getColumnPosition("NULLS");
		int defvaluePos = curDef.getColumnPosition("DEFVALUE");
		rec.setConvertedValue(creatorPos, creator);
		rec.setConvertedValue(tbnamePos, table);
		for (int i = 0; i < def.getColumnCount(); i++) {
			ColumnDef col = def.getColumn(i);
			rec.setConvertedValue(namePos, col.getName());
			rec.setConvertedValue(colseqPos, Short.valueOf((short) col.getPosition()));
			rec.setConvertedValue(remarksPos, col.getRemarks());
			rec.setConvertedValue(coltypePos, Short.valueOf((short) col.getSqlType()));
			rec.setConvertedValue(lengthPos, Integer.valueOf(col.getScale()));
			rec.setConvertedValue(nullsPos, Boolean.valueOf(col.isNullable()));
			rec.setConvertedValue(defvaluePos, col.getDefaultText());
			cursor.insert(rec);
		}
		saveIndexMetadata(session, def, offsets);
	}

	/**
	 * Writes the rows of SYS.TREES, SYS.COLSTREES, SYS.INDEXES and SYS.FOREIGNKEYS, each table
	 * reusing one Row with creator and table name set once.
	 */
	private static void saveIndexMetadata(DatabaseSession session,
			TableDefinition def, IntList offsets) throws IOException {
		String creator = def.getSchema();
		String table = def.getTableName();
		TableCursor cursor = session.openTable("SYS.TREES");
		TableDefinition curDef = cursor.getTable();
		Row rec = new Row(curDef);
		int creatorPos = curDef.getColumnPosition("CREATOR");
		int tbnamePos = curDef.getColumnPosition("TBNAME");
		int treeSeqPos = curDef.getColumnPosition("TREESEQ");
		int isuniquePos = curDef.getColumnPosition("ISUNIQUE");
		int colcountPos = curDef.getColumnPosition("COLCOUNT");
		int positionPos = curDef.getColumnPosition("POSITION");
		rec.setConvertedValue(creatorPos, creator);
		rec.setConvertedValue(tbnamePos, table);
		for (int i = 0; i < def.treeCount(); i++) {
			IndexDefinition tree = def.getTree(i);
			// The tree sequence stored is the value getTreeNumber returns, and the same value links
			// SYS.COLSTREES, SYS.INDEXES and SYS.FOREIGNKEYS rows to their tree.
			rec.setConvertedValue(treeSeqPos, Short.valueOf((short) tree.getTreeNumber()));
			rec.setConvertedValue(isuniquePos, Boolean.valueOf(tree.isUnique()));
			rec.setConvertedValue(colcountPos, Short.valueOf((short) tree.fieldCount()));
			// Tree i takes offsets.get(i), so the offsets list is read in the same order as
			// def.getTree.
			rec.setConvertedValue(positionPos, Integer.valueOf(offsets.get(i)));
			cursor.insert(rec);
		}
		cursor = session.openTable("SYS.COLSTREES");
		curDef = cursor.getTable();
		rec = new Row(curDef);
		creatorPos = curDef.getColumnPosition("CREATOR");
		tbnamePos = curDef.getColumnPosition("TBNAME");
		treeSeqPos = curDef.getColumnPosition("TREESEQ");
		int colnamePos = curDef.getColumnPosition("COLNAME");
		int colascPos = curDef.getColumnPosition("COLASC");
		int colseqPos = curDef.getColumnPosition("COLSEQ");
		rec.setConvertedValue(creatorPos, creator);
		rec.setConvertedValue(tbnamePos, table);
		for (int t = 0; t < def.treeCount(); t++) {
			IndexDefinition tree = def.getTree(t);
			rec.setConvertedValue(treeSeqPos, Short.valueOf((short) tree.getTreeNumber()));
			// Writes one row per column of the tree, so a tree of three columns yields three rows
			// with COLSEQ 0, 1 and 2.
			for (int i = 0; i < tree.fieldCount(); i++) {
				IndexColumn col = tree.getColumn(i);
				rec.setConvertedValue(colnamePos, col.getColumnName());
				rec.setConvertedValue(colascPos, Boolean.valueOf(col.isAscending()));
				rec.setConvertedValue(colseqPos, Short.valueOf((short) i));
				cursor.insert(rec);
			}
		}
		cursor = session.openTable("SYS.INDEXES");
		curDef = cursor.getTable();
		rec = new Row(curDef);
		creatorPos = curDef.getColumnPosition("CREATOR");
		tbnamePos = curDef.getColumnPosition("TBNAME");
		int namePos = curDef.getColumnPosition("NAME");
		isuniquePos = curDef.getColumnPosition("ISUNIQUE");
		colcountPos = curDef.getColumnPosition("COLCOUNT");
		treeSeqPos = curDef.getColumnPosition("TREESEQ");
		rec.setConvertedValue(creatorPos, creator);
		rec.setConvertedValue(tbnamePos, table);
		// Indexes store no column list of their own; they point to a tree through TREESEQ.
		for (int i = 0; i < def.getIndexCount(); i++) {
			Index idx = def.getIndex(i);
			rec.setConvertedValue(namePos, idx.getName());
			rec.setConvertedValue(isuniquePos, Boolean.valueOf(idx.isUnique()));
			rec.setConvertedValue(colcountPos, Short.valueOf((short) idx.getColumnCount()));
			rec.setConvertedValue(treeSeqPos, Short.valueOf((short) idx.getColumns()
					.getTreeNumber()));
			cursor.insert(rec);
		}
		cursor = session.openTable("SYS.FOREIGNKEYS");
		curDef = cursor.getTable();
		rec = new Row(curDef);
		creatorPos = curDef.getColumnPosition("CREATOR");
		tbnamePos = curDef.getColumnPosition("TBNAME");
		namePos = curDef.getColumnPosition("NAME");
		int refCreatorPos = curDef.getColumnPosition("REFCREATOR");
		int refTBNamePos = curDef.getColumnPosition("REFTBNAME");
		int onDeletePos = curDef.getColumnPosition("ONDELETE");
		colcountPos = curDef.getColumnPosition("COLCOUNT");
		treeSeqPos = curDef.getColumnPosition("TREESEQ");
		rec.setConvertedValue(creatorPos, creator);
		rec.setConvertedValue(tbnamePos, table);
		// Each foreign key row stores its on-delete character and points to the tree holding its
		// columns through TREESEQ.
		for (int i = 0; i < def.getForeignKeyCount(); i++) {
			ForeignKey key = def.getForeignKey(i);
			rec.setConvertedValue(namePos, key.getName());
			rec.setConvertedValue(refCreatorPos, key.getRefSchema());
			rec.setConvertedValue(refTBNamePos, key.getRefTable());
			rec.setConvertedValue(onDeletePos, Character.valueOf(key.getOnDelete()));
			rec.setConvertedValue(colcountPos, Short.valueOf((short) key.getColumnCount()));
			rec.setConvertedValue(treeSeqPos, Short.valueOf((short) key.getColumns()
					.getTreeNumber()));
			cursor.insert(rec);
		}
	}
}
