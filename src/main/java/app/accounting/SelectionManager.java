/*
 * Saves and restores named sets of form values, called selections, of one type through the
 * SAVEDATA stored procedure. Forms register single fields with registerField, describe lookup
 * tables with defineTable and add grids with registerTable; values, parameters and names keep the
 * holders and the column names they go by. showMenu drives the user actions: restore loads a
 * stored map back into the holders and grids, add and save open SelectionNameDialog, which calls
 * insertSelection or updateSelection, and delete removes the current selection. selectedCode and
 * nameField track the selection currently loaded.
 */
package app.accounting;

import java.awt.EventQueue;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.SocketException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import lib.util.ValueHolder;
import lib.util.SimpleValueHolder;
import lib.util.XArray;
import lib.util.XMap;

public class SelectionManager {

    /**
     * Held weakly so this manager does not keep the owner window reachable; getOwner returns null
     * once it has been collected.
     */
    private final WeakReference owner;

    /**
     * Passed as the second argument to every SAVEDATA call and used as the TYPE filter in
     * chooseSelection, so selections of different kinds stay apart.
     */
    final private String type;
    /**
     * Incremented once per defineTable call, so generated names such as C1.X and C2.X differ
     * between tables.
     */
    private int counter;
    /**
     * Code of the loaded selection, or null when none is loaded; showMenu enables save and delete
     * only while it is set.
     */
    Integer selectedCode;
    /**
     * values holds what gets saved: registered fields plus table keys that had no field.
     * parameters also holds the non-key table columns and is what loadSelection fills.
     */
    private DataRow     values = new DataRow(),
						parameters = new DataRow();
    /**
     * Maps each holder object, by identity, to the name it was registered under, so defineTable
     * can reuse a field's name when a table key shares that holder.
     */
    private IdentityHashMap
                        names = new IdentityHashMap();
    /**
     * Shows the current selection's name and is disabled in the constructor, so it is display
     * only.
     */
    ValidatedTextField  nameField = new ValidatedTextField(45);
    /**
     * Grids by code; buildSelectionData saves their rows as arrays and loadTableRows restores
     * them.
     */
    private HashMap     tables = new HashMap();
    /**
     * One map per defineTable call, with NAME, KEY and COLUMNS, sent along with every SELECT.
     */
    private XArray      tableDefs = new XArray();
    private XMap        tableKeys = new XMap();
    /**
     * The dialogs are created on first use and reused afterwards.
     */
    private OptionDialog menu;
    private QueryDialog dataTable;
    private SelectionNameDialog nameDialog;

    SelectionManager(final ApplicationWindow p_owner, String p_type) {
        this.owner = new WeakReference(p_owner);
        this.type = p_type;
        this.nameField.setEnabled(false);
    } // constructor

    final ApplicationWindow getOwner() {
        return (ApplicationWindow) owner.get();
    } // getOwner


    private Connection getConnection() {
        return getOwner().getConnection();
    } // getConnection

    void registerField(RecordHandler p_owner, String p_name, ValueHolder p_value) {
        p_owner.getRecord().setColumn(p_name, p_value);
        values.setColumn(p_name, p_value);
        parameters.setColumn(p_name, p_value);
        names.put(p_value, p_name);
    } // registerField

    /**
     * Key tokens must match the definition's columns in order, starting at column 1, and this is
     * asserted. A key holder that is already registered keeps its name. An unknown holder gets a
     * generated name C<counter>.<column> and goes into both values and parameters, so it is saved.
     * For example, with counter 2, keys "CTA" and a definition (CTA, DESC) whose CTA holder was
     * registered as CUENTA, nm becomes {CTA=CUENTA, DESC=C2.DESC}.
     */
    void defineTable(String p_keys, DataRow p_def, final String p_name) {
        counter++;

        StringTokenizer st = new StringTokenizer(p_keys, ",");
        XArray ky = new XArray();
        XMap   nm = new XMap();
        int    idx = 1;
        while(st.hasMoreTokens()) {
            String key = st.nextToken().trim();
            assert key.equals(p_def.getColumnName(idx));
            ky.add(key);
            ValueHolder value = p_def.getCell(idx);
            String      name = (String) names.get(value);
            if (name == null) {
                assert value instanceof SimpleValueHolder;
                name = "C" + counter + "." + p_def.getColumnName(idx);
                values.setColumn(name, value);
                parameters.setColumn(name, value);
                names.put(value, name);
            }
            nm.put(key, name);
            idx++;
        }

        int maxlen = p_def.columnCount();
        // idx carries on from the column after the last key. These columns go into parameters
        // only, so they are restored but never saved.
        for(; idx <= maxlen; idx++) {
            final String cname = p_def.getColumnName(idx);
            final String vname = "C" + counter + "." + p_def.getColumnName(idx);
            ValueHolder value = p_def.getCell(idx);
            parameters.setColumn(vname, value);
            names.put(value, vname);
            nm.put(cname, vname);
        } // for

        XMap map = new XMap();
        map.put("NAME", p_name);
        map.put("KEY", ky);
        map.put("COLUMNS", nm);
        tableDefs.add(map);
    } // defineTable

