/*
 * Finds which source document produced a given accounting entry by probing, in a fixed order,
 * tables that store an entry code: IVAREP, IVASOP, CAJASPVH, AMORLIN, ORDENESPAGO, REMESAS and
 * TALONARIO. processArray chains the checks with short-circuit evaluation, so the first table
 * holding a matching row wins and fills the shared row, which fetchRow hands out once. Each check
 * prepares its statement lazily through buildIndexedQuery and keeps it until close, which nulls
 * them all. The two VAT checks also try to resolve the matching record in VENFACTURAS or
 * COMFACTURAS when those tables exist.
 */
package app.accounting;

import client.jdbc.RowTypedSession;
import client.jdbc.SQLRow;
import client.jdbc.SQLRowType;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

import lib.util.XArray;

/**
 * Returns the document that generated an asiento, if any. */
public class EntryDocumentLookup extends RowTypedSession {

    /**
     * Reused for every lookup. Every path that returns true calls saveDocumentRow first, and
     * fetchRow returns this row only when found is set, so values left from an earlier lookup are
     * never sent.
     */
    private final SQLRow row = newRowOf(rowType);

    private PreparedStatement ivaRepStatement;
    /**
     * Null when VENFACTURAS does not exist. checkCashBox also reads this null as the signal to
     * skip CAJASPVH.
     */
    private PreparedStatement ivaRepInvoiceCheck;
    private PreparedStatement ivaSopStatement;
    /**
     * Null when COMFACTURAS does not exist, in which case an IVASOP match is reported with its own
     * key.
     */
    private PreparedStatement ivaSopInvoiceCheck;
    private PreparedStatement cashBoxStatement;
    private PreparedStatement amortizationStatement;
    private PreparedStatement remittanceStatement;
    private PreparedStatement paymentOrderStatement;
    private PreparedStatement receiptIssueStatement;
    private PreparedStatement receiptCarryStatement;
    /**
     * Set by processArray and cleared by fetchRow, so each lookup yields at most one row.
     */
    private boolean found;

    /**
     * The order of the checks matters. checkCashBox asserts that ivaRepStatement is already
     * prepared and reuses the VENFACTURAS probe, which holds because checkIvaRep is always
     * evaluated first.
     */
    @Override
    public void processArray(XArray args) throws SQLException {

        // Get the entry's code
        assert args.size() == 1;
        // The single argument is the entry code; an argument of another type fails here with
        // ClassCastException.
        Integer entryId = (Integer) args.get(0);

        // Look for the document that generated the apunte
            
            found = checkIvaRep(entryId)
                            || checkIvaSop(entryId)
                            || checkCashBox(entryId)
                            || checkAmortization(entryId)
                            || checkPaymentOrder(entryId)
                            || checkRemittance(entryId)
                            || checkReceiptIssue(entryId);
        
    }

    private boolean checkIvaRep(Integer entryId) throws SQLException {

        // Run the statement on IVAREP
        if (ivaRepStatement == null) {
        
            // Yields SELECT ANYO,SERIE,NUMERO FROM IVAREP ORDER BY ASIENTO INDEX ASIENTO=?, and
            // only its first row is used.
            ivaRepStatement = buildIndexedQuery("IVAREP", "ANYO,SERIE,NUMERO", "ASIENTO");
    
            // The table check runs only when the statement is first prepared. A VENFACTURAS table
            // created later is seen only after close has cleared the statements.
            if (tableExists("VENFACTURAS"))
                ivaRepInvoiceCheck = prepare("SELECT ANYO FROM VENFACTURAS "
                                           + "WHERE ANYO=? AND SERIE=? AND NUMERO=?");
        }
        ResultSet ivarep = executeFor(ivaRepStatement, entryId);
        // No IVAREP row makes processArray move on to the IVASOP check.
        if (!ivarep.next())
            return false;

        // Fetch the real document if possible
        if (ivaRepInvoiceCheck != null) {
            int c = 1;
            // The IVAREP key values are bound in the same order as the ANYO, SERIE, NUMERO
            // conditions of the VENFACTURAS query.
            ivaRepInvoiceCheck.setObject(c++, ivarep.getObject("ANYO"));
            ivaRepInvoiceCheck.setObject(c++, ivarep.getObject("SERIE"));
            ivaRepInvoiceCheck.setObject(c++, ivarep.getObject("NUMERO"));
            if (ivaRepInvoiceCheck.executeQuery().next()) {
                // Reported as VENFACTURAS but filled from the IVAREP result set. CLAVE therefore
                // stays ANYO,SERIE,NUMERO, the same keys the invoice was matched on.
                saveDocumentRow("VENFACTURAS", ivarep);
                return true;
            }
        }

        // Store the IVAREP row and exit
        saveDocumentRow("IVAREP", ivarep);
        return true;
    }

