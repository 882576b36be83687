/*
 * Maps one database table, plus an optional parent table and nested detail tables, onto typed
 * rows, and writes INSERT, UPDATE and DELETE changes that arrive as XArray or XMap messages.
 * processArray reads the operation and sends it either to applyMap, which fills an already
 * configured form from a map, or to applyArray. applyArray reconfigures this form and its reused
 * child forms from each row's description, checks the parent row and the stored rows for outside
 * edits, then runs the operation down the tree. Statements and helpers are prepared lazily and
 * cached per configuration, so the map path and the public row methods need a prior configure.
 * After each write the state row is filled and dirty is raised, and fetchRow hands that row out
 * once.
 */
package app.accounting;

import client.jdbc.RowTypedSession;
import client.jdbc.SQLRow;
import client.jdbc.SQLRowType;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.StringTokenizer;

import lib.util.XArray;
import lib.util.XMap;

/**
 * Holds two rows of the same type: currentRow with the values to write and originalRow with the
 * values last read or sent as before. WHERE clauses for update and delete bind originalRow, so an
 * update can also change key columns.
 */
public class TableForm extends RowTypedSession {

    /**
     * Statements are built on first use and reused while the configuration stays the same; close
     * sets each back to null so the next use rebuilds it for the new table and columns.
     */
    private PreparedStatement columnsStatement;
    private PreparedStatement parentStatement;
    private PreparedStatement insertStatement;
    private PreparedStatement selectStatement;
    private PreparedStatement updateStatement;
    private PreparedStatement deleteStatement;

    /**
     * Helpers for tables with link columns and for sequence numbers; each is created on first use
     * and attached to this form.
     */
    private NumberSequence sequenceHelper;
    private OrderedInsert insertHelper;
    private MoveRow updateHelper;
    private DeleteShiftStatement deleteHelper;

    private String tableName;
    private String generatedColumn;
    /**
     * Comma-separated columns whose values arrive by position in XArray rows; they take the first
     * positions of columnType, and declaredColumns counts them.
     */
    private String columnList;
    /**
     * Index descriptions from getIndexes; each one becomes an INDEX clause of the insert, and the
     * part after its last comma becomes a state column.
     */
    private String[] indexes;

    private String linkColumnList;
    /**
     * Split from generatedColumn; the last one receives auto-increment and sequence values, and
     * all of them form the WHERE clause of select, update and delete.
     */
    private String[] keyColumns;
    private String[] linkColumns;
    /**
     * Every column of columnType not in linkColumns, in column order; null when there are no link
     * columns.
     */
    private String[] nonLinkColumns;

    private String parentTable;
    private String parentKeyList;
    private String parentColumnList;

    private String[] parentKeys;
    private int declaredColumns;
    private boolean autoIncrement;
    /**
     * Read from each array row; when true, verifyRow rejects any outside change to a declared
     * column, even one this caller left unchanged.
     */
    private boolean forceOverwrite;

    private StringBuilder sqlBuilder = new StringBuilder();
    /**
     * Scratch lists reused by the sequenced writes and by assignSequence; each user clears keyArgs
     * before filling it, so no values carry over between calls.
     */
    private XArray keyArgs = new XArray();
    private XArray otherArgs = new XArray();

    /**
     * Raised after a write or delete; fetchRow returns stateRow once and lowers it.
     */
    private boolean dirty;
    /**
     * Set by close so closeChecked can tell whether an override of close reached this class's
     * close.
     */
    private boolean closeCalled;

    private SQLRowType columnType;
    private SQLRowType stateType;
    private SQLRowType parentType;

    private SQLRow currentRow;
    private SQLRow originalRow;
    private SQLRow parentRow;
    private SQLRow stateRow;

    private ArrayList children;
    /**
     * Child forms by table name for the change being applied; processArray clears it when it
     * finishes, while children keeps the form objects for reuse.
     */
    private LinkedHashMap childrenByKey;

    /**
     * Extra value sent with an array row; any non-null value makes hasChanges report a change, and
     * getUserValue reads it as an XMap.
     */
    private Object userData;

    @Override
    public void processArray(XArray change) throws SQLException {
        try {
            Iterator it = change.iterator();
            String operation = (String) it.next();
            Object row = it.next();

            if (row instanceof XMap) {
                applyMap(operation, (XMap) row, it);
            } else {
                applyArray(operation, (XArray) row, it);
            }
        }
        finally {
            if (childrenByKey != null) childrenByKey.clear();
        }
    }

