package client.jdbc;

import app.accounting.DatabaseSession;
import app.accounting.MonitorServer;

import java.io.IOException;

/**
 * Driver del motor en proceso: al crearse se registra como factoría de ProtocolConnection, de modo
 * que las conexiones locales se atienden en este mismo proceso.
 */
public class LDriver extends XDriver implements LocalSessionFactory {

    private static MonitorServer server;

    public LDriver() {
        // Registering in the constructor means that creating this driver is enough for local
        // connections to be served in this process.
        ProtocolConnection.setFactory(this);
    }

    /**
     * Synchronized so that concurrent first calls create only one MonitorServer, which every
     * driver and every sync access then share.
     */
    private static synchronized MonitorServer getServer() throws IOException {
        if (server == null) {
            server = new MonitorServer();
        }
        return server;
    }

    @Override
    public ConnectionSession create(String database, String user) throws IOException {
        return getServer().openLocal(database, user);
    }

    /**
     * Abre un acceso de sistema (DBA, sin canal JDBC) a la base de datos; se cierra con
     * closeAccesoSync.
     */
    public static DatabaseSession crearAccesoSync(String database) throws IOException {
        // The name is upper-cased before opening, so callers may pass it in any case.
        return getServer().openSession(database.toUpperCase(), "DBA", null, null, "sync");
    }

    public static void closeAccesoSync(DatabaseSession session) throws IOException {
        getServer().releaseSession(session);
    }
}
