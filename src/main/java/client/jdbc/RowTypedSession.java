package client.jdbc;

import java.sql.SQLException;
import java.sql.Types;

/**
 * Procedimiento que devuelve registros {@code SQLRow} según una definición de columnas.
 */
public abstract class RowTypedSession extends SqlSession {
    private SQLRowType rowType;

    /**
     * Inicializa los tipos de las columnas para la conversión
     * de filas a registros (vea fetchRow()).
     */
    public void setRowType(SQLRowType rowType) {
        this.rowType = rowType;
    }

    /**
     * Devuelve los tipos actuales de columnas.
     */
    public final SQLRowType getRowType() {
        return rowType;
    }

    /**
     * Define los tipos de columnas.
     * @param definition Cadena con la siguiente estructura: <br>
     * "identificador tipo [, identificador tipo]" <br>
     * tipo := BIGINT|INTEGER|SMALLINT|TINYINT|BIT|DECIMAL|CHAR|NCHAR|BINARY|TIMESTAMP|DATE|TIME
     */
    public final void defineRowTypes(String definition) {
        // Each comma-separated item is "name type", split at the first space. The type must match
        // one of the names exactly in upper case. A missing space or an unknown type throws
        // RuntimeException, and the current row type is left unchanged.
        SQLRowType rowType = new SQLRowType();
        for (String s : splitText(definition)) {
            s = s.trim();
            int i = s.indexOf(' ');
            if (i == -1) {
                throw new RuntimeException("Definición incorrecta de tipos.");
            }
            String sqlName = s.substring(0, i);
            // Everything after the first space is the type, so extra spaces, as in "a  INTEGER",
            // make the type unknown.
            String sqlType = s.substring(i + 1);
            if (sqlType.equals("BIGINT")) {
                rowType.add(sqlName, Types.BIGINT);
            }
            else if (sqlType.equals("INTEGER")) {
                rowType.add(sqlName, Types.INTEGER);
            }
            else if (sqlType.equals("SMALLINT")) {
                rowType.add(sqlName, Types.SMALLINT);
            }
            else if (sqlType.equals("TINYINT")) {
                rowType.add(sqlName, Types.TINYINT);
            }
            else if (sqlType.equals("DATE")) {
                rowType.add(sqlName, Types.DATE);
            }
            else if (sqlType.equals("TIME")) {
                rowType.add(sqlName, Types.TIME);
            }
            else if (sqlType.equals("TIMESTAMP")) {
                rowType.add(sqlName, Types.TIMESTAMP);
            }
            else if (sqlType.equals("BIT")) {
                rowType.add(sqlName, Types.BIT);
            }
            else if (sqlType.equals("DECIMAL")) {
                rowType.add(sqlName, Types.DECIMAL);
            }
            else if (sqlType.equals("CHAR")) {
                rowType.add(sqlName, Types.CHAR);
            }
            else if (sqlType.equals("BINARY")) {
                rowType.add(sqlName, Types.BINARY);
            }
            else if (sqlType.equals("NCHAR")) {
                rowType.add(sqlName, Types.NCHAR);
            }
            else {
                throw new RuntimeException("Definición incorrecta de tipos.");
            }
        }
        // The row type is replaced only after the whole definition has been parsed.
        setRowType(rowType);
    }

    /**
     * Crea un registro vacío de acuerdo al tipo actual de columnas.
     * Si se desea definir un nuevo tipo de registros, se debe llamar
     * a newRowOf(SQLRowType) en su lugar.
     */
    public final SQLRow newRow() {
        // If no row type has been set, the row gets a null type.
        return new SQLRow(rowType);
    }

    /**
     * Inicializa con un nuevo tipo de registro y devuelve un registro con el tipo asignado.
     * @param rowType el nuevo tipo de registro
     */
    public final SQLRow newRowOf(SQLRowType rowType) {
        // This replaces the session's row type, so later calls to newRow() also use it.
        setRowType(rowType);
        return new SQLRow(this.rowType);
    }

    public SQLRow readRow() throws SQLException {
        return fetchRow();
    }

    /**
     * Devuelve el siguiente registro conforme el tipo de columnas actual.
     * @return el siguiente registro
     */
    public abstract SQLRow fetchRow() throws SQLException;
}
