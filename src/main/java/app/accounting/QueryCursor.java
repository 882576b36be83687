package app.accounting;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

import lib.util.XArray;
import lombok.SneakyThrows;

/*
 * Manejar consultas secuenciales ordenadas sobre una tabla
 * mediante first()/last() y next()/previous().
 * La fila del cursor mantiene la última fila cargada.
 * Las consultas se ejecutan con el procedimiento GET_SELECT.
 */
public class QueryCursor implements AutoCloseable {
    // La conexión para abrir el cursor.
    private Connection connection;

    // Los parámetros de la consulta actual.
    private String table;
    private String orderBy;
    private String condition;
    private String extraCondition;

    // Las columnas del orden de la consulta.
    private int[] orderColumns;
    // Los valores fijos de las primeras columnas de la llave.
    private Object[] keyValues = new Object[] {};

    // La fila base, contiene los datos actuales del cursor.
    private DataRow row;

    // Valores adicionales para los parámetros de la consulta.
    private XArray prefix;
    private XArray lowerBounds;
    private XArray upperBounds;

    // La dirección de la consulta abierta.
    // Si en el próximo fetch el valor de esta variable cambia,
    // se ejecuta un nuevo statement.
    private boolean forward;

    // La dirección del scan en las columnas de la llave.
    private boolean[] descendingFlags;
    private PreparedStatement statement;
    private ResultSet results;
    /**
     * Applied to every new statement; setFetchSize also updates the open one.
     */
    private int fetchSize = 1;

    /*
     * Crear un query manager.
     */
    public QueryCursor(Connection connection) {
        this.connection = connection;
    }

    /*
     * Cerrar el query.
     */
    @Override
    @SneakyThrows
    public void close() {
        // The result set is closed before its statement.
        if (results != null) {
            results.close();
            results = null;
        }
        if (statement != null) {
            statement.close();
            statement = null;
        }
    }

    /*
     * Modificar el tamaño del fetch.
     */
    @SneakyThrows
    public void setFetchSize(int size) {
        this.fetchSize = size;
        if (this.statement != null) {
            statement.setFetchSize(fetchSize);
        }
    }

    /*
     * Ejecutar un nuevo query.
     */
    @SneakyThrows
    private void executeQuery(boolean forward, DataRow model) {
        // Guardar el último forward.
        this.forward = forward;
        // Generar el statement.
        this.statement = buildStatement(row.schemaKey(), forward, model);
        // Configurar el fetchSize.
        statement.setFetchSize(fetchSize);
        this.results = statement.executeQuery();
    }