    void registerTable(String p_code, RecordGrid p_grid) {
        tables.put(p_code, p_grid);
        // A second registration under the same code throws AssertionError, since put returns the
        // earlier description; by then tables already holds the new grid.
        if (tableKeys.put(p_code, p_grid.describe()) != null)
            throw new AssertionError();
    } // registerTable

    final GridFormPanel createCurrentPanel() {
        GridFormPanel fixContentBorder = new GridFormPanel();
        fixContentBorder.setBorder(new LabeledBorder());
        fixContentBorder.addFieldRow("Selecci\u00f3n actual:", nameField);
        return fixContentBorder;
    } // createCurrentPanel

    void showMenu(final RecordHandler p_owner) throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
        // The same constants serve as the option labels and as the values compared with the menu's
        // result, so their text, padding included, must stay identical in both uses.
        final String restore = "Recuperar una selecci\u00f3n               ",
                add     = "A\u00f1adir una nueva selecci\u00f3n            ",
                save    = "Guardar la selecci\u00f3n actual           ",
                delete  = "Borrar la selecci\u00f3n actual            ";

        if (menu == null) {
            menu = new OptionDialog(getOwner(), "Men\u00fa de selecciones");
            menu.addLabelOption(restore);
            menu.addLabelOption(add);
            menu.addLabelOption(save);
            menu.addLabelOption(delete);
        }
        // Save and delete only make sense once a selection has been loaded.
        boolean select = selectedCode != null;
        menu.setOptionEnabled(save, select);
        menu.setOptionEnabled(delete, select);

