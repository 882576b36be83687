/*
 * Schema migration for emailing 347 information. It adds a default subject and body to PARIVA,
 * then creates a header table of sendings and a detail table with one row per subject. execute
 * runs the column step first and the table step second on one shared statement, which
 * try-with-resources closes. The default texts go through a separate prepared statement, so their
 * accents, colon and line breaks need no SQL quoting.
 */
package app.accounting;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

public class CreateMail347Tables extends DbTask {

    @Override
    public void execute() throws SQLException {
        try (Statement statement = createStatement()) {
            addMail347Columns(statement);
            createMail347Table(statement);
        }
    }

    private void addMail347Columns(Statement statement) throws SQLException {
        statement.executeUpdate("ALTER TABLE PARIVA " +
                "(ADD 48 MAIL347SUBJ CHAR(40)," +
                "ADD 49 MAIL347TEXT LONG CHAR)");
        statement.executeUpdate("COMMENT ON PARIVA.MAIL347SUBJ IS 'Asunto del e-mail para el 347'");

        // Only the PARIVA row with CODIGO 1 receives the defaults; any other rows keep the new
        // columns empty.
        try (PreparedStatement preparedStatement = prepareStatement("UPDATE PARIVA " +
                "SET MAIL347SUBJ=?,MAIL347TEXT=? " +
                "WHERE CODIGO=1")) {
            preparedStatement.setObject(1, "Información sobre la liquidación 347");
            // The body holds a literal %s between two blank lines and is stored exactly as
            // written.
            preparedStatement.setObject(2, "Esta es la información sobre la "
                    + "liquidación 347 de su entidad:"
                    + "\n\n%s\n\nSaludos");
            preparedStatement.executeUpdate();
        }
    }

    private void createMail347Table(Statement statement) throws SQLException {
        statement.executeUpdate("CREATE TABLE IVA347MAIL ("
                + "CODIGO   INTEGER NOT NULL,"
                + "FECHA    DATE NOT NULL,"
                + "ANYO     INTEGER NOT NULL,"
                + "TIPOIVA  CHAR NOT NULL,"
                + "EFECTIVO CHAR,"
                + "FECHADOC BIT NOT NULL,"
                + "PRIMARY KEY (CODIGO))");
        statement.executeUpdate("COMMENT ON IVA347MAIL.TIPOIVA IS 'R:repercutido, S:soportado'");
        statement.executeUpdate("COMMENT ON IVA347MAIL.FECHA IS 'Fecha de envío'");
        // Each subject row belongs to one header through CODIGO and is deleted together with it.
        // Every UNIQUE list contains both primary key columns, so none of them can reject a row
        // the primary key accepts. They only pair CODIGO with DNICIF, ENVIADO or NOMBREF ahead of
        // NUMERO.
        statement.executeUpdate("CREATE TABLE IVA347MAILSUJ ("
                + "CODIGO      INTEGER NOT NULL,"
                + "NUMERO      INTEGER NOT NULL,"
                + "NOMBREF     CHAR(40) NOT NULL,"
                + "DNICIF      CHAR(15),"
                + "EMAIL       CHAR(120),"
                + "CONSUMO     DECIMAL(2) NOT NULL,"
                + "CONSUMO1    DECIMAL(2) NOT NULL,"
                + "CONSUMO2    DECIMAL(2) NOT NULL,"
                + "CONSUMO3    DECIMAL(2) NOT NULL,"
                + "CONSUMO4    DECIMAL(2) NOT NULL,"
                + "ALQUILER    DECIMAL(2) NOT NULL,"
                + "TRANSMISION DECIMAL(2) NOT NULL,"
                + "EFECTIVO    DECIMAL(2) NOT NULL,"
                + "TOTALRECC   DECIMAL(2) NOT NULL,"
                + "ENVIADO     BIT NOT NULL,"
                + "ERROR       LONG CHAR,"
                + "PRIMARY KEY (CODIGO,NUMERO),"
                + "FOREIGN KEY (CODIGO) REFERENCES IVA347MAIL ON DELETE CASCADE,"
                + "UNIQUE (CODIGO,DNICIF,NUMERO),"
                + "UNIQUE (CODIGO,ENVIADO,NUMERO),"
                + "UNIQUE (CODIGO,NOMBREF,NUMERO))");
    }
}
