package app.accounting;

import client.jdbc.DatabaseCopier;
import lib.util.Diagnostics;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

public class AccountSetup extends DatabaseCopier {

    private int level;
    private Connection sourceConnection;
    private Connection targetConnection;
    private FiscalYearCreator helper;

    /**
     * The level is concatenated into the INDEX clause of the account queries.
     */
    public void configure(Connection connection, int level) {
        this.sourceConnection = connection;
        this.level = level;
    }

    public void checkEquivalences() throws SQLException {
        reportStep("Comprobando equivalencias de cuentas...");
        StringBuilder builder = new StringBuilder();
        try (Statement st = createStatement()) {
            // Obtiene un PreparedStatement con la consulta para comprobar si existe una cuenta
            // con el código indicado
            try (PreparedStatement ps = sourceConnection
                    .prepareStatement("SELECT CODIGO FROM CUENTAS WHERE CODIGO=?")) {
                // Recorre la tabla, obteniendo sus cuentas en orden tratando de encontrar las
                // cuentas equivalentes
                ResultSet rs = st.executeQuery("SELECT CODIGO FROM CUENTAS ORDER BY NIVEL,CODIGO INDEX NIVEL=" + level);
                while (rs.next()) {
                    // Encuentra la cuenta equivalente, si no puede anota el error
                    String code = null;
                    try {
                        code = AccountEquivalence.equivalentAccount(rs.getString("CODIGO"));
                    } catch (SQLException e) {
                        builder.append(Diagnostics.messageOf(e) + "\n");
                        // A failed translation is collected and the remaining accounts are still
                        // checked. All messages are thrown together at the end.
                        continue;
                    }
                    // Busca la acumuladora quitando dígitos por la derecha hasta encontrar
                    // una cuenta existente
                    String cuentg = code.substring(0, 4);
                    // Each candidate is cut one digit at a time from the first four digits of the
                    // equivalent code. For example, if "4300" is missing, "430" is tried, then
                    // "43", then "4". A miss on a candidate that does not end in "0" records a
                    // missing-accumulator message, and so does a miss on a single digit. The
                    // search stops at the first existing account or after the single-digit try.
                    while (true) {
                        ps.setObject(1, cuentg);
                        if (ps.executeQuery().next()) {
                            break;
                        }
                        if (cuentg.length() == 1 || !cuentg.endsWith("0")) {
                            builder.append("No existe acumuladora de " + code + "\n");
                        }
                        if (cuentg.length() == 1) {
                            break;
                        }
                        cuentg = cuentg.substring(0, cuentg.length() - 1);
                    }
                }
                // Si hay errores, los lanza
                if (builder.length() > 0) {
                    // One exception holds every message, one per line.
                    throw new SQLException(builder.toString());
                }
            }
        }
    }