    private boolean checkIvaSop(Integer entryId) throws SQLException {

        // Run the statement on IVASOP
        if (ivaSopStatement == null) {

            ivaSopStatement = buildIndexedQuery("IVASOP", "ANYO,SERIE,NUMERO", "ASIENTO");
            if (tableExists("COMFACTURAS"))
                ivaSopInvoiceCheck = prepare("SELECT PROVEEDOR,FECHA,NUMERO "
                                           + "FROM COMFACTURAS "
                                           + "WHERE IVAANYO=? AND IVASERIE=? AND IVANUMERO=?");
        }
        ResultSet ivasop = executeFor(ivaSopStatement, entryId);
        if (!ivasop.next())
            return false;

        // Fetch the real document if possible
        if (ivaSopInvoiceCheck != null) {
            int c = 1;
            // COMFACTURAS is matched through its IVAANYO, IVASERIE and IVANUMERO columns against
            // the IVASOP key.
            ivaSopInvoiceCheck.setObject(c++, ivasop.getObject("ANYO"));
            ivaSopInvoiceCheck.setObject(c++, ivasop.getObject("SERIE"));
            ivaSopInvoiceCheck.setObject(c++, ivasop.getObject("NUMERO"));
            ResultSet comfac = ivaSopInvoiceCheck.executeQuery();
            if (comfac.next()) {
                // Unlike the sales case, the purchase record is stored with its own columns, so
                // CLAVE becomes PROVEEDOR,FECHA,NUMERO.
                saveDocumentRow("COMFACTURAS", comfac);
                return true;
            }
        }

        // Store the IVASOP row and exit
        saveDocumentRow("IVASOP", ivasop);
        return true;
    }

    private boolean checkCashBox(Integer entryId) throws SQLException {

        // Run the CAJASPVH statement
        assert ivaRepStatement != null;
        // Without VENFACTURAS, CAJASPVH is never searched and the lookup falls through to AMORLIN.
        if (ivaRepInvoiceCheck == null)
            // There is no VENFACTURAS table
            return false;
        if (cashBoxStatement == null) {
            
                cashBoxStatement = buildIndexedQuery("CAJASPVH", "ALMACEN,NUMERO,FECHA", "ASIENTO");
            
        }
        return findDocument("CAJASPVH", cashBoxStatement, entryId);
    }

    private boolean checkAmortization(Integer entryId) throws SQLException {

        // Run the statement on AMORLIN
        if (amortizationStatement == null) {
        
            amortizationStatement = buildIndexedQuery("AMORLIN", "TIPO,CODIGO", "ASIENTO");
        }
        // Rows are searched in AMORLIN but reported under the name AMORTIZ, with the TIPO,CODIGO
        // key.
        return findDocument("AMORTIZ", amortizationStatement, entryId);
    }

    private boolean checkRemittance(Integer entryId) throws SQLException {

        // Run the statement on REMESAS
        if (remittanceStatement == null) {
        
            remittanceStatement = buildIndexedQuery("REMESAS", "CODIGO", "ASIENTO");
        }
        return findDocument("REMESAS", remittanceStatement, entryId);
    }

    private boolean checkPaymentOrder(Integer entryId) throws SQLException {

        // Run the statement on ORDENESPAGO
        if (paymentOrderStatement == null) {
         
            paymentOrderStatement = buildIndexedQuery("ORDENESPAGO", "CODIGO", "ASIENTO");
        }
        return findDocument("ORDENESPAGO", paymentOrderStatement, entryId);
    }

