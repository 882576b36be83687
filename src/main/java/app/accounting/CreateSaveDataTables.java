/*
 * Schema migration that creates a store of named saved data, a table of per-user mail server
 * settings, and a log of sent mails with their recipients. All steps share one statement, which
 * try-with-resources closes. ENVIOMAIL is created before ENVIOMAILDIR because ENVIOMAILDIR
 * references it.
 */
package app.accounting;

import java.sql.SQLException;
import java.sql.Statement;

public class CreateSaveDataTables extends DbTask {

    @Override
    public void execute() throws SQLException {
        try (Statement statement = createStatement()) {
            createSaveData(statement);
            createParPersonal(statement);
            createEnvioMail(statement);
        }
    }

    private void createSaveData(Statement statement) throws SQLException {
        // Rows are keyed by TYPE and CODE. The UNIQUE list includes both key columns, so it never
        // rejects a row the key accepts.
        statement.executeUpdate("CREATE TABLE SAVEDATA ("
                + "TYPE CHAR(15) NOT NULL,"
                + "CODE INTEGER  NOT NULL,"
                + "NAME CHAR(45) NOT NULL,"
                + "DATA STRUCT   NOT NULL,"
                + "PRIMARY KEY (TYPE,CODE),"
                + "UNIQUE (TYPE,NAME,CODE))");
    }

    private void createParPersonal(Statement statement) throws SQLException {
        // Only CODIGO and MAILTRUST are required. Sender, server, port, security mode, user and
        // the binary password column may all be null.
        statement.executeUpdate("CREATE TABLE PARPERSONAL " +
                "(CODIGO    INTEGER NOT NULL," +
                "MAILFROM  CHAR(120)," +
                "MAILSMTP  CHAR(40)," +
                "MAILPORT  INTEGER," +
                "MAILSECUR CHAR," +
                "MAILTRUST BIT NOT NULL," +
                "MAILUSER  CHAR(40)," +
                "MAILPASS  LONG BINARY," +
                "PRIMARY KEY (CODIGO))");
        statement.executeUpdate("COMMENT ON PARPERSONAL.MAILSECUR IS 'T:TLS, S:SSL'");
        statement.executeUpdate("COMMENT ON PARPERSONAL.MAILTRUST IS 'Comprobar certificado'");
    }

    private void createEnvioMail(Statement statement) throws SQLException {
        // Deleting the referenced FILES row cascades to this record, and through ENVIOMAILDIR it
        // also removes that mailing's recipients.
        statement.executeUpdate("CREATE TABLE ENVIOMAIL ("
                + "CODIGO  INTEGER NOT NULL,"
                + "FECHA   DATE NOT NULL,"
                + "EMAIL   CHAR(120) NOT NULL,"
                + "EMLFILE INTEGER NOT NULL,"
                + "ERRORES LONG CHAR,"
                + "PRIMARY KEY (CODIGO),"
                + "FOREIGN KEY (EMLFILE) REFERENCES FILES ON DELETE CASCADE)");
        // A recipient row is also removed when its contact in CONTACTOS is deleted. Each contact
        // appears at most once per mailing, and both UNIQUE lists contain the full key.
        statement.executeUpdate("CREATE TABLE ENVIOMAILDIR ("
                + "CODIGO  INTEGER NOT NULL,"
                + "CONTIP  CHAR NOT NULL,"
                + "CONCOD  INTEGER NOT NULL,"
                + "EMAIL   CHAR(120) NOT NULL,"
                + "ENVIADO BIT NOT NULL,"
                + "PRIMARY KEY (CODIGO,CONTIP,CONCOD),"
                + "FOREIGN KEY (CODIGO) REFERENCES ENVIOMAIL ON DELETE CASCADE,"
                + "FOREIGN KEY (CONTIP,CONCOD) REFERENCES CONTACTOS ON DELETE CASCADE,"
                + "UNIQUE (CODIGO,EMAIL,CONTIP,CONCOD),"
                + "UNIQUE (CODIGO,ENVIADO,CONTIP,CONCOD))");
    }
}
