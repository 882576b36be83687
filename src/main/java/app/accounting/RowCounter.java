package app.accounting;

import client.jdbc.RowTypedSession;
import client.jdbc.SQLQuery;
import client.jdbc.SQLRow;
import client.jdbc.SQLRowType;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;

import lib.util.XArray;

/**
 * Pasa cada fila de una consulta a una sentencia de actualización.
 * <p>
 * Algunos parámetros de la sentencia reciben valores fijos; el resto se
 * ocupan, en orden, con las columnas de la consulta.
 * <p>
 * El objeto devuelve el número de filas procesadas, generando una fila cada
 * segundo con el resultado obtenido hasta el momento.
 */
public class RowCounter extends RowTypedSession {
    /**
     * Columnas de una fila resultado.
     */
    private static final SQLRowType rowType;

    static {
        rowType = new SQLRowType();
        rowType.add("COUNT", Types.INTEGER);
    }

    private final SQLRow row = newRowOf(rowType);

    /**
     * Consulta de origen.
     */
    private SQLQuery query;

    /**
     * Sentencia que recibe cada fila de la consulta.
     */
    private PreparedStatement target;

    /**
     * Parámetro de la sentencia para cada columna de la consulta. Las
     * posiciones se ocupan en el orden de las columnas de origen, evitando las
     * posiciones ocupadas por los valores fijos ya asignados.
     */
    private int[] columnIndexes;

    /**
     * Número de filas contabilizadas.
     */
    private int count;

    /**
     * Momento de la última actualización.
     */
    private long lastTime;

    @Override
    public void processArray(XArray arguments) throws SQLException {
        final Iterator args = arguments.iterator();
        // Arguments are the update text, pairs of fixed values, the query text and optionally the
        // query parameters.
        final String statement = (String) args.next();
        final XArray defaults = (XArray) args.next();
        final String text = (String) args.next();
        final XArray parameters;
        if (args.hasNext()) {
            parameters = (XArray) args.next();
            assert !args.hasNext();
        } else
            parameters = null;
        // Closes the previous query and statement and resets the count and the timer before reuse.
        close();
        target = prepare(statement);
        query = createQuery(text);
        if (parameters != null)
            for (int p = 0; p < parameters.size(); p++)
                query.set(p + 1, parameters.get(p));
        query.run();
        // Must come after run, because the column count is read from the query.
        mapColumns(defaults);
    }

    /**
     * Asigna los parámetros fijos y calcula las posiciones de las columnas.
     *
     * @param defaults Parejas de posición de parámetro y valor.
     */
    private void mapColumns(XArray defaults) throws SQLException {
        columnIndexes = new int[query.getColumnCount()];

        // Asigna los valores fijos.
        boolean[] paramUsed = null;
        if (defaults != null) {
            // defaults holds position and value pairs, so this size exceeds the number of
            // parameters in use. For example, 3 columns with defaults [2, "X"] give length 5;
            // position 2 is taken, so the columns go to 1, 3 and 4.
            paramUsed = new boolean[columnIndexes.length + defaults.size()];
            for (Iterator it = defaults.iterator(); it.hasNext(); ) {
                final int column = ((Integer) it.next()).intValue();
                target.setObject(column, it.next());
                // Fixed positions are 1-based parameter indexes of the target statement.
                paramUsed[column - 1] = true;
            }
        }

        int param = 1;

        // Obtiene el índice del parámetro destino por cada columna origen.
        for (int column = 0; column < columnIndexes.length; column++) {
            if (paramUsed != null)
                while (paramUsed[param - 1]) param++;
            columnIndexes[column] = param++;
        }
    }

    @Override
    public SQLRow fetchRow() throws SQLException {
        // Returns null once the query is exhausted, which ends the result.
        if (!query.hasNext())
            return null;
        // Rows are processed until the query ends or more than 1000 ms have passed since the last
        // row was returned. Each returned row carries the running total, not just that batch.
        while (query.hasNext()) {
            count++;

            // Carga la fila de consulta en la sentencia.
            for (int i = 0; i < query.getColumnCount(); i++)
                target.setObject(columnIndexes[i], query.get(i + 1));

            // Ejecuta la sentencia.
            target.executeUpdate();
            query.next();
            if (System.currentTimeMillis() - lastTime > 1000)
                break;
        }
        // The next interval is measured from this return.
        lastTime = System.currentTimeMillis();
        row.set("COUNT", Integer.valueOf(count));
        return row;
    }

    @Override
    public void close() throws SQLException {
        count = 0;
        // Setting the time here makes the first interval start when processArray runs.
        lastTime = System.currentTimeMillis();
        closeQuietly(query);
        query = null;
        closeQuietly(target);
        target = null;
    }
}
