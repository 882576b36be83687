/*
 * Charges a batch of cheques or promissory notes of one bank on one date. Each selected TALONARIO
 * row gets the charge date and, optionally, a journal entry number. Each collection or payment the
 * document covers is moved to state 2 and its amount is deducted from the contact balance. Journal
 * lines are then posted. processArray receives the bank, the date and a list of type/series/number
 * triples, loadRows locks and filters them, and postCharge handles each document; postIssue feeds
 * one document built from parameters into the same postCharge path, and postCharge reads the
 * shared bankCode and chargeDate.
 */
package app.accounting;

import client.jdbc.SQLRow;
import client.jdbc.SQLRowType;
import client.jdbc.SqlSession;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

public class ChequePosting extends SqlSession {
    private Integer bankCode;
    private XDate chargeDate;
    /**
     * Holds the SQLRows that loadRows builds for documents that exist and are not yet charged;
     * each batch replaces it.
     */
    private ArrayList rows;

    private PreparedStatement talonarioQuery;
    private PreparedStatement collectionRowsQuery;
    private PreparedStatement paymentRowsQuery;
    private PreparedStatement chargeUpdate;
    private PreparedStatement collectionUpdate;
    private PreparedStatement paymentUpdate;
    private PaymentBatch journal;

    /**
     * The column layout shared by rows from loadRows and from postIssue; ASIENTO is the flag that
     * asks for a journal entry.
     */
    private static final SQLRowType ROW_TYPE = new SQLRowType();
    static {
        ROW_TYPE.add("CONTIP", Types.CHAR);
        ROW_TYPE.add("TIPO", Types.CHAR);
        ROW_TYPE.add("SERIE", Types.CHAR);
        ROW_TYPE.add("NUMERO", Types.INTEGER);
        ROW_TYPE.add("IMPORTE", Types.DECIMAL);
        ROW_TYPE.add("CONCEP", Types.INTEGER);
        ROW_TYPE.add("CONTRAP", Types.CHAR);
        ROW_TYPE.add("CUENTA", Types.CHAR);
        ROW_TYPE.add("CUENTAEMI", Types.CHAR);
        ROW_TYPE.add("ASIENTO", Types.BIT);
    }

    private static String errorMessage = "No se han podido cargar los cheques y/o pagarés seleccionados.";

    @Override
    public void processArray(XArray args) throws SQLException {
        Iterator it = args.iterator();

        bankCode = (Integer) it.next();
        chargeDate = (XDate) it.next();

        // Each element is itself an XArray holding type, series and number.
        XArray rows = (XArray) it.next();
        assert(!it.hasNext());

        postRows(rows);
    }

    private void postRows(XArray rows) throws SQLException {
        loadRows(rows);

        boolean postEntry;
        for (Object obj : this.rows) {
            SQLRow row = (SQLRow) obj;
            postEntry = isEntryRequired(row);
            postCharge(row, postEntry);
        }
    }

    /**
     * The fuller set of lines is used only when ASIENTO is set and PaymentBatch.getAccount returns
     * an account for the contact type.
     */
    private boolean isEntryRequired(SQLRow row) throws SQLException {
        boolean postEntry = row.getBoolean("ASIENTO");
        if (postEntry) {
            if (journal == null) {
                journal = new PaymentBatch();
                journal.attach(this);
            }
            String concliTip = row.getString("CONTIP");
            postEntry = journal.getAccount(concliTip) != null;
        }
        return postEntry;
    }

    public void postIssue(String contactType, Integer bank, XDate chargeDate,
                          String checkType, String checkSeries,
                          Integer checkNumber, BigDecimal amount,
                          Integer concept, String cuentaEmi, String cuenta,
                          String cuentaBanc, Boolean posted)
        throws SQLException
    {
        // Overwrites the batch-level bank and date, then charges one document with postEntry
        // false. In the row, cuentaEmi goes to CONTRAP, cuenta to CUENTA and cuentaBanc to
        // CUENTAEMI.
        this.bankCode = bank;
        this.chargeDate = chargeDate;
        SQLRow row = new SQLRow(ROW_TYPE);
        row.set("CONTIP", contactType);
        row.set("TIPO", checkType);
        row.set("SERIE", checkSeries);
        row.set("NUMERO", checkNumber);
        row.set("IMPORTE", amount);
        row.set("CONCEP", concept);
        row.set("CONTRAP", cuentaEmi);
        row.set("CUENTA", cuenta);
        row.set("CUENTAEMI", cuentaBanc);
        row.set("ASIENTO", posted);
        postCharge(row, false);
    }