        Object selection = menu.select();
        if (restore.equals(selection)) {
            restoreSelection(p_owner);
        } else if (add.equals(selection)) {
            showAddDialog();
        } else if (save.equals(selection)) {
            showSaveDialog();
        } else if (delete.equals(selection)) {
            confirmDelete();
        } else {
            // null is the only other result the menu is expected to return.
            assert selection == null;
        }
    } // showMenu

    private void restoreSelection(final RecordHandler p_owner) throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
        Integer selection = this.chooseSelection();
        if (selection != null) {
            // loadSelection only sets the names found in the stored data, so the record is reset
            // first and every other field keeps its reset value; lookups are refreshed after the
            // load.
            p_owner.resetRecord();
            getOwner().logTo(() -> loadSelection(selection));
            p_owner.refreshLookups();
        } // if
    } // restoreSelection

    private void showAddDialog() {
        if (nameDialog == null) {
            nameDialog = new SelectionNameDialog(this);
        }
        nameDialog.open(true);
    } // showAddDialog

    private void showSaveDialog() {
        if (nameDialog == null) {
            nameDialog = new SelectionNameDialog(this);
        }
        nameDialog.open(false);
    } // showSaveDialog

    private void confirmDelete() throws SQLException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException {
        if (Dialogs.confirm(getOwner(), "Borrar selecci\u00f3n",
                                         "\u00bfDesea borrar la selecci\u00f3n actual?",
        "S\u00ed", "No", Dialogs.QUESTION)) {
            getOwner().logTo(() -> {
                // The code and name are cleared only after deleteSelection returns; if it throws,
                // the current selection stays as it was.
                deleteSelection(selectedCode);
                selectedCode = null;
                nameField.setObject((Object) null);
            });
        } // if
    } // confirmDelete

    private Integer chooseSelection() {
        if (dataTable == null) {
            dataTable = new QueryDialog(getOwner(), "Selecciones", "SAVEDATA", "TYPE,CODE", 1);
            dataTable.addLookupColumn("NAME","Nombre",45,"TYPE,NAME,CODE");
        } // if

        DataRow param = new DataRow("TYPE", "NAME", "CODE");
        param.setValueByName("TYPE", type);
        param.setValueByName("NAME", nameField.getObject());
        param.setValueByName("CODE", selectedCode);

        dataTable.show("NAME", param, true);

        // Returns null when the lookup is not accepted; otherwise it returns the CODE of the
        // chosen row.
        if (!dataTable.isAccepted()) {
            return null;
        }
        return dataTable.getValues().getInteger("CODE");
    } // chooseSelection

    /**
     * Calls SAVEDATA with SELECT, the type, the code and both table descriptions, then reads the
     * first row and walks its DATA map. A name known in parameters sets that holder, a grid code
     * with an array value reloads that grid, and any other entry is ignored. selectedCode and
     * nameField are updated only after all entries have been applied. Any failure, checked or not,
     * is rethrown unchanged through sneakyThrow.
     */
    private void loadSelection(Integer p_code) {
        try (PreparedStatement stmt = getConnection().prepareStatement("CALL SAVEDATA (?,?,?,?,?)")) {
			int idx = 1;
			stmt.setObject(idx++, "SELECT");
			stmt.setObject(idx++, type);
			stmt.setObject(idx++, p_code);
			stmt.setObject(idx++, tableDefs);
			stmt.setObject(idx++, tableKeys);
			ResultSet resdata = stmt.executeQuery();
			resdata.getMetaData();
			resdata.next();

			for(Iterator i = ((XMap) resdata.getObject("DATA")).entrySet().iterator(); i.hasNext();) {
				Map.Entry e = (Map.Entry) i.next();
				String name = (String) e.getKey();
				Object value = e.getValue();

				// Column indexes start at 1, so a positive index means the name exists in
				// parameters.
				if (parameters.columnIndex(name) > 0) {
					parameters.setValueByName(name, value);
				} else if (tables.containsKey(name) && (value instanceof XArray)) {
					loadTableRows(name, (XArray) value);
				}
			}
			this.selectedCode = p_code;
			nameField.setObject((Object) resdata.getString("NAME"));
        }
        catch (Throwable e) {
            throw sneakyThrow(e);
        } // try detect exception
    } // loadSelection

    /**
     * Each stored row is an array whose size must equal the grid's column count. A row that does
     * not match is reported on standard output and dropped; for example, a stored row of 2 values
     * for a 3-column grid is skipped. The rows that match are copied value by value starting at
     * column 1.
     */
    private void loadTableRows(String p_name, XArray p_rows) {
        final ArrayList records = new ArrayList();

        final RecordGrid grid = (RecordGrid) tables.get(p_name);

        for(Iterator i = p_rows.iterator(); i.hasNext();) {
            XArray struct = (XArray) i.next();
            DataRow record = grid.newRecord();

            if (struct.size() != record.columnCount()) {
                System.out.println("Datos incomatibles en la tabla " + p_name + ".");
            } else {
                int column = 1;
                for(Iterator it = struct.iterator(); it.hasNext();) {
                    record.setValue(column++, it.next());
                } // for
                records.add((Object) record);
            } // if
        } // for

        // The finished list replaces the grid's rows in a task queued on the AWT event thread.
        EventQueue.invokeLater(() -> grid.setRecords(records));
    } // loadTableRows

    /**
     * Sends INSERT with the type, the name and the current data map; SelectionNameDialog stores
     * the returned Integer as selectedCode.
     */
    Integer insertSelection(String p_name) {
        try (PreparedStatement val_stmt = getConnection().prepareStatement("CALL SAVEDATA (?,?,?,?)")) {
            int idx = 1;
            val_stmt.setObject(idx++, "INSERT");
            val_stmt.setObject(idx++, type);
            val_stmt.setObject(idx++, p_name);
            val_stmt.setObject(idx++, this.buildSelectionData());
            return Integer.valueOf(val_stmt.executeUpdate());
        } // try
        catch (Throwable e) {
            throw sneakyThrow(e);
        } // try detect exception
    } // insertSelection

    void updateSelection(Integer p_code, String p_name) {
        // Unlike INSERT, the code comes before the name, which makes this the five-argument form
        // of the call.
        try (PreparedStatement val_stmt = getConnection().prepareStatement("CALL SAVEDATA (?,?,?,?,?)")) {
            int idx = 1;
            val_stmt.setObject(idx++, "UPDATE");
            val_stmt.setObject(idx++, type);
            val_stmt.setObject(idx++, p_code);
            val_stmt.setObject(idx++, p_name);
            val_stmt.setObject(idx++, this.buildSelectionData());
            val_stmt.executeUpdate();
        } // try
        catch (Throwable e) {
            throw sneakyThrow(e);
        } // try detect exception
    } // updateSelection

    private void deleteSelection(Integer p_code) {
        try (PreparedStatement val_stmt = getConnection().prepareStatement("CALL SAVEDATA (?,?,?)")) {
            int idx = 1;
            val_stmt.setObject(idx++, "DELETE");
            val_stmt.setObject(idx++, type);
            val_stmt.setObject(idx++, p_code);
            val_stmt.executeUpdate();
        } // try
        catch (Throwable e) {
            throw sneakyThrow(e);
        } // try detect exception
    } // deleteSelection

    /**
     * Puts every column of values in by name, then adds each grid with at least one row as an
     * array of row arrays; empty grids are left out. In each row, columns whose name contains a
     * dot are skipped: columns CTA, C1.DESC and IMPORTE give [cta value, importe value].
     */
    private XMap buildSelectionData() {
        XMap selection = new XMap();

        int index = 1;

        int maxlen = values.columnCount();
        for(; index <= maxlen; index++) {
            selection.put(values.getColumnName(index), values.getValue(index));
        } // for

        for(Iterator i = tables.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            RecordGrid grid = (RecordGrid) entry.getValue();

            int size = grid.recordCount();
            if (size == 0) {
                continue;
            }

            XArray table = new XArray();

            int columns = grid.columnCount();
            for(int row = 0; row < size; row++) {
                DataRow record = grid.getRecord(row);
                XArray line = new XArray();
                table.add(line);

                for(int column = 1; column <= columns; column++) {
                    if (record.getColumnName(column).indexOf('.') != -1)
                        continue;

                    line.add(record.getValue(column));
                } // for
            } // for

            selection.put(entry.getKey(), table);
        } // for

        return selection;
    } // buildSelectionData

    // Rethrows any exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable p_thrown) throws T {
        // The cast to T is erased, so the original exception propagates unchanged; the
        // RuntimeException return type only lets callers write throw.
        throw (T) p_thrown;
    } // sneakyThrow

} // end class
