/*
 * Maintains the CUENTAS account tree. An account's level is the length of its code, and CACUM
 * names the account it accumulates into, which is a shorter prefix of its code. processArray locks
 * CUENTAS, loads the deepest level from PARCONT and dispatches INSERT, ACUMULAR or DELETE.
 * Inserting finds the parent and writes the row. It then either re-points existing descendants of
 * an intermediate account and sums their amounts into it, or adds a deepest-level account's
 * opening balances to every account up its CACUM chain. Deleting reverses both steps inside a
 * savepoint. Statements are prepared on first use, kept in fields and closed by close.
 */
package app.accounting;

public class AccountLedger
extends client.jdbc.SqlSession
{
// Static members
    private static final client.jdbc.SQLRowType columnType;
// Private members
    private java.sql.PreparedStatement insertStatement;
    private java.sql.PreparedStatement selectAccountStatement;
    private java.sql.PreparedStatement deleteStatement;
    private java.sql.PreparedStatement updateAccumCodeStatement;
    private java.sql.PreparedStatement updateRowStatement;
    private java.sql.PreparedStatement lockStatement;
    private java.sql.PreparedStatement accumulateStatement;
    private java.sql.PreparedStatement selectParentStatement;
    private java.sql.PreparedStatement selectChildrenStatement;

    /**
     * Deepest account level, read from PARCONT.NIVMOV. Zero means not loaded yet, so loadMaxLevel
     * queries it once per instance; close does not reset it.
     */
    private int maxLevel;

// Initializers
    static
    {
        columnType = new client.jdbc.SQLRowType();
        columnType.add("CODIGO", java.sql.Types.CHAR);
        columnType.add("NOMBRE", java.sql.Types.CHAR);
        columnType.add("IMPUTACION", java.sql.Types.CHAR);
        columnType.add("OBSERV", java.sql.Types.CHAR);
        columnType.add("NIVEL", java.sql.Types.INTEGER);
        columnType.add("CACUM", java.sql.Types.CHAR);
        columnType.add("DEBEANT", java.sql.Types.DECIMAL);
        columnType.add("HABERANT", java.sql.Types.DECIMAL);
        columnType.add("DEBEANT2", java.sql.Types.DECIMAL);
        columnType.add("HABERANT2", java.sql.Types.DECIMAL);
        columnType.add("RDEBE", java.sql.Types.DECIMAL);
        columnType.add("RHABER", java.sql.Types.DECIMAL);

        // Adds DEBE0, HABER0, DEBE1, HABER1 and so on up to HABER13, so each debit column is
        // directly followed by its credit column.
        for (int i = 0; i < 14; i++)
        {
            columnType.add("DEBE" + i, java.sql.Types.DECIMAL);
            columnType.add("HABER" + i, java.sql.Types.DECIMAL);
        }
    }
// Public methods
    @Override
    public void processArray(lib.util.XArray args)
    throws java.sql.SQLException
    {
        // args must hold exactly two items: the operation name and an XArray whose content depends
        // on it. INSERT takes all columns, ACUMULAR a code and four amounts, and DELETE a single
        // code.
        java.util.Iterator iter = args.iterator();
        java.lang.String operation = (java.lang.String)iter.next();
        lib.util.XArray values = (lib.util.XArray)iter.next();

        assert (iter.hasNext() == false);

        // The exclusive lock is taken before any read or write of CUENTAS. An unknown operation
        // also gets the lock before it fails.
        lockTable();
        loadMaxLevel();

        if (operation.equals("INSERT"))
        {
            insertValues(values);
        }
        else if (operation.equals("ACUMULAR"))
        {
            accumulateValues(values);
        }
        else
        {
            if (operation.equals("DELETE"))
            {
                deleteValues(values);
            }
            else
                throw new AssertionError();
        }
    }
/** Inserta una nueva cuenta en la tabla con todos los importes a cero. */
    public void insertAccount(java.lang.String code, java.lang.String name, java.lang.String notes)
        throws java.sql.SQLException
    {
        // maxLevel must be loaded because saveRow compares the level against it. This entry point
        // takes no table lock itself. IMPUTACION stays unset, and CACUM is filled in by
        // resolveParentCode during saveRow.
        loadMaxLevel();
        int level = code.length();
        assert (level > 0 && level <= maxLevel);
        client.jdbc.SQLRow row = new client.jdbc.SQLRow(columnType);
        row.set("CODIGO", code);
        row.set("NOMBRE", name);
        row.set("OBSERV", notes);
        row.set("NIVEL", level);
        row.set("DEBEANT", DecimalConstants.ZERO);
        row.set("HABERANT", DecimalConstants.ZERO);
        row.set("DEBEANT2", DecimalConstants.ZERO);
        row.set("HABERANT2", DecimalConstants.ZERO);
        row.set("RDEBE", DecimalConstants.ZERO);
        row.set("RHABER", DecimalConstants.ZERO);

        for (int i = 0; i < 14; i++)
        {
            row.set("DEBE" + i, DecimalConstants.ZERO);
            row.set("HABER"+i, DecimalConstants.ZERO);
        }
        // For a deepest-level account, the zero balances still walk the whole CACUM chain, so
        // every ancestor must exist or accumulateBalances throws.
        saveRow(row);
    }

    private void lockTable()
    throws java.sql.SQLException
    {
        final String LOCK_TABLE = "LOCK TABLE CUENTAS IN EXCLUSIVE MODE";

        if (lockStatement == null)
            lockStatement = prepare(LOCK_TABLE);

        // Runs on every processArray call; the statement is prepared once and re-run.
        lockStatement.executeUpdate();
    }

    private void loadMaxLevel()
    throws java.sql.SQLException
    {
        if (maxLevel == 0)
        {
            final String SELECT_PARCONT =
                "SELECT NIVMOV FROM PARCONT WHERE CODIGO=1";

            try (java.sql.PreparedStatement st = prepare(SELECT_PARCONT))
            {
                java.sql.ResultSet rset = st.executeQuery();
                // Assumes PARCONT has a row with CODIGO 1; the result of next() is not checked.
                rset.next();
                maxLevel = rset.getInt("NIVMOV");
            }
        }
    }

    private void insertValues(lib.util.XArray values)
    throws java.sql.SQLException
    {
        client.jdbc.SQLRow row = toRow(values);
        saveRow(row);
    }

    private void saveRow(client.jdbc.SQLRow row)
    throws java.sql.SQLException
    {
        int level = row.getInt("NIVEL");

        // The parent must be resolved before the insert so that the stored row carries CACUM.
        // propagateChildren also compares each descendant's CACUM with this value.
        resolveParentCode(row);
        insertRow(row);

        // Levels 1 to 4 need nothing more. Example with maxLevel 7: code 43000 (level 5) takes
        // over descendants such as 4300001, while code 4300001 (level 7) adds its four opening
        // balances to 43000 and every account above it.
        if (level > 4 && level < maxLevel)
        {
        // Al insertar una partida que no es de nivel 'maxLevel', debemos
        // cambiar el código de cuenta acumulada de todas las cuentas
        // "hijas". Es decir, las cuentas cuyo código comienza por el código
        // de la partida que estamos insertando.
            propagateChildren(row);
        }
        else if (level == maxLevel)
        {
            accumulateBalances(row.getString("CACUM"),
                                row.getBigDecimal("DEBEANT"),
                                row.getBigDecimal("HABERANT"),
                                row.getBigDecimal("DEBEANT2"),
                                row.getBigDecimal("HABERANT2"));
        }
    }

    private client.jdbc.SQLRow toRow(lib.util.XArray values)
    {
        // values must list one value per column in columnType order, and each is stored by 1-based
        // position. Whatever value is supplied for NIVEL is ignored and replaced below.
        assert (values.size() == columnType.getColumnCount());
        client.jdbc.SQLRow row = new client.jdbc.SQLRow(columnType);

        for (int i = 0; i < columnType.getColumnCount(); i++)
            row.set(i+1, values.get(i));

        // El nivel se calcula como la longitud del código de cuenta
        int level = row.getString("CODIGO").length();
        assert (level > 0 && level <= maxLevel);
        row.set("NIVEL", level);
        return row;
    }

    private void resolveParentCode(client.jdbc.SQLRow row)
    throws java.sql.SQLException
    {
        int level = row.getInt("NIVEL");

        if (level == 1) // si la cuenta es de nivel 1, no tiene cuenta acumulada.
            return; // La cuenta acumulada es nula.

        final String SELECT_CUENTAS =
            "SELECT CODIGO FROM CUENTAS ORDER BY NIVEL,CODIGO "
            + "INDEX NIVEL=?,CODIGO=?";

        if (selectParentStatement == null)
            selectParentStatement = prepare(SELECT_CUENTAS);

        java.lang.String code = row.getString("CODIGO");
        java.lang.String parentCode = null;
        boolean found = false;

        if (level > 4)
        {
        // Si el nivel es mayor que 4, buscamos la cuenta acumulada más
        // cercana, bajando nivel a nivel hasta el nivel 4. En otro caso,
        // sólo buscamos la cuenta del nivel inmediatamente inferior.
            do
            {
                // Example: code 4300001 (level 7) tries 430000 at level 6, 43000 at level 5 and
                // 4300 at level 4, stopping at the first that exists. The loop never tries below
                // level 4.
                level--;
                parentCode = code.substring(0, level);
                selectParentStatement.setInt(1, level);
                selectParentStatement.setString(2, parentCode);

                if (selectParentStatement.executeQuery().next())
                {
                    found = true;
                    break;
                }
            } while (level > 4);
        }
        else
        {
            // Levels 2 to 4 accept only the prefix one character shorter; for example, code 430
            // needs account 43 at level 2.
            level--;
            parentCode = code.substring(0, level);
            selectParentStatement.setInt(1, level);
            selectParentStatement.setString(2, parentCode);
            if (selectParentStatement.executeQuery().next())
                found = true;
        }

        // level now holds the last level tried, so a failed search from level 5 or above always
        // reports level 4.
        if (!found)
        {
            throw new java.sql.SQLException("No existe una cuenta de nivel"
                                            + " " + level
                                            + " para '"
                                            + code
                                            + "'.");
        }

        // CACUM becomes the nearest existing prefix, which may skip intermediate levels that have
        // no account.
        row.set("CACUM", parentCode);
    }

    private void insertRow(client.jdbc.SQLRow row)
    throws java.sql.SQLException
    {
        if (insertStatement == null)
        {
// Create the INSERT statement
            StringBuilder sql = new StringBuilder();
            // Builds INSERT INTO CUENTAS (CODIGO,NOMBRE,...) VALUES (?,?,...) with one placeholder
            // per column in columnType order, so parameter i binds column i.
            sql.append("INSERT INTO CUENTAS (" + columnType.getName(1));

            for (int i = 2; i <= columnType.getColumnCount(); i++)
                sql.append("," + columnType.getName(i));

            sql.append(") VALUES (?");

            for (int i = 2; i <= columnType.getColumnCount(); i++)
                sql.append(",?");

            sql.append(")");
            insertStatement = prepare(sql.toString());
        }

        for (int i = 1; i <= columnType.getColumnCount(); i++)
            insertStatement.setObject(i, row.get(i));

        insertStatement.executeUpdate();
    }

    private void propagateChildren(client.jdbc.SQLRow row)
    throws java.sql.SQLException
    {
        int level = row.getInt("NIVEL");

        // Same bounds as the check in saveRow: nothing happens for levels 1 to 4 or for the
        // deepest level.
        if (level <= 4 || level == maxLevel)
            return;

        java.lang.String code = row.getString("CODIGO");
        java.lang.String accumCode = row.getString("CACUM");
        client.jdbc.SQLRow childRow = new client.jdbc.SQLRow(columnType);

        // Scans deeper levels one at a time and stops after the first level that holds any
        // descendant. Example: inserting 43000 under 4300 when no level-6 code starts with 43000
        // but 4300001 does. Level 6 finds nothing, then level 7 re-points 4300001 to 43000 and
        // adds its amounts.
        for (int childLevel = level + 1; childLevel <= maxLevel; childLevel++)
        {
            boolean found = false;
            // Rows come from childLevel with codes greater than code, in code order, so
            // descendants come first and the first code without the prefix ends the scan.
            java.sql.ResultSet rset = selectChildren(code, childLevel);

            while (rset.next())
            {
                java.lang.String childCode = rset.getString(1);

            // Hemos recorrido todos los códigos descendientes de 'code'.
            // Termina el bucle.
                if (childCode.startsWith(code) == false)
                    break;

            // La cuenta descendiente tiene que acumular en la misma cuenta
            // que 'row'.
                if (rset.getString("CACUM").equals(accumCode) == false)
                    throw new java.sql.SQLException();

                // The descendant now accumulates into the newly inserted account instead of its
                // former parent.
                setAccumCode(childCode, code);
                found = true;

            // Leemos la cuenta descendiente y sumamos sus importes a la
            // cuenta padre.
                childRow.set("CODIGO", childCode);
                // loadRow overwrites every column of the reused childRow, so nothing carries over
                // from the previous descendant.
                loadRow(childCode, childRow);
                addTotals(row, childRow);
            }

            if (found)
            {
            // Actualizamos los importes acumulados a la cuenta 'row'
                updateRow(row);
                // The summed totals are written once after the whole level, and then the scan
                // ends.
                break;
            }
        }
    }


    private void addTotals(client.jdbc.SQLRow parent, client.jdbc.SQLRow child)
    {
        // Adds every column from DEBEANT (position 7) to the last, the 34 amount columns, from
        // child into parent. Each must be non-null in both rows or the BigDecimal addition fails.
        final int DEBEANT = 7;
        assert (DEBEANT == columnType.getId("DEBEANT"));

        for (int i = DEBEANT; i <= columnType.getColumnCount(); i++)
        {
            java.math.BigDecimal value = child.getBigDecimal(i);
            parent.set(i, parent.getBigDecimal(i).add(value));
        }
    }

    private void updateRow(client.jdbc.SQLRow row)
    throws java.sql.SQLException
    {
        final int DEBEANT = 7;
        assert (DEBEANT == columnType.getId("DEBEANT"));

        if (updateRowStatement == null)
        {
            StringBuilder sql = new StringBuilder();
            // Produces UPDATE CUENTAS SET DEBEANT=?,HABERANT=?,...,HABER13=? WHERE CODIGO=?, with
            // 34 amount placeholders followed by the code as parameter 35.
            sql.append("UPDATE CUENTAS SET ")
                .append(columnType.getName(DEBEANT));

            for (int i = DEBEANT+1; i <= columnType.getColumnCount(); i++)
                sql.append("=?,").append(columnType.getName(i));

            sql.append("=? WHERE CODIGO=?");
            updateRowStatement = prepare(sql.toString());
        }

        int argIdx = 1;

        for (int i = DEBEANT; i <= columnType.getColumnCount(); i++)
            updateRowStatement.setObject(argIdx++, row.get(i));

        updateRowStatement.setObject(argIdx++, row.get("CODIGO"));

        // Zero rows updated means the code does not exist, and it is reported as an error.
        if (updateRowStatement.executeUpdate() == 0)
            throw new java.sql.SQLException();
    }

    private void accumulateValues(lib.util.XArray values)
    throws java.sql.SQLException
    {
        java.lang.String code;
        java.math.BigDecimal debeAnt;
        java.math.BigDecimal haberAnt;
        java.math.BigDecimal debeAnt2;
        java.math.BigDecimal haberAnt2;

        // values holds the account code followed by DEBEANT, HABERANT, DEBEANT2 and HABERANT2, in
        // that order.
        java.util.Iterator iter = values.iterator();
        code = (java.lang.String)iter.next();
        debeAnt = (java.math.BigDecimal)iter.next();
        haberAnt = (java.math.BigDecimal)iter.next();
        debeAnt2 = (java.math.BigDecimal)iter.next();
        haberAnt2 = (java.math.BigDecimal)iter.next();
        assert (iter.hasNext() == false);

        // Only the account's CACUM is used here: the amounts go to its ancestors, not to the
        // account itself.
        java.sql.ResultSet row = selectAccount(code);
        accumulateBalances(row.getString("CACUM"),
                            debeAnt,
                            haberAnt,
                            debeAnt2,
                            haberAnt2);
    }

    /**
     * Adds the four deltas to accumCode, then to each account above it, following CACUM upward
     * until a null CACUM ends the walk; negative deltas subtract. Example: starting at 43000, the
     * updates hit 43000, 4300, 430, 43 and 4. A null accumCode updates nothing.
     */
    public void accumulateBalances(java.lang.String accumCode,
                                    java.math.BigDecimal debeAnt,
                                    java.math.BigDecimal haberAnt,
                                    java.math.BigDecimal debeAnt2,
                                    java.math.BigDecimal haberAnt2)
    throws java.sql.SQLException
    {
        final String UPDATE = "UPDATE CUENTAS SET "
            + "DEBEANT=DEBEANT+?,"
            + "HABERANT=HABERANT+?,"
            + "DEBEANT2=DEBEANT2+?,"
            + "HABERANT2=HABERANT2+? "
            + "WHERE CODIGO=?";

        if (accumulateStatement == null)
            accumulateStatement = prepare(UPDATE);

        // The four amounts are bound once; only parameter 5, the code, changes on each step up the
        // chain.
        int argIdx = 1;
        accumulateStatement.setObject(argIdx++, debeAnt);
        accumulateStatement.setObject(argIdx++, haberAnt);
        accumulateStatement.setObject(argIdx++, debeAnt2);
        accumulateStatement.setObject(argIdx++, haberAnt2);

        while (accumCode != null)
        {
            accumulateStatement.setObject(argIdx, accumCode);

            // Each step must touch exactly one row. When a step throws, the updates already made
            // to lower levels are not undone by this method.
            if (accumulateStatement.executeUpdate() != 1)
                throw new java.sql.SQLException("CUENTAS : no se ha podido acumular");

            // Reads the next parent from the account just updated. selectAccount re-executes its
            // shared statement, replacing any earlier result set from it.
            accumCode = selectAccount(accumCode).getString("CACUM");
        }
    }

    private void deleteValues(lib.util.XArray code)
    throws java.sql.SQLException
    {
        // The DELETE payload is a single account code.
        assert (code.size() == 1);
        deleteAccount((java.lang.String)code.get(0));
    }

    public void deleteAccount(java.lang.String code)
    throws java.sql.SQLException
    {
        // Usable without processArray: it loads maxLevel itself but takes no table lock.
        loadMaxLevel();
        int level = code.length();
        // All needed values are copied out now, because later selectAccount calls re-execute the
        // same statement and replace this result set.
        java.sql.ResultSet row = selectAccount(code);
        java.lang.String accumCode = row.getString("CACUM");
        java.math.BigDecimal debeAnt = row.getBigDecimal("DEBEANT");
        java.math.BigDecimal haberAnt = row.getBigDecimal("HABERANT");
        java.math.BigDecimal debeAnt2 = row.getBigDecimal("DEBEANT2");
        java.math.BigDecimal haberAnt2 = row.getBigDecimal("HABERANT2");

        // Everything below runs under this savepoint. On any exception the finally block rolls
        // back to it; on success it is released and nulled so the finally does nothing.
        java.sql.Savepoint save = setSavepoint();

        try
        {
// Check if we must re-parent all children of this account
            if (level > 4 && level < maxLevel)
            {
                // As in propagateChildren, only the nearest deeper level that holds descendants is
                // processed. Each descendant there must accumulate into the deleted code and is
                // moved to the deleted account's own CACUM; for example, deleting 43000 with CACUM
                // 4300 moves 4300001 back to 4300.
                for (int childLevel = level + 1;
                        childLevel <= maxLevel;
                        childLevel++)
                {
                    java.sql.ResultSet rset =
                        selectChildren(code, childLevel);

                    boolean found = false;

                    while (rset.next())
                    {
                        java.lang.String childCode = rset.getString("CODIGO");

                    // Los códigos que no comienzan por el código de la
                    // cuenta que se desea eliminar ya no son descendientes:
                    // salimos del bucle.
                        if (childCode.startsWith(code) == false)
                            break;

                    // La cuenta descendiente tiene que acumular en 'code'
                        if (rset.getString("CACUM").equals(code) == false)
                            throw new java.sql.SQLException();

                        found = true;

                    // Actualizamos la cuenta acumulada de la cuenta
                    // descendente
                        setAccumCode(childCode, accumCode);
                    }

                    if (found == true)
                        break;
                }
            }

            // Only deepest-level accounts added their balances up the chain in saveRow, so only
            // they subtract them here. Accounts of levels 1 to 4 are just removed.
            if (level == maxLevel)
            {
            // Restamos los saldos anteriores
                accumulateBalances(accumCode, debeAnt.negate(),
                                    haberAnt.negate(),
                                    debeAnt2.negate(),
                                    haberAnt2.negate());
            }

        // Eliminamos la fila
            removeAccount(code);
            releaseSavepoint(save);
            save = null;
        }
        finally
        {
            if (save != null)
                rollbackTo(save);
        }
    }

    private void loadRow(java.lang.String code, client.jdbc.SQLRow row)
    throws java.sql.SQLException
    {
        // Copies every column by position, which relies on selectAccount listing columns in
        // columnType order.
        java.sql.ResultSet rset = selectAccount(code);

        for (int i = 1; i <= columnType.getColumnCount(); i++)
            row.set(i, rset.getObject(i));
    }

    private java.sql.ResultSet selectAccount(java.lang.String code)
    throws java.sql.SQLException
    {
        if (selectAccountStatement == null)
        {
            // Selects all 40 columns in columnType order, so result positions match the SQLRow
            // layout.
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT ");
            sql.append(columnType.getName(1));

            for (int i = 2; i <= columnType.getColumnCount(); i++)
                sql.append("," + columnType.getName(i));

            sql.append(" FROM CUENTAS WHERE CODIGO=?");
            selectAccountStatement = prepare(sql.toString());
        }

        selectAccountStatement.setObject(1, code);
        java.sql.ResultSet rset = selectAccountStatement.executeQuery();
        // Returns the result set positioned on the matching row. next() is not checked, so callers
        // assume the code exists.
        rset.next();
        return rset;
    }

    private java.sql.ResultSet selectChildren(java.lang.String code, int level)
    throws java.sql.SQLException
    {
        // Returns accounts at the given level whose code sorts after code, ordered by code,
        // together with their CACUM. Descendants of code sort immediately after it, so callers
        // stop at the first code without that prefix.
        final String SELECT_CHILDREN =
            "SELECT CODIGO,CACUM FROM CUENTAS "
            + "ORDER BY NIVEL,CODIGO "
            + "INDEX NIVEL=?,CODIGO>?";

        if (selectChildrenStatement == null)
            selectChildrenStatement = prepare(SELECT_CHILDREN);

        selectChildrenStatement.setObject(1, level);
        selectChildrenStatement.setObject(2, code);
        return selectChildrenStatement.executeQuery();
    }

    private void setAccumCode(java.lang.String code,
                                java.lang.String accumCode)
    throws java.sql.SQLException
    {
        final String UPDATE_CUENTAS = "UPDATE CUENTAS SET CACUM=? WHERE CODIGO=?";

        if (updateAccumCodeStatement == null)
            updateAccumCodeStatement = prepare(UPDATE_CUENTAS);

        updateAccumCodeStatement.setObject(1, accumCode);
        updateAccumCodeStatement.setObject(2, code);

        // Zero rows updated means the code does not exist, and it is reported as an error.
        if (updateAccumCodeStatement.executeUpdate() == 0)
            throw new java.sql.SQLException();
    }

    private void removeAccount(java.lang.String code)
    throws java.sql.SQLException
    {
        final String DELETE_CUENTAS = "DELETE FROM CUENTAS WHERE CODIGO=?";

        if (deleteStatement == null)
            deleteStatement = prepare(DELETE_CUENTAS);

        deleteStatement.setObject(1, code);
        // The deleted row count is not checked here.
        deleteStatement.executeUpdate();
    }

    @Override
    public void close()
    throws java.sql.SQLException
    {
        // Closes each cached statement and resets its field so the next use prepares it again;
        // maxLevel keeps its value.
        closeQuietly(insertStatement);
        insertStatement = null;
        closeQuietly(selectAccountStatement);
        selectAccountStatement = null;
        closeQuietly(deleteStatement);
        deleteStatement = null;
        closeQuietly(updateAccumCodeStatement);
        updateAccumCodeStatement = null;
        closeQuietly(updateRowStatement);
        updateRowStatement = null;
        closeQuietly(lockStatement);
        lockStatement = null;
        closeQuietly(accumulateStatement);
        accumulateStatement = null;
        closeQuietly(selectParentStatement);
        selectParentStatement = null;
        closeQuietly(selectChildrenStatement);
        selectChildrenStatement = null;
    }
} // class AccountLedger
