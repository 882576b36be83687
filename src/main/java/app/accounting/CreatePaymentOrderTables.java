/*
 * Schema migration for payment orders. It creates ORDENESPAGO and its line table PAGOSORDEN, then
 * adds IBAN and BIC columns to PROVEEDORES and ACREEDORES. ORDENESPAGO has to be created before
 * PAGOSORDEN because PAGOSORDEN references it. One statement serves every step and is closed by
 * try-with-resources.
 */
package app.accounting;

import java.sql.SQLException;
import java.sql.Statement;

public class CreatePaymentOrderTables extends DbTask {

    @Override
    public void execute() throws SQLException {
        try (Statement statement = createStatement()) {
            createPaymentOrders(statement);
            addBankAccountColumns(statement, "PROVEEDORES");
            addBankAccountColumns(statement, "ACREEDORES");
        }
    }

    private void createPaymentOrders(Statement statement) throws SQLException {
        // Deleting the linked accounting entry keeps the order and sets ASIENTO to null. The
        // UNIQUE list contains CODIGO, so it never rejects a row the key accepts.
        statement.executeUpdate("CREATE TABLE ORDENESPAGO ("
                + "CODIGO  INTEGER NOT NULL,"
                + "FECHA   DATE NOT NULL,"
                + "BANCO   INTEGER NOT NULL,"
                + "ASIENTO INTEGER,"
                + "FCARGO  DATE NOT NULL,"
                + "PRIMARY KEY (CODIGO),"
                + "FOREIGN KEY (ASIENTO) REFERENCES ASIENTOS ON DELETE SET NULL,"
                + "FOREIGN KEY (BANCO) REFERENCES BANCOS,"
                + "UNIQUE (BANCO,CODIGO))");
        // PAGO alone is the primary key, so a payment can sit in at most one order. Each line also
        // names its contact through CONTIP and CONCOD. Both UNIQUE lists contain PAGO, so they
        // never reject a row the key allows.
        statement.executeUpdate("CREATE TABLE PAGOSORDEN ("
                + "PAGO     INTEGER NOT NULL,"
                + "ORDEN    INTEGER NOT NULL,"
                + "FECHAVEN DATE NOT NULL,"
                + "CONTIP   CHAR NOT NULL,"
                + "CONCOD   INTEGER NOT NULL,"
                + "PRIMARY KEY (PAGO),"
                + "FOREIGN KEY (PAGO) REFERENCES PAGOS,"
                + "FOREIGN KEY (ORDEN) REFERENCES ORDENESPAGO,"
                + "FOREIGN KEY (CONTIP,CONCOD) REFERENCES CONTACTOS,"
                + "UNIQUE (ORDEN,CONTIP,CONCOD,FECHAVEN,PAGO),"
                + "UNIQUE (ORDEN,FECHAVEN,CONTIP,CONCOD,PAGO))");
    }

    /**
     * Adds the same two columns and comments to whichever table name is passed in.
     */
    private void addBankAccountColumns(Statement statement, String table) throws SQLException {
        statement.executeUpdate("ALTER TABLE " + table
                + " (ADD 15 CTAIBAN CHAR(34),"
                + "ADD 16 CTABIC  CHAR(11))");
        statement.executeUpdate("COMMENT ON " + table
                + ".CTAIBAN IS 'Cuenta bancaria: IBAN'");
        statement.executeUpdate("COMMENT ON " + table
                + ".CTABIC  IS 'Cuenta bancaria: BIC'");
    }
}
