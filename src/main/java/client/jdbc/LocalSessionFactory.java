package client.jdbc;

import java.io.IOException;

/**
 * Abre las conexiones en proceso (jdbc:bd4://NOMBRE sin puerto): da la sesión del motor cuyo canal
 * usa ProtocolConnection.
 */
public interface LocalSessionFactory {

    /**
     * Returns the engine session for this database and user; any failure to open it is reported as
     * IOException.
     */
    ConnectionSession create(String database, String user) throws IOException;
}