    /*
     * Construir el statement para obtener
     * los valores de las columnas del modelo.
     */
    private PreparedStatement buildStatement(String select, boolean descending, DataRow model) throws SQLException {
        // Descending scans use lowerBounds and ascending ones use upperBounds.
        XArray bounds = descending ? this.lowerBounds : this.upperBounds;

        int bindCount = this.keyValues.length;
        StringBuilder code = new StringBuilder();
        // The text uses the ORDER BY ... INDEX form accepted by GET_SELECT, not plain SQL.
        code.append("SELECT ");
        code.append(select);
        code.append(" FROM ");
        code.append(table);
        // Both conditions are joined as "condition AND (extra)"; the extra condition alone is
        // added without parentheses.
        if (this.condition != null || this.extraCondition != null) {
            code.append(" WHERE ");
            if (this.condition != null) {
                code.append(condition);
                if (this.extraCondition != null) {
                    code.append(" AND (");
                }
            }
            if (this.extraCondition != null) {
                code.append(this.extraCondition);
                if (this.condition != null) {
                    code.append(')');
                }
            }
        }
        // Orden de la consulta.
        code.append(" ORDER BY ");
        code.append(this.row.getColumnName(orderColumns[0]));
        // XOR flips each column's own direction on a reverse scan; a DESC column comes out
        // ascending then.
        if (descending ^ this.descendingFlags[0]) {
            code.append(" DESC");
        }
        for (int i = 1; i < this.orderColumns.length; i++) {
            code.append(",");
            code.append(this.row.getColumnName(orderColumns[i]));
            if (descending ^ this.descendingFlags[i]) {
                code.append(" DESC");
            }
        }
        // Agregar el INDEX.
        if (bindCount > 0 || model != null || bounds != null) {
            code.append(" INDEX ");
        }
        // Columnas con valor fijo de la llave.
        if (bindCount > 0) {
            code.append(this.row.getColumnName(orderColumns[0]));
            code.append("=?");
            for (int i = 1; i < bindCount; i++) {
                code.append(',');
                code.append(this.row.getColumnName(orderColumns[i]));
                code.append("=?");
            }
        }
        // Columnas restantes a partir de los valores del modelo.
        if (model != null && bindCount < orderColumns.length) {
            for (int i = bindCount; i < this.orderColumns.length; i++) {
                // A comma is added only after a previous "?" term, so the first term has none.
                if (code.charAt(code.length() - 1) == '?') {
                    code.append(",");
                }
                code.append(this.row.getColumnName(orderColumns[i]));
                // The model sets a start position on the columns after the fixed ones, using ">?".
                code.append(">?");
            }
        }

        // Bounds use "<?" and may cover fewer columns than remain; a longer list trips the assert.
        if (bounds != null && bindCount < this.orderColumns.length) {
            Iterator bind = bounds.iterator();
            for (int i = bindCount; i < this.orderColumns.length && bind.hasNext(); i++) {
                if (code.charAt(code.length() - 1) == '?') {
                    code.append(",");
                }
                code.append(this.row.getColumnName(orderColumns[i]));
                code.append("<?");
                bind.next(); // Ignorar los valores.
            }
            assert !bind.hasNext();
        }
        // Bindear los valores en un arreglo.
        XArray binds = new XArray();
        // Obtener los valores del prefijo.
        if (this.prefix != null) {
            for (Object value : this.prefix) {
                binds.add(value);
            }
        }
        // Obtener los valores de la llave especificada.
        for (int i = 0; i < bindCount; i++) {
            binds.add(keyValues[i]);
        }
        // Obtener el modelo desde la llave.
        if (model != null) {
            for (int i = bindCount; i < this.orderColumns.length; i++) {
                binds.add(model.getValue(orderColumns[i]));
            }
        }

        if (bounds != null) {
            Iterator bind = bounds.iterator();
            for (int i = bindCount; i < this.orderColumns.length && bind.hasNext(); i++) {
                binds.add(bind.next());
            }
            assert !bind.hasNext();
        }
        // The SQL text and its values go to the GET_SELECT procedure as two parameters.
        PreparedStatement statement = this.connection.prepareStatement("CALL GET_SELECT (?,?)");
        statement.setObject(1, code.toString());
        statement.setObject(2, binds);
        return statement;
    }