    private void loadRows(XArray checkRows) throws SQLException {
        if (talonarioQuery == null)
            talonarioQuery =
                prepare("SELECT EXCLUSIVE CONTIP,FCARGO,IMPORTE,CONCEP," +
                        "CONTRAP,C.CUENTA,CUENTAEMI,ASIENTO" +
                        " FROM TALONARIO,CONTACTOS C" +
                        " WHERE TIPO=? AND BANCO=? AND SERIE=? AND NUMERO=?" +
                        " AND CONTIP=C.TIPO AND CONCOD=C.CODIGO");
        rows = new ArrayList();
        for (Object obj : checkRows) {
            XArray row = (XArray) obj;
            assert(row.size() == 3);
            int i = 0;
            String checkType = (String) row.get(i++);
            String checkSeries = (String) row.get(i++);
            Integer checkNumber = (Integer) row.get(i++);

            i = 1;
            talonarioQuery.setObject(i++, checkType);
            talonarioQuery.setObject(i++, bankCode);
            talonarioQuery.setObject(i++, checkSeries);
            talonarioQuery.setObject(i++, checkNumber);
            ResultSet rset = talonarioQuery.executeQuery();
            // Missing documents, and documents whose charge date is already set, are skipped
            // without error, so the same batch cannot charge a document twice.
            if (!rset.next() || rset.getObject("FCARGO") != null)
                continue;

            SQLRow sqlRow = new SQLRow(ROW_TYPE);
            sqlRow.set("CONTIP", rset);
            sqlRow.set("TIPO", checkType);
            sqlRow.set("SERIE", checkSeries);
            sqlRow.set("NUMERO", checkNumber);
            sqlRow.set("IMPORTE", rset);
            sqlRow.set("CONCEP", rset);
            sqlRow.set("CONTRAP", rset);
            // CUENTA is taken from the contact's C.CUENTA column; the other values come from the
            // same result row.
            sqlRow.set("CUENTA", rset, "C.CUENTA");
            sqlRow.set("CUENTAEMI", rset);
            sqlRow.set("ASIENTO", rset);
            rows.add(sqlRow);
        }
    }

