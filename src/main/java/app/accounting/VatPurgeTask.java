/*
 * Purges rows from the IVAREP register (type C) or the IVASOP register (types P and A) for one
 * fiscal year, optionally limited to one contact. processArray records the arguments and rebuilds
 * all statements when the register side changes. It then locks, deletes the selected rows with
 * their SII and document rows, runs purgeShipments and writes a checkpoint. IVAREP rows that still
 * appear in IVAREPR are kept.
 */
package app.accounting;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

import lib.util.XArray;

public class VatPurgeTask extends DataPurge {

    /**
     * True when working on IVAREP; every table name in the prepared statements depends on it,
     * which is why changing it closes them all.
     */
    private boolean repercutido;
    private String ivaType;
    private Integer contactCode;
    /**
     * Remembers whether selectIvaStmt was built for the per-contact query, so switching between
     * modes rebuilds it.
     */
    private boolean selectByContact;

    private PreparedStatement selectIvaStmt;
    private PreparedStatement ivaDeleteStmt;
    private PreparedStatement rangeCheckStmt;
    private PreparedStatement pendingStmt;
    private PreparedStatement docIvaDeleteStmt, siiIvaDeleteStmt;

    @Override
    public void processArray(XArray args) throws SQLException {
        Iterator<Object> it = args.iterator();
        Integer year = (Integer)it.next();
        ivaType = (String)it.next();
        contactCode = (Integer)it.next();
        assert !it.hasNext();

        // Only C selects the IVAREP side; P and A both select IVASOP.
        boolean rep = "C".equals(ivaType);
        assert rep || "P".equals(ivaType) || "A".equals(ivaType);
        // Statements depend on the VAT side, so they are rebuilt when it changes
        if (repercutido != rep) {
            close();
            repercutido = rep;
        }

        setFiscalYear(year.intValue());
        lockDatabase();

        purgeIvaRows();
        if (repercutido)
            purgeIvaRows();

        purgeShipments();
        writeCheckpoint();
    }

    private void purgeIvaRows() throws SQLException {
        if (selectIvaStmt != null && selectByContact != (contactCode != null)) {
            closeQuietly(selectIvaStmt);
            selectIvaStmt = null;
        }
        // Example: with no contact, the query takes rows whose ANYO is below getPurgeYear(). With
        // contact 17 and type C, it takes IVAREP rows with CONTIP C, CONCOD 17 and FECHAREG before
        // the cutoff.
        if (selectIvaStmt == null) {
            selectByContact = contactCode != null;
            String table = repercutido? "IVAREP" : "IVASOP";
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT ANYO,SERIE,NUMERO FROM "+table);
            sql.append(" ORDER BY ");
            if (contactCode == null)
                sql.append("ANYO,SERIE,NUMERO INDEX ANYO<?");
            else {
                sql.append("CONTIP,CONCOD,FECHAREG,ANYO,SERIE,NUMERO ");
                sql.append("INDEX CONTIP=?,CONCOD=?,FECHAREG<?");
            }
            selectIvaStmt = prepare(sql.toString());
        }

        if (contactCode == null)
            selectIvaStmt.setObject(1, getPurgeYear());
        else {
            int i = 1;
            selectIvaStmt.setObject(i++, ivaType);
            selectIvaStmt.setObject(i++, contactCode);
            selectIvaStmt.setObject(i++, getCutoffDate());
        }
        ResultSet rset = selectIvaStmt.executeQuery();

        int count = 1;
        String type = repercutido? "repercutido" : "soportado";
        String title = "Depurando IVA "+type;
        while (rset.next()) {
            reportCount(title, count++);
            Integer year = (Integer)rset.getObject("ANYO");
            String serie = rset.getString("SERIE");
            Integer number = (Integer)rset.getObject("NUMERO");
            // IVAREP rows still referenced from IVAREPR by year, series and number are skipped
            // rather than deleted.
            if (repercutido && existsInRepercutido(year, serie, number))
                continue;
            deleteIvaRow(year, serie, number);
        }
    }

    /**
     * Only whether a first row exists matters, so the fetch size is 1.
     */
    public boolean existsInRepercutido(Integer year, String serie, Integer number) throws SQLException {
        if (rangeCheckStmt == null) {
            String sql =
                "SELECT RANYO FROM IVAREPR "+
                "ORDER BY RANYO,RSERIE,RNUMERO INDEX RANYO=?,RSERIE=?,RNUMERO=?";
            rangeCheckStmt = prepare(sql);
            rangeCheckStmt.setFetchSize(1);
        }

        int i = 1;
        rangeCheckStmt.setObject(i++, year);
        rangeCheckStmt.setObject(i++, serie);
        rangeCheckStmt.setObject(i++, number);
        return rangeCheckStmt.executeQuery().next();
    }

    /**
     * The three delete statements are built together on first use and run with the same key, the
     * SII and document tables before the main register row. Their counts are not checked, so
     * absent rows are allowed.
     */
    private void deleteIvaRow(Integer year, String serie, Integer number) throws SQLException {
        if (ivaDeleteStmt == null) {
            String siiTable = repercutido? "SIIIVAREP" : "SIIIVASOP";
            siiIvaDeleteStmt = deleteYearRows(siiTable);

            String docTable = repercutido? "DOCIVAREP" : "DOCIVASOP";
            docIvaDeleteStmt = deleteYearRows(docTable);

            String mainTable = repercutido? "IVAREP" : "IVASOP";
            ivaDeleteStmt = deleteYearRows(mainTable);
        }

        executeKeyUpdate(siiIvaDeleteStmt, year, serie, number);
        executeKeyUpdate(docIvaDeleteStmt, year, serie, number);
        executeKeyUpdate(ivaDeleteStmt, year, serie, number);
    }

    @Override
    public void close() throws SQLException {
        // Also called from processArray on a side change; nulling each field forces the statements
        // to be rebuilt with the new table names.
        super.close();

        closeQuietly(selectIvaStmt);
        selectIvaStmt = null;
        closeQuietly(ivaDeleteStmt);
        ivaDeleteStmt = null;
        closeQuietly(rangeCheckStmt);
        rangeCheckStmt = null;
        closeQuietly(pendingStmt);
        pendingStmt = null;
        closeQuietly(docIvaDeleteStmt);
        docIvaDeleteStmt = null;
        closeQuietly(siiIvaDeleteStmt);
        siiIvaDeleteStmt = null;
    }
}