    private void applyMap(String operation, XMap row, Iterator it) throws SQLException {
        // A map change has no child rows; this is checked only when assertions are enabled.
        assert !it.hasNext();
        // Throws if the form was never configured, because the map path does not configure the
        // form itself.
        clearState();

        if ("INSERT".equals(operation)) {
            SQLRow current = getCurrentRow();
            current.set(row);
            insert();
            markModified();
        } else if ("UPDATE".equals(operation)) {
            // The map first supplies the key values. The stored row is then read by those keys,
            // its values become the original and the base of the current row, and the map's values
            // are laid over them, so columns absent from the map keep their stored values.
            SQLRow original = getOriginalRow();
            original.set(row);

            ResultSet rs = selectByKey(original);
            rs.next();
            original.set(rs);

            SQLRow current = getCurrentRow();
            current.set(rs);
            current.set(row);

            update();
            markModified();
        } else if ("DELETE".equals(operation)) {
            SQLRow original = getOriginalRow();
            original.set(row);

            // A map with fewer entries than the table has columns is completed from the stored row
            // before the delete, so link columns read by the sequenced delete come from the
            // database; a map holding only the key of a five-column table triggers this read.
            if (row.size() < original.getType().getColumnCount()) {
                ResultSet rs = selectByKey(original);
                rs.next();
                original.set(rs);
            }

            delete();
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * This form and all children are configured and loaded before applyOperation, because verify,
     * insert, update and delete walk the children through childrenByKey.
     */
    private void applyArray(String operation, XArray row, Iterator it) throws SQLException {
        applyRow(operation, row);

        if (it.hasNext()) {
            applyChildren(operation, it);
        }

        applyOperation(operation);
    }

    /**
     * Child rows are matched to child forms by position: the i-th row goes to the i-th form, and
     * new forms are created and attached only when the list is shorter. Extra forms kept from a
     * longer earlier change are not indexed, so they take no part in this change.
     */
    private void applyChildren(String operation, Iterator it) throws SQLException {
        if (children == null) {
            children = new ArrayList();
            childrenByKey = new LinkedHashMap();
        }

        // Los formularios hijos se reutilizan entre llamadas.
        TableForm child;
        int i = 0;
        while (it.hasNext()) {
            if (i < children.size()) {
                child = (TableForm) children.get(i);
            } else {
                assert i == children.size();
                child = new TableForm();
                child.attach(this);
                children.add(child);
            }

            child.applyRow(operation, (XArray) it.next());
            // Two child rows for the same table would overwrite each other in the index, so a
            // duplicate table name raises AssertionError even with assertions disabled.
            if (childrenByKey.put(child.getTableName(), child) != null) throw new AssertionError();
            i++;
        }

        assert i == childrenByKey.size();
    }

    /**
     * Reads the description in fixed order: table, column list, key column list, auto-increment
     * flag, link column list, current values, original values, overwrite flag, then an optional
     * user value and an optional block of four parent items. The parent block can only follow the
     * user value slot.
     */
    private void applyRow(String operation, XArray row) throws SQLException {
        Iterator it = row.iterator();

        String tableName = (String) it.next();
        String columnList = (String) it.next();
        String generatedColumn = (String) it.next();
        boolean autoIncrement = (Boolean) it.next();
        String linkColumnList = (String) it.next();
        XArray currentRow = (XArray) it.next();
        XArray originalRow = (XArray) it.next();
        forceOverwrite = (Boolean) it.next();
        userData = it.hasNext() ? it.next() : null;

        String parentTable = null;
        String parentKeyList = null;
        String parentColumnList = null;
        XArray parentRow = null;

        if (it.hasNext()) {
            parentTable = (String) it.next();
            parentColumnList = (String) it.next();
            parentKeyList = (String) it.next();
            parentRow = (XArray) it.next();
            assert !it.hasNext();
        }

        // configure may replace the row objects, so the positional values are copied only after
        // it; checkParent needs the statement that configureParent prepares.
        configure(tableName, columnList, generatedColumn, autoIncrement, linkColumnList);
        configureParent(parentTable, parentKeyList, parentColumnList);
        checkParent(parentRow);

        // A null values array, such as the current row of a DELETE, leaves that row at its
        // defaults.
        setRowValues(this.currentRow, currentRow);
        setRowValues(this.originalRow, originalRow);

        // Each operation needs a specific pair: INSERT only current values, UPDATE both, DELETE
        // only original values; an unknown name always throws.
        if (operation.equals("INSERT")) {
            assert currentRow != null && originalRow == null;
        } else if (operation.equals("UPDATE")) {
            assert currentRow != null && originalRow != null;
        } else if (operation.equals("DELETE")) {
            assert currentRow == null && originalRow != null;
        } else {
            throw new AssertionError();
        }
    }

    /**
     * UPDATE and DELETE first re-read this row and every child row to detect outside changes. An
     * UPDATE with no difference anywhere in the tree and no user value writes nothing and leaves
     * dirty false, as configure set it.
     */
    private void applyOperation(String operation) throws SQLException {
        if (operation.equals("INSERT")) {
            insert();
            markModified();
        } else if (operation.equals("UPDATE")) {
            verifyCurrent();
            if (hasChanges()) {
                update();
                markModified();
            }
        } else {
            assert operation.equals("DELETE");
            verifyCurrent();
            delete();
            setDeletedState();
        }
    }

    /**
     * Compares current and original rows with equals, then recurses into the children and returns
     * at the first difference; an unchanged header with one edited detail line still counts as a
     * change.
     */
    private boolean hasChanges() {
        if (userData != null || !currentRow.equals(originalRow)) return true;

        if (childrenByKey != null) {
            TableForm child;
            Iterator it = childrenByKey.values().iterator();
            while (it.hasNext()) {
                child = (TableForm) it.next();
                if (child.hasChanges()) return true;
            }
        }

        return false;
    }

    public void clearState() throws SQLException {
        if (tableName == null) {
            throw new UnsupportedOperationException("El procedimiento debe implementar la función 'configure()', o tiene que configurarse antes con una de sus variantes.");
        }

        dirty = false;

        currentRow.setDefaults();
        originalRow.setDefaults();
        stateRow.setNulls();
    }

    /**
     * When the table, the lists, the auto-increment flag and getIndexes() all match the current
     * settings, only the rows are reset. Otherwise every named column is checked against the
     * catalog before anything is closed, so a bad name throws and leaves the old configuration and
     * statements in place.
     */
    public final void configure(String tableName, String columnList,
            String generatedColumn, boolean autoIncrement, String linkColumnList)
            throws SQLException {

        dirty = false;

        // Requires uppercase names without spaces, checked only when assertions are enabled.
        checkColumnNames(tableName, columnList, generatedColumn, linkColumnList);

        String[] indexes = getIndexes();

        if (!equalValues(tableName, this.tableName) ||
                !equalValues(columnList, this.columnList) ||
                !equalValues(generatedColumn, this.generatedColumn) ||
                autoIncrement != this.autoIncrement ||
                !equalValues(linkColumnList, this.linkColumnList) ||
                !sameIndexes(indexes)) {

            // catalogColumns throws when the table has no columns in the catalog, which is how a
            // missing table is reported.
            HashSet names = catalogColumns(tableName);
            if (columnList != null) {
                StringTokenizer st = new StringTokenizer(columnList, ",");
                while (st.hasMoreTokens()) {
                    requireColumn(names, tableName, st.nextToken().trim());
                }
            }
            for (String key : splitText(generatedColumn)) {
                requireColumn(names, tableName, key);
            }
            if (linkColumnList != null) {
                for (String link : splitText(linkColumnList)) {
                    requireColumn(names, tableName, link);
                }
            }

            // Statements, helpers and child forms built for the old configuration are closed here;
            // closeChecked throws if an overriding close skipped this class's close.
            closeChecked();

            this.tableName = tableName;
            this.columnList = columnList;
            this.generatedColumn = generatedColumn;
            keyColumns = splitText(this.generatedColumn);
            this.autoIncrement = autoIncrement;
            this.indexes = indexes;

            // loadLinkColumns needs columnType from loadColumns, and buildState needs both the key
            // and the link columns, so this order is required.
            loadColumns();
            loadLinkColumns(linkColumnList);
            buildState();
        }

        // Reached on both paths, so every configure starts from default rows and a null state row.
        currentRow.setDefaults();
        originalRow.setDefaults();
        stateRow.setNulls();
    }

    /**
     * Configures a table with no declared column list and no link columns; declaredColumns stays
     * zero, so array rows can carry no positional values.
     */
    public final void configureGenerated(String tableName, String generatedColumn,
            boolean autoIncrement) throws SQLException {

        configure(tableName, null, generatedColumn, autoIncrement, null);
    }

    public final void configureSimple(String tableName, String generatedColumn)
            throws SQLException {

        configureGenerated(tableName, generatedColumn, false);
    }

    /**
     * Compares element by element in order; two nulls are equal, a null and a non-null array are
     * not, and the same names in another order count as a change.
     */
    private boolean sameIndexes(String[] indexes) {
        if (indexes == null || this.indexes == null) return indexes == this.indexes;
        if (indexes.length != this.indexes.length) return false;
        for (int i = 0; i < indexes.length; i++) {
            if (!equalValues(indexes[i], this.indexes[i])) return false;
        }
        return true;
    }

    /**
     * Hook for subclasses; the default null means no extra INDEX clauses, no index state columns
     * and no re-read after insert.
     */
    protected String[] getIndexes() {
        return null;
    }

    /**
     * Returns early when the parent settings match and a statement is already prepared, or when
     * there is still no parent. Column names are checked before the old statement is closed; a
     * null parent table clears all parent state.
     */
    private void configureParent(String parentTable, String parentKeyList, String parentColumnList)
            throws SQLException {

        if (equalValues(parentTable, this.parentTable) &&
                (parentTable == null || parentStatement != null) &&
                equalValues(parentKeyList, this.parentKeyList) &&
                equalValues(parentColumnList, this.parentColumnList)) {
            return;
        }

        if (parentTable != null) {
            HashSet names = catalogColumns(parentTable);
            for (String column : splitText(parentColumnList)) {
                requireColumn(names, parentTable, column);
            }
            for (String key : splitText(parentKeyList)) {
                requireColumn(names, parentTable, key);
            }
        }

        closeQuietly(parentStatement);

        this.parentTable = parentTable;
        this.parentKeyList = parentKeyList;
        this.parentColumnList = parentColumnList;

        if (parentTable == null) {
            parentKeys = null;
            parentType = null;
            parentRow = null;
            parentStatement = null;
            return;
        }

        parentKeys = splitText(parentKeyList);

        parentType = new SQLRowType();
        for (String column : splitText(parentColumnList)) {
            parentType.add(column);
        }
        parentRow = new SQLRow(parentType);

        StringBuilder b = new StringBuilder();

        // Lists parentColumnList in its given order, so result column i matches parent value i;
        // the first key is used unconditionally, so a parent needs at least one key column.
        b.append("SELECT EXCLUSIVE " + this.parentColumnList);
        b.append(" FROM " + this.parentTable);

        b.append(" WHERE " + parentKeys[0] + "=?");
        for (int i = 1; i < parentKeys.length; i++) {
            b.append(" AND " + parentKeys[i] + "=?");
        }

        parentStatement = prepare(b.toString());
    }

    /**
     * Copies the parent values by position into parentRow, binds the keys by name and re-reads the
     * parent. A missing parent throws; otherwise FRM_CAMBIOS_AJENOS becomes TRUE when any read
     * value differs from the one sent, for example a total sent as 100 and read as 120.
     */
    private void checkParent(XArray parentRow) throws SQLException {
        if (parentTable == null) return;
        int count  = parentType.getColumnCount();
        assert parentRow.size() == count;
        for (int i = 0; i < count; i++) this.parentRow.set(i + 1, parentRow.get(i));

        for (int i = 0; i < parentKeys.length; i++) {
            parentStatement.setObject(i + 1, this.parentRow.get(parentKeys[i]));
        }

        ResultSet rs = parentStatement.executeQuery();

        if (!rs.next()) throw new SQLException("No se ha encontrado la fila padre.");

        stateRow.set("FRM_CAMBIOS_AJENOS", Boolean.FALSE);

        for (int i = 0; i < count; i++) {
            if (!equalValues(rs.getObject(i + 1), parentRow.get(i))) {
                stateRow.set("FRM_CAMBIOS_AJENOS", Boolean.TRUE);
                break;
            }
        }
    }

    /**
     * Declared columns come first in columnList order, then the rest of the table in catalog
     * order, with types and defaults from the catalog. For columnList 'B,A' on a table with A, B
     * and C, the order is B, A, C and declaredColumns is 2.
     */
    private void loadColumns() throws SQLException {
        declaredColumns = 0;

        columnType = new SQLRowType();

        if (columnList != null) {
            StringTokenizer st = new StringTokenizer(columnList, ",");
            while (st.hasMoreTokens()) {
                columnType.add(st.nextToken().trim());
            }

            declaredColumns = columnType.getColumnCount();
        }

        ResultSet rs = queryColumns(tableName);

        while (rs.next()) {
            String name = rs.getString(1);
            int type = rs.getInt(2);
            // The default text from the catalog becomes a typed value through SQLRowType.valueOf.
            Object value = SQLRowType.valueOf(type, rs.getString(3));

            if (columnType.contains(name)) {
                columnType.setType(name, type, value);
            } else {
                columnType.add(name, type, value);
            }
        }

        // New row objects replace the old ones, so an SQLRow obtained earlier from getCurrentRow
        // or getOriginalRow no longer follows this form.
        currentRow = new SQLRow(columnType);
        originalRow = new SQLRow(columnType);
    }

    private ResultSet queryColumns(String table) throws SQLException {
        if (columnsStatement == null) {
            // Catalog query for tables owned by DBA in column sequence order; the trailing INDEX
            // clause belongs to the database's own SQL dialect.
            String sql =
                    "SELECT NAME,COLTYPE,DEFVALUE FROM SYS.COLUMNS" +
                    " ORDER BY CREATOR,TBNAME,COLSEQ" +
                    " INDEX CREATOR='DBA',TBNAME=?";

            // Prepared once and rebound per table; catalogColumns and loadColumns both use it.
            columnsStatement = prepare(sql);

            columnsStatement.setFetchSize(1000);
        }

        columnsStatement.setObject(1, table);

        return columnsStatement.executeQuery();
    }

    private HashSet catalogColumns(String table) throws SQLException {
        HashSet names = new HashSet();
        ResultSet rs = queryColumns(table);
        while (rs.next()) {
            names.add(rs.getString(1));
        }
        if (names.isEmpty()) {
            throw new SQLException("No se ha encontrado la tabla " + table + ".");
        }
        return names;
    }

    private static void requireColumn(HashSet names, String table, String column) throws SQLException {
        if (!names.contains(column)) {
            throw new SQLException("No se ha encontrado la columna " + table + "." + column + ".");
        }
    }

    /**
     * For columns A, B, C and D with links 'A,C', the non-link columns are B and D. The final
     * assertion holds only when each link column appears once in columnType.
     */
    private void loadLinkColumns(String linkColumnList) {
        this.linkColumnList = linkColumnList;

        if (linkColumnList == null) {
            nonLinkColumns = null;
            linkColumns = null;
            return;
        }

        int count = columnType.getColumnCount();

        linkColumns = splitText(this.linkColumnList);

        HashSet linkSet = new HashSet();
        linkSet.addAll(Arrays.asList(linkColumns));

        nonLinkColumns = new String[count - linkColumns.length];
        int offset = 0;

        for (int i = 1; i <= count; i++) {
            String c = columnType.getName(i);
            if (!linkSet.contains(c)) nonLinkColumns[offset++] = c;
        }

        assert offset == nonLinkColumns.length;
    }

    /**
     * stateType is built through the overridable addStateColumns, so a subclass can add columns
     * before the state row is created.
     */
    private void buildState() {
        stateType = new SQLRowType();

        addStateColumns(stateType);

        stateRow = newRowOf(stateType);
    }

    /**
     * Adds the keys, then link columns not yet present, then the last column of each index, and
     * finally the FRM_CAMBIOS_AJENOS flag; types come from columnType.
     */
    protected void addStateColumns(SQLRowType type) {
        for (String key : keyColumns) {
            type.add(key, columnType.getType(key));
        }

        if (linkColumnList != null) {
            for (String link : linkColumns) {
                if (!type.contains(link)) {
                    type.add(link, columnType.getType(link));
                }
            }
        }

        if (indexes != null) {
            for (String index : indexes) {
                checkColumnNames(index);
                // Keeps the text after the last comma, so 'EMPRESA,NUMERO' gives NUMERO; an index
                // without a comma stays whole because lastIndexOf returns -1.
                index =  index.substring(1 + index.lastIndexOf(','));
                if (!type.contains(index)) {
                    type.add(index, columnType.getType(index));
                }
            }
        }

        type.add("FRM_CAMBIOS_AJENOS", Types.BIT);
    }

    /**
     * Selects every column in columnType order, so result column i lines up with row position i
     * for loadRow and verifyRow. Keys are bound by name from the given row, so the row passed
     * decides whether old or new key values are looked up.
     */
    private ResultSet selectByKey(SQLRow row) throws SQLException {

        if (selectStatement == null) {
            sqlBuilder.setLength(0);

            sqlBuilder.append("SELECT EXCLUSIVE " + columnType.getName(1));
            for (int i = 2, count = columnType.getColumnCount(); i <= count; i++) {
                sqlBuilder.append("," + columnType.getName(i));
            }

            sqlBuilder.append(" FROM " + tableName);

            sqlBuilder.append(" WHERE " + keyColumns[0] + "=?");
            for (int i = 1; i < keyColumns.length; i++) {
                sqlBuilder.append(" AND " + keyColumns[i] + "=?");
            }

            selectStatement = prepare(sqlBuilder.toString());
            selectStatement.setFetchSize(1);
        }

        int index = 1;
        for (String key : keyColumns) {
            selectStatement.setObject(index++, row.get(key));
        }

        return selectStatement.executeQuery();
    }

    /**
     * Fills positions 1 to declaredColumns from 0-based XArray indexes; other columns keep their
     * defaults until a read replaces them.
     */
    private void setRowValues(SQLRow row, XArray values) {
        row.setDefaults();

        if (values != null) {
            assert declaredColumns == values.size();
            for (int i = 0; i < declaredColumns; i++) row.set(i + 1, values.get(i));
        }
    }

    /**
     * Key values are given in keyColumns order and written into the current row, then loadRow
     * reads the stored row into both rows; when nothing is found it returns false and only the
     * keys have changed.
     */
    public boolean findByKey(Object... key) throws SQLException {
        assert keyColumns.length == key.length;
        for (int i = 0; i < key.length; i++) currentRow.set(keyColumns[i], key[i]);
        return loadRow();
    }

    public boolean loadRow() throws SQLException {
        ResultSet rs = selectByKey(currentRow);

        if (!rs.next()) return false;

        int count = columnType.getColumnCount();
        for (int i = 1; i <= count; i++) {
            Object value = rs.getObject(i);
            currentRow.set(i, value);
            originalRow.set(i, value);
        }

        return true;
    }

    public void fetchByKey(Object... key) throws SQLException {
        assert keyColumns.length == key.length;
        for (int i = 0; i < key.length; i++) currentRow.set(keyColumns[i], key[i]);
        requireRow();
    }

    public void requireRow() throws SQLException {
        if (!loadRow()) throw new SQLException("No se ha encontrado la fila.");
    }

    /**
     * Fills only a null column, so a value already sent or read is kept.
     */
    public void setDefaultValue(String column, Object value) {
        if (currentRow.isNull(column)) currentRow.set(column, value);
    }

    /**
     * Writes this row, then each child. The children follow because each receives this row's last
     * key value, which may exist only after insertRow or insertSequenced has produced it.
     */
    public void insert() throws SQLException {
        checkChildKeys();

        if (linkColumnList == null) {
            insertRow();
        } else {
            insertSequenced();
        }

        // Se vuelve a leer la fila si hay índices además de la columna generada.
        if (indexes != null && indexes.length > 0 &&
                (indexes.length > 1 || !generatedColumn.equals(indexes[0]))) {

            // The re-read uses the key now in currentRow, including a just-generated one.
            ResultSet rs = selectByKey(currentRow);
            rs.next();
            currentRow.set(rs);
        }

        // After the write both rows agree, so a later hasChanges on this form finds no difference
        // here.
        originalRow.set(currentRow);

        if (childrenByKey != null) {
            TableForm child;
            Iterator it = childrenByKey.values().iterator();

            while (it.hasNext()) {
                child = (TableForm) it.next();
                // Only the last key column passes from parent to child; parent keys (EMPRESA,
                // NUMERO) with NUMERO 57 set the child's last key to 57.
                child.currentRow.set(child.keyColumns[child.keyColumns.length - 1], currentRow.get(keyColumns[keyColumns.length - 1]));
                child.insert();
            }
        }
    }

    /**
     * Checked only with assertions enabled: each child's keys must equal the trailing keys of this
     * form. With parent keys (EMPRESA, NUMERO) and child keys (NUMERO), the offset is 1 and the
     * child's NUMERO must equal the parent's.
     */
    private void checkChildKeys() {
        if (childrenByKey != null) {

            TableForm child;
            Iterator it = childrenByKey.values().iterator();
            while (it.hasNext()) {
                child = (TableForm) it.next();

                int offset = keyColumns.length - child.keyColumns.length;
                assert offset >= 0;

                for (int i = 0; i < child.keyColumns.length; i++) {
                    assert equalValues(child.currentRow.get(child.keyColumns[i]), currentRow.get(keyColumns[i + offset]));
                }
            }
        }
    }

    /**
     * Binds every column of columnType in order, so columns not sent are inserted with whatever
     * the current row holds after setDefaults.
     */
    private void insertRow() throws SQLException {

        int columnCount = columnType.getColumnCount();

        if (insertStatement == null) {
            sqlBuilder.setLength(0);
            sqlBuilder.append("INSERT INTO " + tableName + "(");
            sqlBuilder.append(columnType.getName(1));

            for (int i = 2; i <= columnCount; i++) {
                sqlBuilder.append("," + columnType.getName(i));
            }

            sqlBuilder.append(") VALUES (?");
            for (int i = 2; i <= columnCount; i++) {
                sqlBuilder.append(",?");
            }

            sqlBuilder.append(")");

            // INDEX clauses belong to the database's insert syntax; with auto-increment the
            // generated column has its own clause, so the loop skips it to avoid listing it twice.
            if (autoIncrement) {
                sqlBuilder.append(" INDEX (" + generatedColumn + ")");
            }

            if (indexes != null) {
                for (String index : indexes) {
                    if (!autoIncrement || !generatedColumn.equals(index)) {
                        sqlBuilder.append(" INDEX (" + index + ")");
                    }
                }
            }

            insertStatement = prepare(sqlBuilder.toString());
        }

        for (int i = 1; i <= columnCount; i++) {
            insertStatement.setObject(i, currentRow.get(i));
        }

        int updated = insertStatement.executeUpdate();

        if (autoIncrement && currentRow.isNull(keyColumns[keyColumns.length - 1])) {
            // With auto-increment and no key given, the value returned by executeUpdate is stored
            // as the new generated key, not read as a count of rows; a given key is kept.
            currentRow.set(keyColumns[keyColumns.length - 1], Integer.valueOf(updated));
        }
    }

    /**
     * Passes link values first and then the other columns, in linkColumns and nonLinkColumns
     * order; the number OrderedInsert returns replaces whatever the caller put in the last link
     * column.
     */
    private void insertSequenced() throws SQLException {
        if (insertHelper == null) {
            insertHelper = new OrderedInsert();
            insertHelper.attach(this);
        }

        keyArgs.clear();

        for (String link : linkColumns) {
            keyArgs.add(currentRow.get(link));
        }

        for (String column : nonLinkColumns) {
            keyArgs.add(currentRow.get(column));
        }

        int sequence = insertHelper.insertAt(tableName, linkColumns, nonLinkColumns, keyArgs,
                generatedColumn.equals(linkColumnList), indexes);

        currentRow.set(linkColumns[linkColumns.length - 1], Integer.valueOf(sequence));
    }

    /**
     * A change in the last link column goes through updateSequenced, any other update through
     * updateRow; children are updated afterward whether or not they changed.
     */
    public void update() throws SQLException {
        if (linkColumnList == null || sameOrderKey()) {
            updateRow();
        } else {
            updateSequenced();
        }

        if (childrenByKey != null) {
            TableForm child;
            Iterator it = childrenByKey.values().iterator();

            while (it.hasNext()) {
                child = (TableForm) it.next();
                child.update();
            }
        }
    }

    /**
     * SET lists every column and WHERE uses the original key values; zero rows updated means the
     * original row is gone and throws.
     */
    private void updateRow() throws SQLException {

        int columnCount = columnType.getColumnCount();

        if (updateStatement == null) {
            sqlBuilder.setLength(0);

            sqlBuilder.append("UPDATE " + tableName + " SET " + columnType.getName(1) + "=?");
            for (int i = 2; i <= columnCount; i++) {
                sqlBuilder.append("," + columnType.getName(i) + "=?");
            }

            sqlBuilder.append(" WHERE " + keyColumns[0] + "=?");
            for (int i = 1; i < keyColumns.length; i++) {
                sqlBuilder.append(" AND " + keyColumns[i] + "=?");
            }

            updateStatement = prepare(sqlBuilder.toString());
        }

        int index = 1;

        for (int i = 1; i <= columnCount; i++) {
            updateStatement.setObject(index++, currentRow.get(i));
        }

        for (String key : keyColumns) {
            updateStatement.setObject(index++, originalRow.get(key));
        }

        if (updateStatement.executeUpdate() == 0) {
            throw new SQLException("No se ha podido actualizar la fila.");
        }
    }

    /**
     * All link columns but the last must keep their values or it throws; the result says whether
     * the last one is unchanged. With links (GRUPO, ORDEN), moving a row from ORDEN 3 to 5 returns
     * false, while changing GRUPO throws.
     */
    private boolean sameOrderKey() throws SQLException {
        final int count = linkColumns.length - 1;
        final SQLRow currentRow = this.currentRow;
        final SQLRow originalRow = this.originalRow;

        for (int i = 0; i < count; i++) {
            String column = linkColumns[i];
            if (!equalValues(currentRow.get(column), originalRow.get(column))) {
                throw new SQLException("Las primeras columnas de ordenación son distintas.");
            }
        }

        String column = linkColumns[count];
        return equalValues(currentRow.get(column), originalRow.get(column));
    }

    /**
     * keyArgs holds the original link values followed by the new value of the last link column,
     * one entry more than linkColumns; otherArgs holds the new non-link values. The number MoveRow
     * returns replaces the last link column.
     */
    private void updateSequenced() throws SQLException {
        if (updateHelper == null) {
            updateHelper = new MoveRow();
            updateHelper.attach(this);
        }

        keyArgs.clear();

        for (String link : linkColumns) {
            keyArgs.add(originalRow.get(link));
        }
        keyArgs.add(currentRow.get(linkColumns[linkColumns.length - 1]));

        otherArgs.clear();

        for (String column : nonLinkColumns) {
            otherArgs.add(currentRow.get(column));
        }

        int sequence = updateHelper.updateAt(tableName, linkColumns, keyArgs, nonLinkColumns, otherArgs,
                generatedColumn.equals(linkColumnList));

        currentRow.set(linkColumns[linkColumns.length - 1], Integer.valueOf(sequence));
    }

    public void delete() throws SQLException {
        // The detail rows go with the row, as insert and update take them along.
        if (childrenByKey != null) {
            TableForm child;
            Iterator it = childrenByKey.values().iterator();

            while (it.hasNext()) {
                child = (TableForm) it.next();
                child.delete();
            }
        }

        if (linkColumnList == null) {
            deleteRow();
        } else {
            deleteSequenced();
        }
    }

    /**
     * Deletes by the original key values; zero rows deleted throws, so a row already removed
     * elsewhere is reported.
     */
    private void deleteRow() throws SQLException {

        if (deleteStatement == null) {
            sqlBuilder.setLength(0);

            sqlBuilder.append("DELETE FROM " + tableName);

            sqlBuilder.append(" WHERE " + keyColumns[0] + "=?");
            for (int i = 1; i < keyColumns.length; i++) {
                sqlBuilder.append(" AND " + keyColumns[i] + "=?");
            }

            deleteStatement = prepare(sqlBuilder.toString());
        }

        int index = 1;
        for (String key : keyColumns) {
            deleteStatement.setObject(index++, originalRow.get(key));
        }

        if (deleteStatement.executeUpdate() == 0) {
            throw new SQLException("No se ha podido borrar la fila.");
        }
    }

    /**
     * Only the original link values identify the row for DeleteShiftStatement; other columns are
     * not passed.
     */
    private void deleteSequenced() throws SQLException {
        if (deleteHelper == null) {
            deleteHelper = new DeleteShiftStatement();
            deleteHelper.attach(this);
        }

        keyArgs.clear();

        for (String link : linkColumns) {
            keyArgs.add(originalRow.get(link));
        }

        deleteHelper.deleteAndShift(tableName, linkColumns, keyArgs, generatedColumn.equals(linkColumnList));
    }

    /**
     * Checks this row before its children and stops at the first conflict, so no write happens
     * when any row in the tree was changed by someone else.
     */
    private void verifyCurrent() throws SQLException {
        verifyRow();

        if (childrenByKey != null) {
            TableForm child;
            Iterator it = childrenByKey.values().iterator();
            while (it.hasNext()) {
                child = (TableForm) it.next();
                child.verifyCurrent();
            }
        }
    }

    /**
     * Re-reads the stored row by the original keys and compares each declared column three ways:
     * original, current and stored.
     */
    private void verifyRow() throws SQLException {

        ResultSet rs = selectByKey(originalRow);

        if (!rs.next()) throw new SQLException("No se ha encontrado la fila anterior.");

        for (int i = 1; i <= declaredColumns; i++) {

            Object currentValue = currentRow.get(i);
            Object originalValue = originalRow.get(i);
            Object newValue = rs.getObject(i);

            // A blank string read where the original was null counts as null, so spaces stored for
            // a null sent value are not seen as a change.
            if (originalValue == null && newValue instanceof String && ((String) newValue).trim().isEmpty()) {
                newValue = null;
            }

            boolean otherChanges = !equalValues(originalValue, newValue);

            if (otherChanges) stateRow.set("FRM_CAMBIOS_AJENOS", Boolean.TRUE);

            // A stored value that differs from the original is a conflict when this caller also
            // changed that column, or for any column when forceOverwrite is set; original 5,
            // stored 7 and current 6 throws with all three values in the message.
            if (otherChanges && (forceOverwrite || !equalValues(currentValue, originalValue))) {

                StringBuilder b = new StringBuilder();

                b.append("La fila ha sido modificada por otro usuario.");
                b.append("\nPulse 'deshacer' y revise los datos.\n");

                b.append("\n      Columna: " + tableName + "." + columnType.getName(i));
                b.append("\n        Valor: " + currentValue);
                b.append("\nVal. anterior: " + originalValue);
                b.append("\n  Valor leído: " + newValue);
                        
                if (currentValue != null) {
                    b.append("\n         Tipo: " + currentValue.getClass().getName());
                } else if (originalValue != null) {
                    b.append("\nTipo anterior: " + originalValue.getClass().getName());
                }

                throw new SQLException(b.toString());
            }

            // Columns the caller left unchanged take the stored value in both rows: original 5,
            // stored 7 and current 5 gives 7 in both.
            if (equalValues(currentValue, originalValue)) {
                currentRow.set(i, newValue);
                originalRow.set(i, newValue);
            }
        }

        // Columns past the declared list are never compared; both rows simply take the stored
        // values.
        for (int i = declaredColumns + 1, count = columnType.getColumnCount(); i <= count; i++) {
            Object newValue = rs.getObject(i);
            currentRow.set(i, newValue);
            originalRow.set(i, newValue);
        }
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    /**
     * Copies the current row into the state row through SQLRow.set and raises dirty, so the next
     * fetchRow returns it.
     */
    protected void markModified() {
        stateRow.set(currentRow);
        dirty = true;
    }

    /**
     * The state row takes the original row; auto-increment tables first get a fresh key from
     * assignSequence in place of the deleted one. For linked tables the link columns are nulled
     * and the keys restored afterward, so a column that is both key and link keeps its value.
     */
    private void setDeletedState() throws SQLException {
        if (autoIncrement) {
            originalRow.setNull(keyColumns[keyColumns.length - 1]);
            assignSequence(originalRow);
        }
        stateRow.set(originalRow);

        if (linkColumnList != null) {
            for (String link : linkColumns) {
                stateRow.setNull(link);
            }

            for (String key : keyColumns) {
                stateRow.set(key, originalRow.get(key));
            }
        }

        dirty = true;
    }

    /**
     * Passes all key values of the row, in keyColumns order, to NumberSequence and stores the
     * returned value in the last key column.
     */
    protected void assignSequence(SQLRow row) throws SQLException {
        keyArgs.clear();

        for (String key : keyColumns) {
            keyArgs.add(row.get(key));
        }

        if (sequenceHelper == null) {
            sequenceHelper = new NumberSequence();
            sequenceHelper.attach(this);
        }

        Integer sequence = sequenceHelper.nextValueInScope(false, tableName,
                                                           generatedColumn,
                                                           keyArgs);

        row.set(keyColumns[keyColumns.length - 1], sequence);
    }

    public final String getTableName() {
        return tableName;
    }

    public final String getGeneratedColumn() {
        return generatedColumn;
    }

    public final SQLRow getCurrentRow() {
        return currentRow;
    }

    /** La fila actual (como getCurrentRow). */
    public final SQLRow getRow() {
        return currentRow;
    }

    /** Vuelve a los valores por defecto para una fila nueva (como clearState). */
    public final void reset() throws SQLException {
        clearState();
    }

    public final SQLRow getOriginalRow() {
        return originalRow;
    }

    public final SQLRow getChildRow(String tableName) {
        // Child rows exist only while an array change is being applied, because processArray
        // clears the index once it finishes.
        TableForm child = (TableForm) childrenByKey.get(tableName);
        return child.currentRow;
    }

    /**
     * Like getChildRow it needs a change in progress; an unknown table name leaves child null and
     * the field access throws.
     */
    public final SQLRow getChildOriginalRow(String tableName) {
        TableForm child = (TableForm) childrenByKey.get(tableName);
        return child.originalRow;
    }

    public final SQLRow getStateRow() {
        return stateRow;
    }

    public final void setUserData(Object userData) {
        this.userData = userData;
    }

    public final Object getUserData() {
        return userData;
    }

    /**
     * Reads userData as an XMap; a user value of another type makes the cast throw, and no user
     * value yields null.
     */
    public final Object getUserValue(String key) {
        XMap map = (XMap) userData;
        return map == null ? null : map.get(key);
    }

    /**
     * Both checks are assertions, so they run only when assertions are enabled.
     */
    private static void checkColumnNames(String... columns) {
        for (String column : columns) {
            if (column != null) {
                assert column.indexOf(' ') == -1 : column;
                assert column.equals(column.toUpperCase()) : column;
            }
        }
    }

    @Override
    public SQLRow fetchRow() {
        // Returns the state row once after each write and then null until the next one; after one
        // insert, the first call returns stateRow and the second null.
        boolean wasDirty = dirty;
        dirty = false;
        return wasDirty ? stateRow : null;
    }

    /**
     * Runs close, which subclasses may override, and uses closeCalled to require that the override
     * reached this class's close.
     */
    private void closeChecked() throws SQLException {
        closeCalled = false;
        close();

        if (!closeCalled) {
            throw new IllegalStateException("Una subclase de FRM_TABLE ha redefinido la función 'close' sin llamar a la de la superclase.");
        }
    }

    @Override
    public void close() throws SQLException {

        // Closes all cached statements and helpers, then each child form through closeChecked, so
        // the whole tree of forms is closed.
        closeQuietly(columnsStatement);
        columnsStatement = null;

        closeQuietly(parentStatement);
        parentStatement = null;

        closeQuietly(insertStatement);
        insertStatement = null;

        closeQuietly(selectStatement);
        selectStatement = null;

        closeQuietly(updateStatement);
        updateStatement = null;

        closeQuietly(deleteStatement);
        deleteStatement = null;

        closeQuietly(sequenceHelper);
        closeQuietly(insertHelper);
        closeQuietly(updateHelper);
        closeQuietly(deleteHelper);

        if (children != null) {
            TableForm child;
            Iterator it = children.iterator();

            while (it.hasNext()) {
                child = (TableForm) it.next();
                child.closeChecked();
            }
        }

        // Set last, so an override that calls this close still passes closeChecked.
        closeCalled = true;
    }
}