    private void postCharge(SQLRow row, boolean postEntry)
        throws SQLException {
        // Marcar la fecha de cargo.
        if (chargeUpdate == null)
            chargeUpdate = prepare("UPDATE TALONARIO" +
                                    " SET FCARGO=?,ASIENTOCAR=?" +
                                    " WHERE TIPO=? AND BANCO=? AND SERIE=?" +
                                    " AND NUMERO=?");

        Integer asiento = null;
        Integer concep = (Integer) row.get("CONCEP");
        Integer numero = (Integer) row.get("NUMERO");
        String contrapOrigen = row.getString("CONTRAP");
        String cuentaBanc = row.getString("CUENTA");
        String contrapDest = row.getString("CUENTAEMI");
        String tipo = row.getString("TIPO");
        String serie = row.getString("SERIE");
        // For example, bank 3, series A and number 17 give 3-A.17.
        String reference = bankCode +"-"+ serie +"."+ numero;

        if (journal == null) {
            journal = new PaymentBatch();
            journal.attach(this);
        }

        // An entry number is created whenever ASIENTO is set, even when postEntry is false; a
        // non-null asiento then controls whether lines are posted below.
        if (row.getBoolean("ASIENTO"))
            asiento = journal.createDiaryEntry(chargeDate);

        int i = 1;
        chargeUpdate.setObject(i++, chargeDate);
        chargeUpdate.setObject(i++, asiento);
        chargeUpdate.setObject(i++, tipo);
        chargeUpdate.setObject(i++, bankCode);
        chargeUpdate.setObject(i++, serie);
        chargeUpdate.setObject(i++, numero);
        if (chargeUpdate.executeUpdate() == 0)
            throw new SQLException(errorMessage);

        int linea = 1;
        BigDecimal sumAmount = DecimalConstants.ZERO;

        // Each linked collection or payment is checked and settled before its amount counts toward
        // the total.
        ResultSet rs = queryCollections(row);
        while (rs.next()) {
            markSettled(rs);
            postNegatedAmount(rs);
            String concLiTip = rs.getString("C.TIPO");
            BigDecimal importe = rs.getBigDecimal("E.IMPORTE");
            // Each amount is signed by contact type, multiplied by E.CAMBIO and rounded half-up to
            // two decimals. For example, 10.00 at 1.23456 gives 12.3456, then 12.35, or -12.35 for
            // a customer collection.
            BigDecimal cambio = rs.getBigDecimal("E.CAMBIO");
            // Signo.
            if (concLiTip.equals("C")) {
                importe = importe.negate();
            } else {
                assert(concLiTip.equals("P") || concLiTip.equals("A"));
            }
            // Cambio.
            importe = importe.multiply(cambio).setScale(2, RoundingMode.HALF_UP);
            sumAmount = sumAmount.add(importe);
            // Primera o segunda parte del asiento.
            if (asiento != null) {
                // Without postEntry, a customer collection gets one line on the bank account and
                // other contacts go through postPayment. With postEntry, only P and A rows get
                // lines, through postTaxes. postPayment and postTaxes return the next free line
                // number.
                if (!postEntry) {
                    if (concLiTip.equals("C")) {
                        journal.postEntryLine(asiento, linea++, chargeDate,
                                              cuentaBanc, concep,
                                              rs.getString("E.DOCUMENTO"),
                                              contrapOrigen, true, importe,
                                              reference);
                    } else {
                        linea = journal.postPayment((Integer) rs.getObject("E.CODIGO"),
                                                    asiento, linea, chargeDate,
                                                    cuentaBanc, concep,
                                                    rs.getString("E.DOCUMENTO"),
                                                    contrapOrigen, importe, reference);
                    }
                } else {
                    if (concLiTip.equals("P") || concLiTip.equals("A"))
                        linea = journal.postTaxes((Integer) rs.getObject("E.CODIGO"),
                                                  asiento, linea, chargeDate,
                                                  cuentaBanc, concep,
                                                  rs.getString("E.DOCUMENTO"),
                                                  contrapOrigen, importe, reference);
                }
            }
        }

        // The document amount must equal the sum of the converted amounts; compareTo ignores
        // scale, so 12.3 equals 12.30. A mismatch on a TIPO other than C or P throws without a
        // message.
        if (row.getBigDecimal("IMPORTE").compareTo(sumAmount) != 0) {
            String documentName;
            if (row.getChar("TIPO") == 'C')
                documentName = "cheque";
            else if (row.getChar("TIPO") == 'P')
                documentName = "pagaré";
            else
                throw new SQLException();
            throw new SQLException("El importe del " + documentName +
                                   " y el calculado no coinciden.");
        }

        // Tercera y cuarta parte del asiento.
        if (asiento != null) {
            // Without postEntry, one line posts the total on CONTRAP against the bank account.
            // With postEntry, two lines move the total between CUENTAEMI and CONTRAP with opposite
            // flags.
            if (!postEntry) {
                journal.postEntryLine(asiento, linea++, chargeDate,
                                      contrapOrigen, concep, reference,
                                      cuentaBanc, false, sumAmount,
                                      null);
            } else {
                journal.postEntryLine(asiento, linea++, chargeDate,
                                      contrapDest, concep, reference,
                                      contrapOrigen, true, sumAmount,
                                      null);
                journal.postEntryLine(asiento, linea++, chargeDate,
                                      contrapOrigen, concep, reference,
                                      contrapDest, false, sumAmount,
                                      null);
            }
        }
    }