    /**
     * The common copy runs first, then the accounts are written under their new codes, and only
     * then are the account columns of each table translated.
     */
    public void updateAccountCodes(Connection targetConnection) throws SQLException {
        // The helper is created and attached once and reused on later calls.
        if (helper == null) {
            helper = new FiscalYearCreator();
            helper.attach(this);
        }
        this.targetConnection = targetConnection;
        // Llama al objeto con la lógica común
        helper.copyAccounts(sourceConnection, this.targetConnection, level);
        helper.copySchema(sourceConnection, this.targetConnection);
        // La lógica específica: traduce las cuentas antiguas
        // a las nuevas cuentas equivalentes
        copyEquivalentAccounts();
        // Each call names the table, its key columns for the WHERE clause, and the columns holding
        // account codes. The lists are comma-separated.
        remapTableAccounts("ACREEDORES", "CODIGO", "CONTRAP,RETCUENTA");
        remapTableAccounts("AMORTIP", "CODIGO", "CUINMOV,CUAMACU,CUDOTAC");
        remapTableAccounts("AMORTIZ", "TIPO,CODIGO", "CUINMOV,CUAMACU,CUDOTAC");
        remapTableAccounts("APUNTES", "ASIENTO,LINEA", "CUENTA,CONTRAP");
        remapTableAccounts("ARTICULOS", "CODIGO", "ABCOMPRAS,ABVENTAS,COMPRAS,VENTAS");
        remapTableAccounts("BANTARJETAS", "CODIGO", "CUENTA");
        remapTableAccounts("CAJASPV", "ALMACEN,NUMERO", "CUDFCAJA,CUENTACAJA,CUENTACPV");
        remapTableAccounts("CLIENTES", "CODIGO", "CUABONOS,CUDPPAGO,CUGASFIN,CURETFIS,CUVENTAS");
        remapTableAccounts("CONTACTOS", "TIPO,CODIGO", "CUENTA");
        remapTableAccounts("DEPARTAMENTOS", "CODIGO", "VENTAS");
        remapTableAccounts("FAMILIAS", "CODIGO", "ABCOMPRAS,ABVENTAS,COMPRAS,VENTAS");
        remapTableAccounts("GCOBROS", "CODIGO", "CONTRAP");
        remapTableAccounts("GPAGOS", "CODIGO", "CONTRAP");
        remapTableAccounts("INVENCAB", "CUENTA", "CUENTA");
        remapTableAccounts("INVENLIN", "CUENTA,LINEA", "CUENTA");
        remapTableAccounts("IVADREP", "ANYO,SERIE,NUMERO,CODIGO", "CUENTA");
        remapTableAccounts("IVADSOP", "ANYO,SERIE,NUMERO,CODIGO", "CUENTA");
        remapTableAccounts("IVASREP", "CODIGO", "CONTRAP");
        remapTableAccounts("IVASSOP", "CODIGO", "CONTRAP");
        remapTableAccounts("IVATIPOS", "CODIGO", "CIVAR,CIVARD,CRECR,CIVAS,CIVASD,CRECS");
        remapTableAccounts("PARCOMPRAS", "CODIGO", "CUEMBAL,CUPORTES");
        remapTableAccounts("PARCYP", "CODIGO", "CUENTACAJA,RCUEFIMP,RCUEFDES,RCUDEFDES,RCUENTARET,RCUENTACOM,RCUENTACOR,"
                + "TCUEPRO,TCUEACR");
        remapTableAccounts("PARIVA", "CODIGO", "DPPAGOR,DPPAGOS,GASFINR,GASFINS,RETFISR,RETFISS");
        remapTableAccounts("PARVENTAS", "CODIGO", "CUPORTES,CUEMBAL");
        remapTableAccounts("PROVEEDORES", "CODIGO", "CONTRAP,RETCUENTA");
        remapTableAccounts("REMESAS", "CODIGO", "RCUEFIMP,RCUEFDES,RCUDEFDES");
        remapTableAccounts("TALONARIO", "TIPO,BANCO,SERIE,NUMERO", "CONTRAP,CUENTAEMI");
        remapTableAccounts("TIPOSRET", "CODIGO", "CUENTA");
    }

