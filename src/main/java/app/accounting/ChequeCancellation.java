/*
 * Cancels the bank charge of an issued cheque or promissory note identified by type, bank, series
 * and number. processArray runs three steps in order. reverseVoucher locks and checks the
 * TALONARIO row and deletes the charge journal entry if one is recorded. clearChargeDate empties
 * FCARGO, and resetPayments returns each linked payment from state 2 to state 1 and passes its
 * amount to AccountBalanceUpdater. A failing step throws SQLException before any later step runs.
 */
package app.accounting;

import client.jdbc.SqlSession;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

import lib.util.XArray;

/**
 *
 * Clase auxiliar que recibe los cuatro valores (tipo, banco, serie y
 * número) que forman la clave primaria de un cheque/pagaré emitido para
 * eliminar su FCARGO, reponer sus pagos a emitidos y anular su asiento
 * de cargo.
 *
 */
public class ChequeCancellation extends SqlSession {
    private AccountBalanceUpdater entryWriter;
    private JournalEntryEditor voucherPoster;

    private PreparedStatement checkQuery;
    private PreparedStatement clearChargeStatement;
    private PreparedStatement payLinksQuery;
    private PreparedStatement payResetStatement;

    /**
     * The key of the document being cancelled; processArray sets it and all three steps read it.
     */
    private String type;
    private String series;
    private Integer bank;
    private Integer number;

    @Override
    public void processArray(XArray args) throws SQLException {
        Iterator it = args.iterator();

        type = (String) it.next();
        bank = (Integer) it.next();
        series = (String) it.next();
        number = (Integer) it.next();

        assert(!it.hasNext());

        reverseVoucher();
        clearChargeDate();
        resetPayments();
    }

    private void reverseVoucher() throws SQLException {
        if (checkQuery == null)
            checkQuery = prepare("SELECT EXCLUSIVE CONTIP,ASIENTOCAR" +
                                 " FROM TALONARIO" +
                                 " WHERE TIPO=? AND BANCO=? AND SERIE=? AND NUMERO=?");
        int i = 1;
        checkQuery.setObject(i++, type);
        checkQuery.setObject(i++, bank);
        checkQuery.setObject(i++, series);
        checkQuery.setObject(i++, number);
        ResultSet result = checkQuery.executeQuery();
        if (!result.next())
            throw new SQLException("No se ha podido modificar el cheque/pagaré.");
        // Documents with CONTIP C are refused here, before any update is made.
        if (result.getString("CONTIP").equals("C"))
            throw new SQLException("No se puede anular el cargo de un cheque/pagaré a cliente.");
        Integer asiento = (Integer) result.getObject("ASIENTOCAR");
        // A null ASIENTOCAR means no charge entry was recorded, so there is nothing to delete.
        if (asiento != null) {
            if (voucherPoster == null) {
                voucherPoster = new JournalEntryEditor();
                voucherPoster.attach(this);
            }
            // Clears anything left from a previous document before loading the entry by its number
            // and deleting it.
            voucherPoster.clearState();
            voucherPoster.fetchByKey(new Object[] { asiento });
            voucherPoster.delete();
        }
    }

    private void clearChargeDate() throws SQLException {
        if (clearChargeStatement == null)
            clearChargeStatement = prepare("UPDATE TALONARIO SET FCARGO=NULL WHERE TIPO=? AND BANCO=? AND SERIE=? AND NUMERO=?");
        int i = 1;
        clearChargeStatement.setObject(i++, type);
        clearChargeStatement.setObject(i++, bank);
        clearChargeStatement.setObject(i++, series);
        clearChargeStatement.setObject(i++, number);
        // Zero updated rows means the key matched nothing and is reported as a failed
        // modification.
        if (clearChargeStatement.executeUpdate() == 0)
            throw new SQLException("No se ha podido modificar el cheque/pagaré.");
    }

    private void resetPayments() throws SQLException {
        // Dejar los pagos asociados como emitidos.
        if (payLinksQuery == null)
            payLinksQuery = prepare("SELECT EXCLUSIVE PAGO,P.CONTIP,P.CONCOD,P.IMPORTE,P.SITUACION" +
                                    " FROM PAGOSTAL,PAGOS P" +
                                    " WHERE PAGO=P.CODIGO" +
                                    " ORDER BY TIPO,BANCO,SERIE,NUMERO" +
                                    " INDEX TIPO=?,BANCO=?,SERIE=?,NUMERO=?");
        int i = 1;
        payLinksQuery.setObject(i++, type);
        payLinksQuery.setObject(i++, bank);
        payLinksQuery.setObject(i++, series);
        payLinksQuery.setObject(i++, number);
        if (payResetStatement == null)
            payResetStatement = prepare("UPDATE PAGOS" +
                                        " SET SITUACION='1',FECHAPAG=NULL" +
                                        " WHERE CODIGO=?");
        if (entryWriter == null) {
            entryWriter = new AccountBalanceUpdater();
            entryWriter.attach(this);
        }
        ResultSet rs = payLinksQuery.executeQuery();
        while (rs.next()) {
            // Each payment must be in state 2, the state ChequePosting.markSettled gives payments
            // when charging; any other state aborts the cancellation.
            if (!rs.getObject("P.SITUACION").equals("2"))
                throw new SQLException("No se ha podido modificar el cheque/pagaré.");
            payResetStatement.setObject(1, rs.getObject("PAGO"));
            if (payResetStatement.executeUpdate() == 0)
                throw new SQLException("No se ha podido modificar el cheque/pagaré.");
            // Passes the positive payment amount, whereas ChequePosting passes the negated amount
            // to addContactBalance when charging.
            entryWriter.applyBalance(rs.getString("P.CONTIP"),
                                     (Integer) rs.getObject("P.CONCOD"),
                                     rs.getBigDecimal("P.IMPORTE"));
        }
    }

    @Override
    public void close() throws SQLException {
        closeQuietly(checkQuery);
        checkQuery = null;
        closeQuietly(clearChargeStatement);
        clearChargeStatement = null;
        closeQuietly(payLinksQuery);
        payLinksQuery = null;
        closeQuietly(payResetStatement);
        payResetStatement = null;
        closeQuietly(voucherPoster);
        closeQuietly(entryWriter);
    }
}
