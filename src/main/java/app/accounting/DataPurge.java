/*
 * Base for purge jobs running on a DatabaseCopier connection. Subclasses call setFiscalYear first;
 * it checks that the user is DBA or ADMIN and derives a cutoff date from PARCONT. getPurgeYear,
 * getCutoffDate and purgeShipments then rely on that cutoff. lockDatabase and writeCheckpoint
 * bracket each purge phase, and executeKeyUpdate binds key values into prepared deletes. attach
 * verifies that a subclass close still reaches this close, which resets the year and cutoff.
 */
package app.accounting;

import lib.util.XDate;

public abstract class DataPurge
extends client.jdbc.DatabaseCopier
{
// Private members
    private java.sql.PreparedStatement shipmentQuery;
    private java.sql.PreparedStatement deleteShipmentStatement;
    private boolean closed;
    private Integer year;
    private XDate cutoffDate;
// Public methods
    @Override
    public void attach(java.sql.Connection cnn)
    {
        super.attach(cnn);
        // This calls close right after attaching, so any cached statements are dropped and the
        // year and cutoff are cleared as a side effect of the check.
        checkCloseOverride();
    }

    public static void checkAdmin(client.jdbc.SqlSession cnn)
    throws java.sql.SQLException
    {
        final String user = cnn.currentUser();

        // Any other user, including a null user, is rejected.
        if (!"DBA".equals(user) && !"ADMIN".equals(user))
        {
            throw new java.sql.SQLException("Este proceso sólo está permitido"
                                            + " para DBA y ADMIN.");
        }
    }

    protected void setFiscalYear(int y)
    throws java.sql.SQLException
    {
        checkAdmin(this);
        // Both are cleared first, so a failure below leaves them unset and the getters throw.
        year = null;
        cutoffDate = null;

        final String query =
            "SELECT FECHA0,FECHA12 FROM PARCONT WHERE CODIGO=1";

        try (java.sql.PreparedStatement st = prepare(query))
        {
            java.sql.ResultSet rset = st.executeQuery();
            rset.next();
            java.util.GregorianCalendar cal = new java.util.GregorianCalendar();
            cal.setTime(rset.getDate("FECHA12"));
            // The cutoff keeps FECHA12's day and month with the year replaced by y. It must fall
            // strictly before FECHA0, so only earlier fiscal years can be purged.
            cal.set(java.util.GregorianCalendar.YEAR, y);
            XDate date = new XDate(cal.getTime());

            if (date.compareTo(rset.getDate("FECHA0")) >= 0)
            {
                throw new java.sql.SQLException("Sólo se pueden depurar datos "
                                                + "de ejercicios anteriores.");
            }
            year = y;
            cutoffDate = date;
        }
    }

    protected Integer getPurgeYear()
    {
        if (year == null)
            throw new IllegalStateException("No se ha indicado el año.");
        return year;
    }

    protected XDate getCutoffDate()
    {
        if (cutoffDate == null)
            throw new IllegalStateException("No se ha calculado la fecha 12.");
        return cutoffDate;
    }

    public static void lockDatabase(client.jdbc.DatabaseCopier copier)
    throws java.sql.SQLException
    {
// Bloqueamos todas las tablas en exclusiva.
        try (java.sql.Statement st = copier.createStatement())
        {
            copier.reportStep("Bloqueando tablas...");
            st.executeUpdate("LOCK TABLE * IN EXCLUSIVE MODE");
        }
    }

    protected void lockDatabase()
    throws java.sql.SQLException
    {
        lockDatabase(this);
    }

    public static void writeCheckpoint(client.jdbc.DatabaseCopier copier)
    throws java.sql.SQLException
    {
        try (java.sql.Statement st = copier.createStatement())
        {
            // Commits the pending work before issuing CHECKPOINT.
            copier.commit();
            st.executeUpdate("CHECKPOINT");
        }
    }

    protected void writeCheckpoint()
    throws java.sql.SQLException
    {
        writeCheckpoint(this);
    }

/** Prepara una sentencia de borrado en la tabla 'table'. La sentencia
    necesitará los valores para el año, la serie y el número. */
    protected java.sql.PreparedStatement deleteYearRows(java.lang.String table)
    {
        final String query = "DELETE FROM " + table
            + " WHERE ANYO=? AND SERIE=? AND NUMERO=?";
        // The statement is not cached; the caller owns it and must close it.
        return prepare(query);
    }

    protected void purgeShipments()
        throws java.sql.SQLException
    {
        if (shipmentQuery == null)
        {
        // Envíos SII anteriores a la fecha de corte que no están
        // referenciados en SIIIVAREP ni en SIIIVASOP.
            final String query =
                "SELECT CODIGO FROM SIIENVIOS,"
                + "EXISTS('SELECT ENVIO FROM SIIIVAREP WHERE ENVIO=?',CODIGO) R,"
                + "EXISTS('SELECT ENVIO FROM SIIIVASOP WHERE ENVIO=?',CODIGO) S"
                + " WHERE NOT R.EXISTS AND NOT S.EXISTS"
                + " ORDER BY FECHA,CODIGO INDEX FECHA<?";

            shipmentQuery = prepare(query);
        }

        shipmentQuery.setObject(1, getCutoffDate());
        java.sql.ResultSet rset = shipmentQuery.executeQuery();
        int hits = 1;

        while (rset.next())
        {
            // hits starts at 1, so each progress report shows the number of the shipment being
            // deleted.
            reportCount("Depurando envíos SII", hits++);
            Integer key = (Integer)rset.getObject("CODIGO");
            deleteShipment(key);
        }
    }

    private void deleteShipment(Integer code)
    throws java.sql.SQLException
    {
        if (deleteShipmentStatement == null)
        {
            final String query = "DELETE FROM SIIENVIOS WHERE CODIGO=?";
            deleteShipmentStatement = prepare(query);
        }

        executeKeyUpdate(deleteShipmentStatement, code);
    }

    /**
     * Binds the key values to parameters 1, 2 and so on in order and returns the update count;
     * callers decide whether zero is an error.
     */
    public static int executeKeyUpdate(java.sql.PreparedStatement st,
                                        Object key)
    throws java.sql.SQLException
    {
        st.setObject(1, key);
        return st.executeUpdate();
    }

    public static int executeKeyUpdate(java.sql.PreparedStatement st,
                                        Object key1,
                                        Object key2,
                                        Object key3)
    throws java.sql.SQLException
    {
        st.setObject(1, key1);
        st.setObject(2, key2);
        st.setObject(3, key3);
        return st.executeUpdate();
    }

    public static int executeKeyUpdate(java.sql.PreparedStatement st,
                                        Object key1,
                                        Object key2,
                                        Object key3,
                                        Object key4)
    throws java.sql.SQLException
    {
        st.setObject(1, key1);
        st.setObject(2, key2);
        st.setObject(3, key3);
        st.setObject(4, key4);
        return st.executeUpdate();
    }

    private void checkCloseOverride()
    {
        // close is virtual, so this call reaches the most derived override. Only DataPurge.close
        // sets closed, so an override that skips super.close leaves it false and attach fails. The
        // SQLException is wrapped because attach declares none.
        try
        {
            closed = false;
            close();

            if (!closed)
            {
                throw new IllegalStateException("Una subclase de DEPURACION"
                    + " ha redefinido la función 'close'"
                    + " sin llamar a la de la superclase.");
            }
        }
        catch (java.sql.SQLException ex)
        {
            throw lib.util.Diagnostics.toRuntimeException(ex);
        }
    }

    @Override
    public void close()
    throws java.sql.SQLException
    {
        // Sets closed for checkCloseOverride and clears the year and cutoff, so setFiscalYear must
        // be called again before the next purge.
        closeQuietly(shipmentQuery);
        shipmentQuery = null;
        closeQuietly(deleteShipmentStatement);
        deleteShipmentStatement = null;
        closed = true;
        year = null;
        cutoffDate = null;
    }
} // class DataPurge
