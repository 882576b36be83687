/*
 * Manages a form over a table whose FILE column holds codes of files kept by a FileStore. insert
 * stores the uploaded file first and writes its code into the row. update replaces the stored
 * content under the same code. delete removes the row and then its file. processArray lets scripts
 * load an existing file's name, size and either its stream or its absolute path into the state
 * row. deleteByIndex and deleteFiles remove DOC rows and then their stored files as two separate
 * steps.
 */
package app.accounting;

import client.jdbc.SQLRow;
import client.jdbc.SQLRowType;

import java.io.File;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import lib.util.XArray;

public class FileTableRow extends TableForm {

    /**
     * Created on first use by whichever method needs it, attached to this form, and closed in
     * close().
     */
    private FileStore fileStore;
    private PreparedStatement nameStatement;
    private PreparedStatement listStatement;
    private PreparedStatement fileDeleteStatement;
    /**
     * Table and index that the cached listStatement and fileDeleteStatement were built for. A
     * change in either one makes deleteByIndex rebuild both statements.
     */
    private String lastTable;
    private String lastOrder;

    @Override
    public void processArray(XArray cmd) throws SQLException {
        // Element 0 is the operation, and any other value is treated as a table name. Element 1 is
        // then an Integer code and an optional element 2 is a Boolean addPath that defaults to
        // false. For example, {"ACC", 42, true} leads to insertRow("ACC", 42, true), and any extra
        // element trips the assert when assertions are on.
        String op = (String)cmd.get(0);
        if ("INSERT".equals(op) || "UPDATE".equals(op) || "DELETE".equals(op)) {
            super.processArray(cmd);
            return;
        }
        int idx = 1;
        String table = op;
        int code = (Integer)cmd.get(idx++);
        final boolean addPath = (idx < cmd.size()) ? (Boolean)cmd.get(idx++) : false;
        assert(idx == cmd.size());
        insertRow(table, code, addPath);
    }

    //**************************************************************************
    //****************** Servicios de edición del formulario *******************
    //**************************************************************************

    @Override
    protected void addStateColumns(SQLRowType rt) {
        super.addStateColumns(rt);
        // Extra state columns that carry the file data between the user and this form. FILEPATH is
        // filled only by insertRow when addPath is set.
        rt.add("FILENAME",   Types.CHAR);
        rt.add("FILESIZE",   Types.INTEGER);
        rt.add("FILEBLOB",   Types.BLOB);
        rt.add("FILEPATH",   Types.CHAR);
    }

    private int storeFile(String name, int size, InputStream input)
                                                            throws SQLException {
        if (fileStore == null) {
            fileStore = new FileStore();
            fileStore.attach(this);
        }
        return fileStore.saveFile(name, size, input);
    }

    @Override
    public void insert() throws SQLException {
        final String      name = (String)getUserValue("FILENAME");
        final int         size = (Integer)getUserValue("FILESIZE");
        final InputStream blob = (InputStream)getUserValue("FILEBLOB");
        // The file is stored before the row is written so that its code can go into FILE. If
        // storeFile throws, super.insert is never reached.
        int code = storeFile(name, size, blob);
        getCurrentRow().set("FILE", code);
        super.insert();
    }

    //**************************************************************************
    //****************** Servicios de actualización de la BD *******************
    //**************************************************************************

    @Override
    public void update() throws SQLException {
        if (fileStore == null) {
            fileStore = new FileStore();
            fileStore.attach(this);
        }
        final String name = (String)getUserValue("FILENAME");
        // A null FILENAME means no new file was supplied, so only the row itself is updated.
        // Otherwise the content is replaced under the row's existing code, so FILE keeps its
        // value.
        if (name != null) {
            final int         size = (Integer)getUserValue("FILESIZE");
            final InputStream blob = (InputStream)getUserValue("FILEBLOB");
            final int         code = getCurrentRow().getInteger("FILE");
            fileStore.replaceFile(code, name, size, blob);
        }
        super.update();
    }

    //**************************************************************************
    //********************* Servicios de borrado de la BD **********************
    //**************************************************************************

    @Override
    public void delete() throws SQLException {
        if (fileStore == null) {
            fileStore = new FileStore();
            fileStore.attach(this);
        }
        // The code is read before the row is removed. Because the row goes first, a failing
        // super.delete leaves the stored file untouched.
        final int code = getOriginalRow().getInt("FILE");
        super.delete();
        fileStore.deleteFile(code);
    }

    //**************************************************************************
    //********************* Servicios de actualización de la BD ****************
    //************** para crear los registros desde un script ******************
    //**************************************************************************

