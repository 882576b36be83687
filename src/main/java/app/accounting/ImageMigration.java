/*
 * Rewrites the images in one column of a table, row by row, with the bytes `ImageUtils.convert`
 * produces, and matches each row back by its key columns. `processArray` takes the table, the
 * image column and the key column list. `setTarget` discards the cached SELECT and UPDATE
 * statements only when that target changes, so repeated calls on the same target reuse them.
 * `migrateImages` walks the ordered select, converts each image and writes it back with the row's
 * key values. A failing row is reported and skipped, and progress is printed at most about once a
 * second.
 */
package app.accounting;

import client.jdbc.SqlSession;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.ImageUtils;
import lib.util.XArray;

/**
 * Reescribe, registro a registro, las imágenes no nulas de una columna de una
 * tabla convertidas a su formato final.
 */
public class ImageMigration extends SqlSession {

    /**
     * Cached across calls with the same target; null means the statement must be prepared again,
     * which `close` forces.
     */
    private PreparedStatement selectStatement;
    private PreparedStatement updateStatement;
    private String table;
    private String imageColumn;
    private String keyColumn;
    /**
     * Split form of `keyColumn`, used for the UPDATE's WHERE parameters and for `keyText`, always
     * in this order.
     */
    private String[] keyColumns;

    @Override
    public void processArray(XArray cmd) throws SQLException {
        // Arguments are positional: table, image column, key column list; the assert rejects extra
        // entries only when assertions are enabled.
        int index = 0;
        String table = (String) cmd.get(index++);
        String imageColumn = (String) cmd.get(index++);
        String keyColumn = (String) cmd.get(index++);
        assert index == cmd.size();
        // Must run before the two prepare calls, because it may null the statements they rebuild.
        setTarget(table, imageColumn, keyColumn);
        prepareSelect();
        prepareUpdate();
        migrateImages();
    }

    private void setTarget(String table, String imageColumn, String keyColumn) throws SQLException {
        if (equalValues(this.table, table) &&
            equalValues(this.imageColumn, imageColumn) &&
            equalValues(this.keyColumn, keyColumn)) {
            return;
        }
        // Released before the target changes so statements built for the old table are never
        // reused.
        close();
        this.table = table;
        this.imageColumn = imageColumn;
        this.keyColumn = keyColumn;
        this.keyColumns = splitText(keyColumn);
    }

    private void prepareSelect() {
        if (selectStatement != null) {
            return;
        }
        StringBuilder sql = new StringBuilder();
        // `keyColumn` is inserted as given, so a multi-column list goes straight into the select
        // list and the ORDER BY.
        sql.append("SELECT " + keyColumn + "," + imageColumn);
        sql.append(" FROM " + table + " WHERE ");
        sql.append(imageColumn + "<>NULL" + " ORDER BY " + keyColumn);
        selectStatement = prepare(sql.toString());
    }

    private void prepareUpdate() {
        if (updateStatement != null) {
            return;
        }
        StringBuilder sql = new StringBuilder();
        sql.append("UPDATE " + table + " SET " + imageColumn + "=? WHERE ");
        sql.append(keyColumns[0] + "=?");
        // For keys A and B this yields "WHERE A=? AND B=?", which sets the binding order used in
        // `migrateImages`.
        for (int i = 1; i < keyColumns.length; i++) {
            sql.append(" AND " + keyColumns[i] + "=?");
        }
        updateStatement = prepare(sql.toString());
    }

    private void migrateImages() throws SQLException {
        long t0 = System.currentTimeMillis();
        ResultSet rs = selectStatement.executeQuery();
        while (rs.next()) {
            // Throttles the progress line to one per elapsed second.
            if (System.currentTimeMillis() - t0 > 1000L) {
                System.out.println("Ajustando imagen en " + table + ": " + keyText(rs));
                t0 = System.currentTimeMillis();
            }
            try {
                InputStream is = new ByteArrayInputStream(rs.getBytes(imageColumn));
                byte[] imageData = ImageUtils.convert(is);
                int index = 1;
                // Parameter 1 is the converted image; key values follow from parameter 2 in
                // `keyColumns` order, matching `prepareUpdate`.
                updateStatement.setObject(index++, imageData);
                for (String col : keyColumns) {
                    updateStatement.setObject(index++, rs.getObject(col));
                }
                // An update that touches no row is raised as an error so it is reported like an
                // unreadable image.
                if (updateStatement.executeUpdate() == 0) {
                    throw new SQLException();
                }
            }
            catch (AssertionError | Exception ex) {
                // Any exception or assertion error is only logged, and the loop continues with the
                // next row.
                System.out.println("No se puede leer la imagen en " + table + ": " + keyText(rs) + ".");
            }
        }
    }

    /**
     * Joins the key values with ", ", for example "12, 3".
     */
    private String keyText(ResultSet rs) throws SQLException {
        StringBuilder text = new StringBuilder();
        text.append(rs.getObject(keyColumns[0]));
        for (int i = 1; i < keyColumns.length; i++) {
            text.append(", " + rs.getObject(keyColumns[i]));
        }
        return text.toString();
    }

    @Override
    public void close() throws SQLException {
        // Each statement is set to null after closing so the next call prepares it again.
        closeQuietly(selectStatement);
        selectStatement = null;
        closeQuietly(updateStatement);
        updateStatement = null;
    }
}