    /*
     * Definir una consulta específica.
     * @param table El nombre de la tabla.
     * @param model El modelo de la fila; se copia como fila del cursor.
     * @param keys El número de columnas iniciales de la llave que quedan fijas con los valores del modelo.
     * @param orderBy Las columnas del orden; cada una puede terminar en DESC.
     * @param conditions La condición de la consulta.
     * @param extraConditions Si se especifica, se agrega AND(...) con esta condición.
     * @param prefix Los valores que van antes de los key's.
     * @param lowerBounds Los valores de los límites para un sentido de la consulta.
     * @param upperBounds Los valores de los límites para el otro sentido de la consulta.
     */
    public void setQuery(String table, DataRow model, int keys, String orderBy, String conditions, String extraConditions, XArray prefix, XArray lowerBounds, XArray upperBounds) {
        // If table, schema, fixed-key count, order and conditions match and the key values are
        // equal, the open query is kept.
        if (this.table != null) {
            // Validar si se modifica el query actual.
            if (this.row != null && this.orderColumns != null && this.table.equals(table) && row.hasSameSchema(model) && this.keyValues.length == keys && lib.util.ObjectUtil.equal(this.orderBy, orderBy) && lib.util.ObjectUtil.equal(this.condition, conditions) && lib.util.ObjectUtil.equal(this.extraCondition, extraConditions)) {
                if (row.sameValuesAt(model, this.orderColumns)) {
                    // Si el query y los valores de la llave son los mismos, no es necesario hacer nada.
                    return;
                }
            }
        }
        // Cerrar el query actual porque el query cambió.
        this.close();

        String[] orderColumns = lib.util.TextUtil.split(orderBy);
        // At least one order column must stay free: with "a,b DESC" keys can only be 0 or 1.
        if (keys < 0 || keys >= orderColumns.length) {
            throw new IllegalArgumentException();
        }

        // Mapear las columnas de orderBy.
        this.orderColumns = new int[orderColumns.length];
        this.descendingFlags = new boolean[orderColumns.length];
        for (int i = 0; i < orderColumns.length; i++) {
            // The column name ends at the first space; the only suffix allowed after it is DESC.
            int alpha = orderColumns[i].indexOf(' ');
            if (alpha == -1) {
                this.orderColumns[i] = model.requireColumnIndex(orderColumns[i]);
                descendingFlags[i] = false;
            }
            else {
                // Sólo se permite el descendente.
                if (!orderColumns[i].substring(alpha + 1).trim().equals("DESC")) {
                    throw new AssertionError();
                }
                this.orderColumns[i] = model.requireColumnIndex(orderColumns[i].substring(0, alpha));
                descendingFlags[i] = true;
            }
        }

        // Configurar el nuevo query.
        this.table = table;
        // The model is copied, so later changes to it do not move the cursor.
        this.row = new DataRow(model);
        this.orderBy = orderBy;
        this.condition = conditions;
        this.extraCondition = extraConditions;
        // Leer los keys del modelo.
        this.keyValues = new Object[keys];
        for (int i = 0; i < this.keyValues.length; i++) {
            // Fixed key values are read from the copy of the model.
            keyValues[i] = row.getValue(this.orderColumns[i]);
        }
        // Valores adicionales para los parámetros.
        this.prefix = prefix;
        this.lowerBounds = lowerBounds;
        this.upperBounds = upperBounds;
    }

    /*
     * Si hay consulta abierta.
     */
    public boolean isOpen() {
        return table != null;
    }

    /*
     * Colocar el cursor al inicio de la consulta.
     */
    public void first() {
        // Cerrar el query actual si está abierto.
        this.close();

        // Limpiar los valores del qry.
        row.clearValues();

        // Poner los valores fijos de la llave.
        applyKeys(row);

        // Obtener los valores de los bounds.
        if (this.lowerBounds != null) {
            Iterator bind = lowerBounds.iterator();
            // Bounds fill the columns after the fixed keys, in order.
            for (int i = this.keyValues.length; i < this.orderColumns.length && bind.hasNext(); i++) {
                row.setValue(this.orderColumns[i], bind.next());
            }
            assert !bind.hasNext();
        }

        // Without a lower bound no model is passed, and the query starts from the first row.
        executeQuery(false, this.lowerBounds == null ? null : row);
    }

    /*
     * Colocar el cursor al final de la consulta.
     */
    public void last() {
        // Cerrar el query actual si está abierto.
        this.close();

        // Limpiar los valores del qry.
        row.clearValues();

        // Poner los valores fijos de la llave.
        applyKeys(row);

        // Obtener los valores de los bounds.
        if (this.upperBounds != null) {
            Iterator bind = upperBounds.iterator();
            for (int i = this.keyValues.length; i < this.orderColumns.length && bind.hasNext(); i++) {
                row.setValue(this.orderColumns[i], bind.next());
            }
            assert !bind.hasNext();
        }

        // Without an upper bound, the query starts from the last row.
        executeQuery(true, this.upperBounds == null ? null : row);
    }