    /**
     * Copia las cuentas a la conexión de destino con sus códigos equivalentes, insertando las que no existan.
     */
    private void copyEquivalentAccounts() throws SQLException {
        try (Statement st = createStatement()) {
            ResultSet rs = st
                    .executeQuery("SELECT * FROM CUENTAS ORDER BY NIVEL,CODIGO INDEX NIVEL=" + level);
            ResultSetMetaData rsmd = rs.getMetaData();
            // Instrucción INSERT para insertar cuentas
            StringBuilder builder = new StringBuilder();
            // The INSERT lists every column of the source CUENTAS result in the same order, so
            // parameter i matches column i of each row.
            builder.append("INSERT INTO CUENTAS (" + rsmd.getColumnName(1));
            for (int i = 2; i <= rsmd.getColumnCount(); i++) {
                builder.append("," + rsmd.getColumnName(i));
            }
            builder.append(") VALUES (?");
            for (int i = 2; i <= rsmd.getColumnCount(); i++) {
                builder.append(",?");
            }
            builder.append(")");
            try (PreparedStatement psInsert = targetConnection.prepareStatement(builder.toString())) {
                // Instrucción UPDATE para comprobar si la cuenta ya existe
                try (PreparedStatement psUpdate = targetConnection
                        .prepareStatement("UPDATE CUENTAS WHERE CODIGO=?")) {
                    // Recorre las cuentas del nivel indicado
                    while (rs.next()) {
                        String codeNew = AccountEquivalence.equivalentAccount(rs.getString("CODIGO"));
                        // Actualiza la cuenta en la conexión de destino
                        psUpdate.setObject(1, codeNew);
                        // A zero count means the target has no account with this code, so the row
                        // is copied in under the new code.
                        if (psUpdate.executeUpdate() == 0) {
                            // Si no actualizó nada, significa que no hay una cuenta señalada
                            // con este código, así que inserta una cuenta
                            for (int i = 1; i <= rsmd.getColumnCount(); i++) {
                                String nombCol = rsmd.getColumnName(i);
                                Object valor = rs.getObject(i);
                                if (nombCol.equals("CODIGO")) {
                                    valor = codeNew;
                                } else if (nombCol.equals("CACUM")) {
                                    // The accumulator column gets the first four digits of the new
                                    // code, the same prefix the check in checkEquivalences starts from.
                                    valor = codeNew.substring(0, 4);
                                } else if (nombCol.contains("DEBE") || nombCol.contains("HABER")) {
                                    // Pone los importes a cero
                                    valor = DecimalConstants.ZERO;
                                }
                                psInsert.setObject(i, valor);
                            }
                            psInsert.executeUpdate();
                        }
                    }
                }
            }
        }
    }

    /**
     * Modifica las cuentas de la tabla indicada, aplicando la tabla de equivalencias.
     */
    private void remapTableAccounts(String table, String keyColumns, String valueColumns) throws SQLException {
        // Si la tabla indicada no existe, finaliza la ejecución sin hacer nada más
        if (!tableExists(table)) {
            // Tables not present in the target are skipped, so the same list works across
            // databases that lack some of them.
            return;
        }
        // Obtiene los nombres de las claves y valores pasados
        String keys[] = splitText(keyColumns);
        String values[] = splitText(valueColumns);
        // Crea la consulta SQL para actualizar las cuentas
        StringBuilder builder = new StringBuilder();
        builder.append("UPDATE " + table);
        // Account columns are bound first and key columns after them, matching the order the
        // parameters are set in the loop below.
        builder.append(" SET " + values[0] + "=?");
        for (int i = 1; i < values.length; i++) {
            builder.append("," + values[i] + "=?");
        }
        builder.append(" WHERE " + keys[0] + "=?");
        for (int i = 1; i < keys.length; i++) {
            builder.append(" AND " + keys[i] + "=?");
        }
        try (PreparedStatement ps = targetConnection.prepareStatement(builder.toString())) {
            // Obtiene los registros de la tabla, para ir actualizándolos con nuevas cuentas
            try (Statement st = targetConnection.createStatement()) {
                // Rows are read from the target itself, so values already copied there are the
                // ones translated.
                ResultSet rs = st.executeQuery("SELECT * FROM " + table);
                while (rs.next()) {
                    // Establece los nuevos valores que vienen de las cuentas
                    int i = 1;
                    for (String value : values) {
                        String code = rs.getString(value);
                        // Traduce cada cuenta a su equivalente
                        ps.setObject(i++, AccountEquivalence.equivalentAccount(code));
                    }
                    // Establece los códigos que conforman el registro
                    for (String key : keys) {
                        // Key values are taken unchanged from the row being read, so each UPDATE
                        // hits only that row, provided the listed keys identify it uniquely.
                        ps.setObject(i++, rs.getObject(key));
                    }
                    // Ejecuta la actualización de los datos
                    ps.executeUpdate();
                }
            }
        }
    }
}