    /**
     * Both statements select the same column names, so the callers read E.* and C.* the same way
     * for any contact type; rows are locked with SELECT EXCLUSIVE.
     */
    private ResultSet queryCollections(SQLRow row) throws SQLException {
        String contactType = row.getString("CONTIP");
        PreparedStatement statement;

        if (contactType.equals("C")) {
            if (collectionRowsQuery == null)
                collectionRowsQuery =
                    prepare("SELECT EXCLUSIVE E.CODIGO,C.TIPO,C.CODIGO," +
                            "E.CAMBIO,E.IMPORTE,E.SITUACION,E.DOCUMENTO" +
                            " FROM COBROSTAL,COBROS E,CONTACTOS C" +
                            " WHERE COBRO=E.CODIGO AND 'C'=C.TIPO" +
                            " AND E.CLIENTE=C.CODIGO" +
                            " ORDER BY TIPO,BANCO,SERIE,NUMERO,COBRO" +
                            " INDEX TIPO=?,BANCO=?,SERIE=?,NUMERO=?");
            statement = collectionRowsQuery;
        } else {
            assert(contactType.equals("P") || contactType.equals("A"));
            if (paymentRowsQuery == null)
                paymentRowsQuery =
                    prepare("SELECT EXCLUSIVE E.CODIGO,C.TIPO,C.CODIGO," +
                            "E.CAMBIO,E.IMPORTE,E.SITUACION,E.DOCUMENTO" +
                            " FROM PAGOSTAL,PAGOS E,CONTACTOS C" +
                            " WHERE PAGO=E.CODIGO AND E.CONTIP=C.TIPO" +
                            " AND E.CONCOD=C.CODIGO" +
                            " ORDER BY TIPO,BANCO,SERIE,NUMERO,PAGO" +
                            " INDEX TIPO=?,BANCO=?,SERIE=?,NUMERO=?");
            statement = paymentRowsQuery;
        }

        int i = 1;
        statement.setObject(i++, row.get("TIPO"));
        statement.setObject(i++, bankCode);
        statement.setObject(i++, row.get("SERIE"));
        statement.setObject(i++, row.get("NUMERO"));

        return statement.executeQuery();
    }

    /**
     * Collections must be in state 0 and payments in state 1 before they are set to state 2 with
     * the charge date. ChequeCancellation later requires state 2 and puts payments back to state
     * 1.
     */
    private void markSettled(ResultSet row) throws SQLException {
        String sitBefore;
        PreparedStatement statement;

        String contacType = row.getString("C.TIPO");
        if (contacType.equals("C")) {
            if (collectionUpdate == null)
                collectionUpdate =
                    prepare("UPDATE COBROS SET SITUACION='2',FECHAPAG=? WHERE CODIGO=?");
            statement = collectionUpdate;
            sitBefore = "0";
        } else {
            assert(contacType.equals("P") || contacType.equals("A"));
            if (paymentUpdate == null)
                paymentUpdate =
                    prepare("UPDATE PAGOS SET SITUACION='2',FECHAPAG=? WHERE CODIGO=?");
            statement = paymentUpdate;
            sitBefore = "1";
        }
        if (!row.getString("E.SITUACION").equals(sitBefore))
            throw new SQLException(contacType.equals("C") ?
                                   "Se ha encontrado un cobro no pendiente." :
                                   "Se ha encontrado un pago no emitido.");

        statement.setObject(1, chargeDate);
        statement.setObject(2, row.getObject("E.CODIGO"));
        if (statement.executeUpdate() == 0)
            throw new SQLException(errorMessage);
    }

    /**
     * Deducts the raw E.IMPORTE, before sign and exchange conversion, from the contact's balance.
     */
    private void postNegatedAmount(ResultSet rs) throws SQLException {
        BigDecimal importeNeg = rs.getBigDecimal("E.IMPORTE");
        journal.addContactBalance(rs.getString("C.TIPO"),
                                  (Integer) rs.getObject("C.CODIGO"),
                                  importeNeg.negate());
    }

    @Override
    public void close() throws SQLException {
        // The statement fields are nulled so that a reused session prepares them again.
        rows = null;
        closeQuietly(talonarioQuery);
        talonarioQuery = null;
        closeQuietly(chargeUpdate);
        chargeUpdate = null;
        closeQuietly(collectionRowsQuery);
        collectionRowsQuery = null;
        closeQuietly(collectionUpdate);
        collectionUpdate = null;
        closeQuietly(paymentRowsQuery);
        paymentRowsQuery = null;
        closeQuietly(paymentUpdate);
        paymentUpdate = null;
        closeQuietly(journal);
    }
}