    /*
     * Avanzar el cursor al siguiente registro.
     * @param forward La dirección de la consulta.
     * @param model Puede ser null; si se especifica y difiere en la llave,
     * el cursor se reposiciona desde el modelo.
     * @param uninclusive Si se descartan las filas con la misma llave que el modelo.
     * @return Si encontró un registro.
     */
    @SneakyThrows
    private boolean fetch(boolean forward, DataRow model, boolean uninclusive) {
        if (model != null) {
            // A model at the same key keeps the open result set; a different one reloads the row
            // and forces a new query.
            if (row.sameValuesAt(model, orderColumns)) {
                // El key ya está en la posición correcta, sin cambios.
            }
            else {
                // Tomar la posición del modelo.
                row.copyFrom(model);
                // Cerrar el query actual.
                this.close();
            }
        }

        // The open result set is reused only in the same direction; changing direction runs a new
        // query from the current row.
        if (forward == this.forward && this.statement != null) {
            // El scan es en la misma dirección, omitir el statement.
        }
        else {
            // El scan está en otra dirección o el
            // query anterior se cerró.
            this.close();
            // Ejecutar un query desde la fila actual.
            executeQuery(forward, row);
        }

        // Descartar registros que sean igual a la llave de model.
        while (results.next()) {
            // Cargar los valores del resultset en el modelo.
            row.loadValuesFromResultSet(results);
            // Si uninclusive==false siempre returna true.
            if (row.sameValuesAt(model, orderColumns) && uninclusive) {
                // La fila encontrada es la actual,
                // avanzar al siguiente key.
            } else {
                // La fila encontrada no es la actual,
                // devolver true.
                return true;
            }
        }
        return false;
    }

    /*
     * Buscar desde la llave del modelo.
     * Si se encuentra una fila, se coloca el cursor.
     * @param model Si es null o todas sus columnas de la llave son null,
     * no se mueve el cursor.
     */
    public boolean seekAfter(DataRow model, boolean uninclusive) {
        if (model == null) {
            // No mover el cursor porque model no está iniciado.
            return false;
        }
        else {
            // Si la llave del modelo está vacía, entonces no mover el cursor.
            int i = 0;
            // If every order column of the model is null, the cursor is not moved.
            for (; i < this.orderColumns.length; i++) {
                Object value = model.getValue(this.orderColumns[i]);
                if (value != null) {
                    break;
                }
            }
            if (i == this.orderColumns.length) {
                return false;
            }
        }

        return fetch(true, model, uninclusive);
    }

    /*
     * Buscar desde la llave del modelo
     * excluyendo la fila del parámetro.
     * Si se encuentra una fila, se coloca el cursor.
     */
    public boolean seekAfter(DataRow model) {
        return seekAfter(model, true);
    }

    /*
     * Avanzar desde la fila actual.
     * Si se encuentra una fila, se coloca el cursor.
     */
    public boolean next() {
        // Without a model, the scan continues from the current row in the forward direction.
        return fetch(true, null, true);
    }

    /*
     * Buscar en el otro sentido desde la llave del modelo.
     * Si se encuentra una fila, se coloca el cursor.
     * @param model Si se especifica, se mueve
     * el cursor en el model.
     */
    public boolean seekBefore(DataRow model, boolean uninclusive) {
        return fetch(false, model, uninclusive);
    }

    /*
     * Buscar en el otro sentido desde la llave del modelo
     * excluyendo la fila del parámetro.
     * Si se encuentra una fila, se coloca el cursor.
     */
    public boolean seekBefore(DataRow model) {
        return seekBefore(model, true);
    }

    /*
     * Retroceder desde la fila actual.
     * Si se encuentra una fila, se coloca el cursor.
     */
    public boolean previous() {
        return fetch(false, null, true);
    }

    /*
     * Guardar la posición actual del cursor
     * en un DataRow destino.
     */
    public void savePosition(DataRow model) {
        // Copiar los datos actuales sobre el modelo.
        model.copyFrom(row);
    }

    /*
     * Copiar los keys's sobre el modelo especificado.
     */
    private void applyKeys(DataRow model) {
        for (int i = 0; i < this.keyValues.length; i++) {
            // Writes the fixed values into the leading order columns of the row.
            model.setValue(orderColumns[i], keyValues[i]);
        }
    }
}
