package app.accounting;

import client.jdbc.SqlSession;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;

import lib.util.XArray;

/**
 * Carga las filas seleccionadas en una tabla temporal.
 * <p>
 * Las filas consecutivas iguales se cargan una sola vez.
 */
public class TempTableLoader extends SqlSession {
    /**
     * Nombre de la tabla temporal.
     */
    private String tableName;

    /**
     * Descripción de las columnas de la tabla temporal.
     */
    private String columnSpec;

    /**
     * Sentencia como texto.
     * <p>
     * Es utilizada para determinar si se puede reutilizar la sentencia.
     */
    private String lastQuery;

    /**
     * Permite crear y eliminar tablas.
     */
    private Statement statement;

    /**
     * Ejecuta la sentencia de consulta.
     */
    private PreparedStatement selectStatement;

    /**
     * Añade las filas seleccionadas a la tabla temporal.
     */
    private PreparedStatement insertStatement;

    @Override
    public void processArray(XArray arguments) throws SQLException {
        final Iterator args = arguments.iterator();
        // Arguments are the table name, the column specification and the select text; all
        // remaining values are bound to the select.
        final String table = (String) args.next();
        final String columns = (String) args.next();
        final String query = (String) args.next();
        createTempTable(table, columns);
        copyRows(runSelect(query, args));
    }

    /**
     * Crea la tabla temporal.
     *
     * @param name Nombre de la tabla.
     * @param spec Especificación de las columnas.
     */
    private void createTempTable(String name, String spec)
            throws SQLException {
        // Comprueba el nombre de la tabla.
        if (name.charAt(0) != '#')
            throw new SQLException("El nombre de la tabla no es temporal.");
        if (statement == null)
            statement = createStatement();
        // With the same name and specification the table is emptied and reused, and
        // insertStatement stays valid. If the DELETE fails, the table is dropped and created
        // again.
        if (name.equals(tableName) && spec.equals(columnSpec)) {
            // Elimina las filas.
            try {
                statement.executeUpdate("DELETE FROM " + name);
                return;
            } catch (SQLException ex) {
                // Se vuelve a crear.
            }
        }
        // Elimina y vuelve a crear la tabla temporal.
        try {
            // A failed DROP is ignored so that creation still goes ahead.
            statement.executeUpdate("DROP TABLE " + name);
        } catch (SQLException ex) {
            // La tabla puede no existir.
        }
        statement.executeUpdate("CREATE TABLE " + name + " (" + spec + ")");
        tableName = name;
        columnSpec = spec;
        // The columns may have changed, so the insert is rebuilt in copyRows.
        closeQuietly(insertStatement);
        insertStatement = null;
    }

    /**
     * Ejecuta la consulta que selecciona las filas originales.
     *
     * @param query Sentencia select de consulta.
     * @param args  Iterador de valores.
     * @return Conjunto de filas originales.
     */
    private ResultSet runSelect(String query, Iterator args)
            throws SQLException {
        // The select is prepared again only when its text changes.
        if (!query.equals(lastQuery)) {
            closeQuietly(selectStatement);
            selectStatement = prepare(query);
            lastQuery = query;
        }
        int p = 1;
        // All remaining arguments are bound from position 1, in order.
        while (args.hasNext())
            selectStatement.setObject(p++, args.next());
        assert !args.hasNext();
        return selectStatement.executeQuery();
    }

    /**
     * Copia las filas seleccionadas a la tabla temporal.
     *
     * @param results Filas originales.
     */
    private void copyRows(ResultSet results) throws SQLException {
        final int columnCount = results.getMetaData().getColumnCount();
        if (insertStatement == null) {
            // Consigue el nombre de las columnas declaradas antes de las claves.
            final String[] declarations = splitText(columnSpec);
            final ArrayList columnNames = new ArrayList(columnCount);
            for (final String declaration : declarations) {
                // The column name is the text before the first space. The first declaration
                // starting with PRIMARY, UNIQUE or INDEX ends the list. For example, "ID INT",
                // "NAME CHAR(10)", "PRIMARY KEY (ID)" give ID and NAME.
                if (declaration.startsWith("PRIMARY ") || declaration.startsWith("UNIQUE ")
                        || declaration.startsWith("INDEX "))
                    break;
                columnNames.add(declaration.substring(0, declaration.indexOf(' ')));
            }
            // The select must return the declared columns, in the same number and order.
            assert columnNames.size() == columnCount;
            insertStatement = prepareInsert(tableName, (String[]) columnNames.toArray(
                    new String[columnCount]));
        }

        // Asigna los valores de las filas a la tabla temporal.
        final Object[] previousRow = new Object[columnCount];
        // firstRow forces the first row in, even if all its values match the initial nulls of
        // previousRow.
        boolean firstRow = true;
        while (results.next()) {
            boolean change = firstRow;
            firstRow = false;
            for (int column = 0; column < columnCount; column++) {
                final Object value = results.getObject(column + 1);
                if (equalValues(previousRow[column], value)) continue;
                previousRow[column] = value;
                change = true;
            }
            // A row equal to the one before it is skipped. Equal rows that are not adjacent are
            // still inserted.
            if (!change) continue;
            for (int column = 0; column < columnCount; column++)
                insertStatement.setObject(column + 1, previousRow[column]);
            insertStatement.executeUpdate();
        }
    }

    @Override
    public void close() throws SQLException {
        lastQuery = null;
        closeQuietly(statement);
        statement = null;
        closeQuietly(selectStatement);
        selectStatement = null;
        closeQuietly(insertStatement);
        insertStatement = null;
    }
}
