/*
 * Purges collections and, optionally, remittances up to the fiscal year cutoff. processArray takes
 * a year and a flag. It sets the year, which also checks the user, then locks every table. It
 * deletes situation '2' collections that belong to no group and have no COBROSTAL or COBROSREM
 * row, together with their group members, then commits and checkpoints. With the flag set, it
 * locks again and deletes each remittance whose collections all pass the situation test, along
 * with its links and those collections.
 */
package app.accounting;

import java.util.ArrayList;

/** Depuración de cobros y remesas de ejercicios anteriores */
public class ReceiptPurge
extends DataPurge
{
// Private members
    private java.sql.PreparedStatement collectionQuery;
    private java.sql.PreparedStatement deleteCollectionStatement;
    private java.sql.PreparedStatement selectByGroupStatement;
    private java.sql.PreparedStatement remittanceQuery;
    private java.sql.PreparedStatement deleteRemittanceStatement;
    private java.sql.PreparedStatement remittanceDetailQuery;
    private java.sql.PreparedStatement deleteRemittanceDetailStatement;

// Public methods
    @Override
    public void processArray(lib.util.XArray args)
    throws java.sql.SQLException
    {
        // args must be exactly the year as an Integer and the remittance flag as a Boolean.
        // setFiscalYear runs before any lock, so a bad year or user fails early.
        java.util.Iterator iter = args.iterator();
        int year = (Integer)iter.next();
        setFiscalYear(year);
        boolean deleteRemittances = (Boolean)iter.next();
        assert (!iter.hasNext());

// Bloqueamos todas las tablas en exclusiva
        lockDatabase();
// Eliminamos los cobros depurables
        purgeCollections();
        writeCheckpoint();

        if (deleteRemittances)
        {
            // writeCheckpoint has committed the first phase, and the lock is requested again
            // before the second phase starts.
            lockDatabase();
            purgeRemittances();
            writeCheckpoint();
        }
    }

    private void purgeCollections()
    throws java.sql.SQLException
    {
        if (collectionQuery == null)
        {
            // The *= outer joins combined with the =NULL tests keep only collections that have no
            // COBROSTAL or COBROSREM row. GRUPO=NULL excludes group members, and only situation
            // '2' with a due date before the cutoff qualifies.
            final String query = "SELECT CODIGO FROM COBROS,COBROSTAL T,"
                + "COBROSREM R WHERE CODIGO*=T.COBRO AND CODIGO*=R.COBRO"
                + " AND T.COBRO=NULL AND R.COBRO=NULL AND GRUPO=NULL"
                + " ORDER BY SITUACION,FECHAVEN,CLIENTE,CODIGO"
                + " INDEX SITUACION='2',"
                + "FECHAVEN<?";

            collectionQuery = prepare(query);
        }

        int hits = 1;
        boolean loop = true;

        // Re-runs the query after every pass that deleted something and stops after a pass that
        // finds no rows; hits keeps counting across passes.
        while (loop)
        {
            loop = false;
            collectionQuery.setObject(1, getCutoffDate());
            java.sql.ResultSet rset = collectionQuery.executeQuery();

            while (rset.next())
            {
                reportCount("Depurando cobros", hits++);
                Integer key = (Integer)rset.getObject("CODIGO");
                // Collections whose GRUPO is this collection are deleted before the collection
                // itself.
                deleteGrouped(key);
                deleteCollection(key);
                loop = true;
            }
        }
    }

    private void deleteGrouped(Integer key)
    throws java.sql.SQLException
    {
        if (selectByGroupStatement == null)
        {
            final String query = "SELECT CODIGO FROM COBROS ORDER BY GRUPO"
                + " INDEX GRUPO=?";
            selectByGroupStatement = prepare(query);
        }

        selectByGroupStatement.setObject(1, key);
        java.sql.ResultSet rset = selectByGroupStatement.executeQuery();

        while (rset.next())
        {
            deleteCollection((Integer)rset.getObject("CODIGO"));
        }
    }

    private void deleteCollection(Integer code)
    throws java.sql.SQLException
    {
        if (deleteCollectionStatement == null)
        {
            final String query = "DELETE FROM COBROS WHERE CODIGO=?";
            deleteCollectionStatement = prepare(query);
        }

        // A missing row is raised as an AssertionError, not as an SQLException.
        if (executeKeyUpdate(deleteCollectionStatement, code) == 0)
            throw new AssertionError();
    }

    private void purgeRemittances()
    throws java.sql.SQLException
    {
        if (remittanceQuery == null)
        {
        // Remesas hasta la fecha de corte
            final String query = "SELECT CODIGO FROM REMESAS WHERE FECHA<=?"
                + " ORDER BY CODIGO";
            remittanceQuery = prepare(query);
        }

        int hits = 1;
        boolean loop = true;

        // Repeats while a pass purges at least one remittance. Remittances rejected by
        // purgeRemittance come back in later passes, and the loop ends on the first pass that
        // purges none.
        while (loop)
        {
            loop = false;
            remittanceQuery.setObject(1, getCutoffDate());
            java.sql.ResultSet rset = remittanceQuery.executeQuery();

            while (rset.next())
            {
                reportCount("Depurando remesas", hits++);
                Integer key = (Integer)rset.getObject("CODIGO");

                if (purgeRemittance(key))
                    loop = true;
            }
        }
    }

    private boolean purgeRemittance(Integer key)
    throws java.sql.SQLException
    {
        // All detail rows are checked before anything is deleted, so a rejected remittance is left
        // untouched.
        java.sql.ResultSet rset = selectRemittanceDetails(key);
        ArrayList<Integer> codecobrArray = new ArrayList<>();

        while (rset.next())
        {
            String situacion = rset.getString("C.SITUACION");

        // Si algún cobro no es de situación '2', ni de situación '3' sin
        // impagados, no se toca la remesa
            if (!"2".equals(situacion)
                && (!"3".equals(situacion)
                    || rset.getBoolean("I.EXISTS") == true))
            {
                return false;
            }

            Integer codecobro = (Integer)rset.getObject("COBRO");
            codecobrArray.add(codecobro);
        }

        if (deleteRemittanceDetailStatement == null)
        {
            final String query = "DELETE FROM COBROSREM WHERE REMESA=?";
            deleteRemittanceDetailStatement = prepare(query);
        }

        // The COBROSREM links are removed before the collections they point to. A remittance with
        // no detail rows deletes nothing here and is itself removed below.
        executeKeyUpdate(deleteRemittanceDetailStatement, key);

        for (Integer codecobr : codecobrArray)
        {
            deleteGrouped(codecobr);
            deleteCollection(codecobr);
        }

        if (deleteRemittanceStatement == null)
        {
            final String query = "DELETE FROM REMESAS WHERE CODIGO=?";
            deleteRemittanceStatement = prepare(query);
        }

        if (executeKeyUpdate(deleteRemittanceStatement, key) == 0)
            throw new AssertionError();

        // Returning true makes purgeRemittances run another pass.
        return true;
    }

    private java.sql.ResultSet selectRemittanceDetails(Integer remittanceId)
    throws java.sql.SQLException
    {
        if (remittanceDetailQuery == null)
        {
            // The question mark in the quoted subquery belongs to a string literal, so the only
            // bound parameter is REMESA=?. I.EXISTS is true when some collection has IMPAGADO
            // equal to this COBRO.
            final String query =
                "SELECT COBRO,C.SITUACION,I.EXISTS FROM COBROSREM,COBROS C,"
                + "EXISTS('SELECT IMPAGADO FROM COBROS WHERE IMPAGADO=?',COBRO)"
                + " I"
                + " WHERE COBRO=C.CODIGO"
                + " ORDER BY REMESA"
                + " INDEX REMESA=?";

            remittanceDetailQuery = prepare(query);
        }

        remittanceDetailQuery.setObject(1, remittanceId);
        return remittanceDetailQuery.executeQuery();
    }

    @Override
    public void close()
    throws java.sql.SQLException
    {
        // super.close runs first so that checkCloseOverride sees closed set; then this class's
        // statements are closed and reset.
        super.close();
        closeQuietly(collectionQuery);
        collectionQuery = null;
        closeQuietly(deleteCollectionStatement);
        deleteCollectionStatement = null;
        closeQuietly(selectByGroupStatement);
        selectByGroupStatement = null;
        closeQuietly(remittanceQuery);
        remittanceQuery = null;
        closeQuietly(deleteRemittanceStatement);
        deleteRemittanceStatement = null;
        closeQuietly(remittanceDetailQuery);
        remittanceDetailQuery = null;
        closeQuietly(deleteRemittanceDetailStatement);
        deleteRemittanceDetailStatement = null;
    }
}
