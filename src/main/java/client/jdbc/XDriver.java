package client.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import lib.util.Diagnostics;

public
class XDriver implements Driver {
    //--------------------------------------------------------------------------
    // public
    // implement Driver
    //--------------------------------------------------------------------------

    @Override
    public Connection connect (String url, Properties info) throws SQLException {
        // Urls that acceptsURL rejects belong to other drivers.
        if (!acceptsURL(url))
            return null;
        // Properties without user or password pass null for them.
        return new ClientConnection
             (     url,
                  info.getProperty("user"),
                  info.getProperty("password")
             );
    }

    @Override
    public boolean acceptsURL  (String url) { return url.startsWith( "jdbc:bd4://" ); }

    @Override
    final
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) { return new DriverPropertyInfo[0]; }

    @Override
    final
    public int getMajorVersion() { return 1; }

    @Override
    final
    public int getMinorVersion() { return 1; }

    @Override
    final
    public boolean jdbcCompliant() { return false; }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException("XDriver.getParentLogger");
    }

    static {
        // A registration failure is only printed, so class initialization still completes.
        try
        { DriverManager.registerDriver(new XDriver()); }
        catch (SQLException sqlex)
        { sqlex.printStackTrace(); }
    }

                              static
    public void assertNoProcedures() {
        if (!procedures.isEmpty())
            throw new AssertionError("Hay procedimientos almacenados.");
    }

    public static
    void addProcedure(String name,Class procedureClass)
    { if (procedures.put(name, procedureClass) != null)
          throw new AssertionError("Ya existe el procedimiento: " + name);
    }
    public static
    void addProcedureTask(String name,Class procedureClass)    {
         // The name is registered before instantiation, so it stays registered if creating the
         // instance fails. The instance is built with no arguments, and any failure is rethrown
         // wrapped in a RuntimeException.
         addProcedure(name, procedureClass);
         try {
            tasks.add( Diagnostics.instantiate(procedureClass, new Object[0]) );
         }
         catch (AssertionError | Exception err) {
            throw new RuntimeException(err);
         }
    }

    private static final
    Map procedures= new LinkedHashMap();

    static
    public Class getProcedure(String name) { return (Class) procedures.get(name); }

    /**
     * The iterator walks the live set in insertion order.
     */
    public static
    Iterator getTasks() { return tasks.iterator(); }

    private static final
    LinkedHashSet tasks= new LinkedHashSet();
}
