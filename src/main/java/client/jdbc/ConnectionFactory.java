/*
 * Opens client connections. connect first makes sure the shared driver field holds an LDriver,
 * creating it under the class mutex so that concurrent first calls build only one. It then returns
 * a new ClientConnection for the given URL and credentials. isSupported always reports true, and
 * isUnsupported is its negation.
 */
package client.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

import lib.util.LockHandle;
import lib.util.Mutex;

/**
 * Factoría de conexiones.
 */
public class ConnectionFactory {
    //--------------------------------------------------------------------------
    // Variables de clase.
    //--------------------------------------------------------------------------

    private static
    XDriver driver;

    public
    static
    Connection connect (final String   connectionUrl,
                        final String userName, final String password)
                  throws SQLException {
        // The null check sits inside the lock so two threads cannot both see null and each assign
        // a driver.
        try (LockHandle held = lock.acquire()) {
            if (driver == null)
                driver = new LDriver();
        }

        return new ClientConnection (connectionUrl,  userName, password );
    }

    public
    static
    boolean isUnsupported() {
            return !isSupported();  }

    public
    static
    boolean isSupported()
    {
        return true;
    }

    private static final
    Mutex lock= new Mutex();
}