    private void insertRow(String name, int file, boolean addPath)
                                                            throws SQLException {
        // queryFileName builds its SQL from getTableName(), so the form is configured before the
        // lookup.
        configureSimple(name, "FILE");
        if (fileStore == null) {
            fileStore = new FileStore();
            fileStore.attach(this);
        }
        final String filename = queryFileName(file);
        final int    size = fileStore.getFileSize(file, filename);
        final SQLRow state = getStateRow();
        // Clearing the state first leaves every unset column null. Exactly one of FILEBLOB and
        // FILEPATH is then filled, depending on addPath, and setDirty marks the state row as
        // changed.
        state.setNulls();
        state.set("FILENAME", filename);
        state.set("FILESIZE", size);
        state.set("FILEBLOB", addPath ? null : fileStore.openStream(file, filename));
        state.set("FILEPATH", addPath ? filePath(file, filename) : null);
        setDirty(true);
    }

    private String queryFileName(int code) throws SQLException {
        if (nameStatement == null) {
            // Joins the form's table with FILES on the code. The statement is prepared once and
            // reused for later lookups.
            nameStatement = prepare("SELECT F.NAME FROM " + getTableName()
                                             + ",FILES F WHERE FILE=? AND FILE=F.CODE");
        }
        nameStatement.setObject(1, code);
        ResultSet rs = nameStatement.executeQuery();
        if (rs.next()) {
            return rs.getString(1);
        }
        // A code with no matching row fails here rather than returning null.
        throw new SQLException("No se ha encontrado el documento.");
    }

    private String filePath(int code, String name) throws SQLException {
        final File file = fileStore.getFile(code, name);
        return file.getAbsolutePath();
    }

    public List deleteByIndex(String table, String index, Object... values)
                                                            throws SQLException {
        // For each FILE in DOC plus the table name whose index fields match values, deletes that
        // DOC row and collects its code. The returned list is meant for deleteFiles, which removes
        // the stored files themselves.
        if (!table.equals(lastTable) || !index.equals(lastOrder)) {
            closeQuietly(listStatement);
            listStatement = null;
            closeQuietly(fileDeleteStatement);
            fileDeleteStatement = null;
        }
        if (fileDeleteStatement == null) {
            fileDeleteStatement = prepare("DELETE FROM DOC" + table + " WHERE FILE=?");
        }
        if (listStatement == null) {
            final StringBuilder sb = new StringBuilder();
            sb.append("SELECT FILE FROM DOC" + table);
            // With table "X" and index "YEAR,MONTH", this builds "SELECT FILE FROM DOCX ORDER BY
            // YEAR,MONTH,FILE INDEX YEAR=?,MONTH=?". One value must then be passed for each index
            // field, in that order.
            sb.append(" ORDER BY " + index + ",FILE");
            String[] f = lib.util.TextUtil.splitList(index);
            sb.append(" INDEX " + f[0] + "=?");
            for (int i = 1; i < f.length; ++i) {
                sb.append(',').append(f[i]).append("=?");
            }
            listStatement = prepare(sb.toString());
            lastTable = table;
            lastOrder = index;
        }
        for (int i = 0; i < values.length; ++i) {
            listStatement.setObject(i + 1, values[i]);
        }
        final ResultSet rs = listStatement.executeQuery();
        final ArrayList list = new ArrayList();
        while (rs.next()) {
            Integer code = (Integer)rs.getObject(1);
            list.add(code);
            fileDeleteStatement.setObject(1, code);
            // A row that cannot be deleted raises an exception, but rows already deleted stay
            // deleted and the collected codes are not returned.
            if (fileDeleteStatement.executeUpdate() == 0) {
                throw new SQLException("No se ha podido borrar un documento.");
            }
        }
        return list;
    }

    public void deleteFiles(List files) throws SQLException {
        if (fileStore == null) {
            fileStore = new FileStore();
            fileStore.attach(this);
        }
        // Each element is expected to be an Integer code, as deleteByIndex produces.
        for (Object file :files) {
            fileStore.deleteFile((Integer)file);
        }
    }

    //**************************************************************************
    //******************** Servicios heredados por el formulario ***************
    //**************************************************************************

    @Override
    public void close() throws SQLException {
        // The superclass is closed first. Each cached statement is then closed and set to null, so
        // a later call prepares it again.
        super.close();
        closeQuietly(nameStatement);
        nameStatement = null;
        closeQuietly(listStatement);
        listStatement = null;
        closeQuietly(fileDeleteStatement);
        fileDeleteStatement = null;
        closeQuietly(fileStore);
    }

}