    private boolean checkReceiptIssue(Integer entryId) throws SQLException {

        // Run the TALONARIO statements
        String pk = "TIPO,BANCO,SERIE,NUMERO";
        
        if (receiptIssueStatement == null) {

            // A TALONARIO row can point to the entry through either ASIENTOEMI or ASIENTOCAR.
            // ASIENTOEMI is tried first, and both report TALONARIO with the same four key columns.
            receiptIssueStatement = buildIndexedQuery("TALONARIO", pk, "ASIENTOEMI");

        }
        if (receiptCarryStatement == null) {

            receiptCarryStatement = buildIndexedQuery("TALONARIO", pk, "ASIENTOCAR");
        }
        return findDocument("TALONARIO", receiptIssueStatement, entryId) ||
               findDocument("TALONARIO", receiptCarryStatement, entryId);
    }

    private PreparedStatement buildIndexedQuery(
            String table, String pk, String indexCol) throws SQLException {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT ").append(pk);
        sql.append(" FROM ").append(table);
        sql.append(" ORDER BY ").append(indexCol);
        // For table REMESAS, key CODIGO and column ASIENTO this builds SELECT CODIGO FROM REMESAS
        // ORDER BY ASIENTO INDEX ASIENTO=?. Its only placeholder is the one executeFor binds.
        sql.append(" INDEX ").append(indexCol).append("=?");
        PreparedStatement pst = prepare(sql.toString());
        // Only the first row of any result is read, so the fetch size is set to one.
        pst.setFetchSize(1);
        return pst;
    }

    private boolean findDocument(String docType,
                        PreparedStatement statement,
                        Integer entryId) throws SQLException {

        // Find the document that created an apunte. 
        ResultSet rset = executeFor(statement, entryId);
        if (rset.next()) {
            saveDocumentRow(docType, rset);
            return true;
        }
        return false;
    }

    private void saveDocumentRow(String docType, ResultSet rset) throws SQLException {

        // Fill in the row with the document data
        ResultSetMetaData md = rset.getMetaData();
        int columns = md.getColumnCount();
        XArray keyColumns = new XArray(columns);
        // Column names are taken from the result set metadata, so the key text always follows the
        // select list of whichever query produced the row.
        StringBuilder keyText = new StringBuilder();
        for (int i = 1; i <= columns; i++) {
            keyColumns.add(rset.getObject(i));
            keyText.append(md.getColumnName(i)).append(',');
        }
        // Drops the trailing comma. Every query here selects at least one column, so the buffer is
        // never empty at this point.
        keyText.setLength(keyText.length() - 1);
        row.set("DOCUMENTO", docType);
        row.set("CLAVE", keyText.toString());
        // The values are stored in the same order as the names in CLAVE. For an ORDENESPAGO match,
        // CLAVE is CODIGO and DATOS is a one-element array.
        row.set("DATOS", keyColumns);
    }

    private ResultSet executeFor(PreparedStatement statement, Integer entryId) throws SQLException {

        // Every statement built by buildIndexedQuery has exactly one parameter, the entry code.
        statement.setObject(1, entryId);
        return statement.executeQuery();
    }

    @Override
    public SQLRow fetchRow() {

        // Send the row if a document was found.
        boolean doc = found;
        // Clearing the flag makes the next call return null, which ends the row stream after one
        // row.
        found = false;
        return doc ? row : null;
    }

    @Override
    public void close() throws SQLException {

        // Nulling each field makes the next lookup prepare its statements again, which reruns the
        // VENFACTURAS and COMFACTURAS existence checks.
        closeQuietly(ivaRepStatement);
        ivaRepStatement = null;
        closeQuietly(ivaRepInvoiceCheck);
        ivaRepInvoiceCheck = null;
        closeQuietly(ivaSopStatement);
        ivaSopStatement = null;
        closeQuietly(ivaSopInvoiceCheck);
        ivaSopInvoiceCheck = null;
        closeQuietly(cashBoxStatement);
        cashBoxStatement = null;
        closeQuietly(amortizationStatement);
        amortizationStatement = null;
        closeQuietly(remittanceStatement);
        remittanceStatement = null;
        closeQuietly(paymentOrderStatement);
        paymentOrderStatement = null;
        closeQuietly(receiptIssueStatement);
        receiptIssueStatement = null;
        closeQuietly(receiptCarryStatement);
        receiptCarryStatement = null;
    }

    // Row type for the query
    private static final SQLRowType rowType = new SQLRowType();

    static {
        // DATOS is an ARRAY because the number of key values varies by table, from one CODIGO up
        // to four TALONARIO columns.
        rowType.add("DOCUMENTO", Types.CHAR);
        rowType.add("CLAVE", Types.CHAR);
        rowType.add("DATOS", Types.ARRAY);
    }
}
