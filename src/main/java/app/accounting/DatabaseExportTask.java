package app.accounting;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Realiza la copia de todas las bases de datos.
 */
class DatabaseExportTask extends ProgressFrame {
    /**
     * Directorio de destino.
     */
    private File directory;

    /**
     * Contiene la información de la copia en marcha.
     */
    private DatabaseBackup writer;

    /**
     * Nombre de la base de datos principal.
     */
    private volatile String baseName;

    final FullBackupAction owner;

    /**
     * Crea una nueva tarea destinada a copiar todas las bases de datos.
     *
     * @param owner     Acción que crea la tarea.
     * @param directory Directorio de destino.
     */
    DatabaseExportTask(FullBackupAction owner, File directory) {
        // The owning action is kept as well, because openDatabase needs it to get the application
        // credentials.
        super(owner);
        this.owner = owner;
        this.directory = directory;
    }

    @Override
    public void runProcess()
            throws SQLException {
        try {
            final Connection mainConnection = getConnection();
            try (Statement collector = mainConnection.createStatement()) {
                // Copia la base de datos principal.
                resolveBaseName();
                // The main database is copied before any company database, and its base name
                // prefixes every later file name.
                final File baseFile = new File(directory, baseName + ".bd4");
                writer = new DatabaseBackup(
                        getConnection(), baseFile);
                writer.run();

                // Copia cada base de datos de año y empresa.
                final ResultSet rows = collector.executeQuery(
                        "SELECT EMPRESA,ANYO FROM BDDATOS ORDER BY EMPRESA");
                // isRunning is checked before each row, so a cancel stops the export between one
                // database and the next.
                while (isRunning() && rows.next()) {
                    // ANYO and EMPRESA are joined with underscores: base name B, ANYO A and
                    // EMPRESA E give B_A_E, saved as B_A_E.bd4.
                    final String dbName = baseName + "_" + rows.getInt("ANYO") + "_"
                            + rows.getInt("EMPRESA");
                    final File fileName = new File(directory, dbName + ".bd4");
                    try (Connection connection = openDatabase(dbName)) {
                        // writer always refers to the copy in progress, so cancel() can reach it.
                        writer = new DatabaseBackup(connection, fileName);
                        writer.run();
                    }
                }
            }
        } catch (IOException ex) {
            // Wraps IOException so that runProcess only declares SQLException.
            throw lib.util.Diagnostics.toSQLException(ex);
        }
    }

    /**
     * Obtiene el nombre de la base de datos principal.
     */
    private void resolveBaseName() throws SQLException {
        final String url = getConnection().getMetaData().getURL();
        // Takes the text after the last '/' of the URL. A URL with no '/' yields the whole URL.
        baseName = url.substring(url.lastIndexOf('/') + 1);
    }

    /**
     * Abre una conexión a la base de datos indicada.
     *
     * @return Conexión abierta.
     * @throws SQLException Si ocurre algún error al acceder a la base de datos.
     */
    private Connection openDatabase(String dbName)
            throws SQLException {
        final String url = getConnection().getMetaData().getURL();
        // Keeps the URL up to and including the last '/' and swaps only the database name.
        final String dbURL = url.substring(0, url.lastIndexOf('/') + 1) + dbName;
        final Credentials credentials = owner.getApplication().getCredentials();
        Connection connection = client.jdbc.ConnectionFactory.connect(
                dbURL, credentials.getUser(), credentials.getPassword());
        connection.setAutoCommit(false);
        return connection;
    }

    @Override
    public void cancel() {
        super.cancel();
        // writer is null until the first copy starts; a cancel before that point only goes through
        // super.cancel().
        if (writer != null) writer.cancel();
    }
}
