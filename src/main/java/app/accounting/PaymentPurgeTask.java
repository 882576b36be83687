/*
 * Purges payment data older than the cutoff from getCutoffDate, in up to three phases, each
 * bracketed by lockDatabase and writeCheckpoint. The payment phase always runs and deletes
 * unlinked PAGOS rows. The optional cheque phase deletes TALONARIO entries with their linked
 * COBROSTAL/COBROS and PAGOSTAL/PAGOS rows, then any DOMPAGOS row that no cheque still references.
 * The optional order phase deletes ORDENESPAGO entries with their PAGOSORDEN links and payments.
 * Statements are prepared lazily on first use and released in close.
 */
package app.accounting;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

import lib.util.XArray;

public class PaymentPurgeTask extends DataPurge {

    private PreparedStatement selectPaymentsStmt;
    private PreparedStatement deletePaymentStmt;

    private PreparedStatement selectCheckStmt;
    private PreparedStatement deleteCheckStmt;
    private PreparedStatement selectPagoTalStmt;
    private PreparedStatement deletePagoTalStmt;
    private PreparedStatement selectCollectionStmt;
    /**
     * deleteCollectionStmt removes the COBROSTAL link row, while deleteCollectionsStmt removes the
     * COBROS row itself.
     */
    private PreparedStatement deleteCollectionStmt;
    private PreparedStatement deleteCollectionsStmt;
    private PreparedStatement selectDomPaymentsStmt;
    private PreparedStatement deleteDomPaymentStmt;

    private PreparedStatement selectOrdersStmt;
    private PreparedStatement deleteOrderStmt;
    private PreparedStatement selectOrderPaymentsStmt;
    private PreparedStatement deleteOrderPaymentStmt;

    @Override
    public void processArray(XArray args) throws SQLException {
        // Arguments in order: fiscal year, whether to purge cheques, whether to purge payment
        // orders.
        Iterator<Object> it = args.iterator();
        setFiscalYear(((Integer) it.next()).intValue());
        boolean checks = (Boolean)it.next();
        boolean orders = (Boolean)it.next();
        assert !it.hasNext();

        lockDatabase();
        purgePayments();
        writeCheckpoint();

        // Cheques go before DOMPAGOS so that codes freed by deleted cheques are picked up by
        // purgeDomPayments in the same phase.
        if (checks) {
            lockDatabase();
            purgeChecks();
            purgeDomPayments();
            writeCheckpoint();
        }

        if (orders) {
            lockDatabase();
            purgeOrders();
            writeCheckpoint();
        }
    }

    /**
     * Selects PAGOS rows with SITUACION '2' and FECHAVEN before the cutoff that have no PAGOSTAL
     * and no PAGOSORDEN link. Linked payments are left to the cheque and order phases.
     */
    private void purgePayments() throws SQLException {
        if (selectPaymentsStmt == null) {
            String sql =
                "SELECT CODIGO FROM PAGOS,"+
                    "PAGOSTAL T,PAGOSORDEN D "+
                "WHERE CODIGO*=T.PAGO AND CODIGO*=D.PAGO "+
                    "AND T.PAGO=NULL AND D.PAGO=NULL "+
                "ORDER BY SITUACION,FECHAVEN,CONTIP,CONCOD,CODIGO "+
                    "INDEX SITUACION='2',FECHAVEN<?";
            selectPaymentsStmt = prepare(sql);
        }
        selectPaymentsStmt.setObject(1, getCutoffDate());
        ResultSet rset = selectPaymentsStmt.executeQuery();

        // The counter starts at 1, so the progress shown is the number of the row being processed.
        int count = 1;
        while (rset.next()) {
            reportCount("Depurando pagos", count++);
            deletePayment((Integer)rset.getObject("CODIGO"));
        }
    }

    /**
     * Only cheques whose FCARGO lies strictly between the fixed lower bound and the cutoff are
     * selected; each is then removed with its dependants by purgeCheck.
     */
    private void purgeChecks() throws SQLException {
        if (selectCheckStmt == null) {
            String sql =
                "SELECT TIPO,BANCO,SERIE,NUMERO FROM TALONARIO "+
                "ORDER BY BANCO,FCARGO,FECHAVEN,TIPO,SERIE,NUMERO "+
                    "INDEX FCARGO>'01-01-1900',FCARGO<?";
            selectCheckStmt = prepare(sql);
        }

        selectCheckStmt.setObject(1, getCutoffDate());
        ResultSet rset = selectCheckStmt.executeQuery();

        int count = 1;
        while (rset.next()) {
            reportCount("Depurando cheques y pagarés", count++);
            purgeCheck(
                rset.getString("TIPO"),
                (Integer)rset.getObject("BANCO"),
                rset.getString("SERIE"),
                (Integer)rset.getObject("NUMERO"));
        }
    }

    /**
     * Collection and payment links go first, then the TALONARIO row; a zero delete count on that
     * row raises AssertionError.
     */
    private void purgeCheck(String tipo, Integer banco, String serie, Integer numero) throws SQLException {
        deleteCollectionsOf(tipo, banco, serie, numero);
        deletePagosOf(tipo, banco, serie, numero);

        if (deleteCheckStmt == null)
            deleteCheckStmt = prepare("DELETE FROM TALONARIO "+
                "WHERE TIPO=? AND BANCO=? AND SERIE=? AND NUMERO=?");
        if (executeKeyUpdate(deleteCheckStmt, tipo, banco, serie, numero) == 0)
            throw new AssertionError();
    }

    /**
     * For each COBRO linked to the cheque, the COBROSTAL link is deleted without checking its
     * count, then the COBROS row, which must exist.
     */
    private void deleteCollectionsOf(String tipo, Integer banco, String serie, Integer numero) throws SQLException {
        if (selectCollectionStmt == null)
            selectCollectionStmt = prepare("SELECT COBRO "+
                "FROM COBROSTAL "+
                "ORDER BY TIPO,BANCO,SERIE,NUMERO,COBRO "+
                    "INDEX TIPO=?,BANCO=?,SERIE=?,NUMERO=?");
        if (deleteCollectionStmt == null)
            deleteCollectionStmt = prepare("DELETE FROM COBROSTAL WHERE COBRO=?");

        int i = 1;
        selectCollectionStmt.setObject(i++, tipo);
        selectCollectionStmt.setObject(i++, banco);
        selectCollectionStmt.setObject(i++, serie);
        selectCollectionStmt.setObject(i++, numero);
        ResultSet rset = selectCollectionStmt.executeQuery();

        while (rset.next()) {
            Integer cobro = (Integer)rset.getObject("COBRO");
            executeKeyUpdate(deleteCollectionStmt, cobro);
            deleteCollection(cobro);
        }
    }

    /**
     * Same pattern for payments: each PAGOSTAL link is dropped and its PAGOS row deleted through
     * deletePayment, which requires the row to exist.
     */
    private void deletePagosOf(String tipo, Integer banco, String serie, Integer numero) throws SQLException {
        if (selectPagoTalStmt == null)
            selectPagoTalStmt = prepare("SELECT PAGO "+
                "FROM PAGOSTAL "+
                "ORDER BY TIPO,BANCO,SERIE,NUMERO,PAGO "+
                    "INDEX TIPO=?,BANCO=?,SERIE=?,NUMERO=?");
        if (deletePagoTalStmt == null)
            deletePagoTalStmt = prepare("DELETE FROM PAGOSTAL WHERE PAGO=?");

        int i = 1;
        selectPagoTalStmt.setObject(i++, tipo);
        selectPagoTalStmt.setObject(i++, banco);
        selectPagoTalStmt.setObject(i++, serie);
        selectPagoTalStmt.setObject(i++, numero);
        ResultSet rset = selectPagoTalStmt.executeQuery();

        while (rset.next()) {
            Integer pago = (Integer)rset.getObject("PAGO");
            executeKeyUpdate(deletePagoTalStmt, pago);
            deletePayment(pago);
        }
    }

    /**
     * Takes every DOMPAGOS code with no TALONARIO row left, with no date cutoff, and deletes it.
     */
    private void purgeDomPayments() throws SQLException {
        if (selectDomPaymentsStmt == null) {
            String sql =
                "SELECT CODIGO FROM DOMPAGOS,"+
                    "EXISTS('SELECT DOMPAGO FROM TALONARIO WHERE DOMPAGO=?',CODIGO) D "+
                "WHERE NOT D.EXISTS ORDER BY CODIGO";
            selectDomPaymentsStmt = prepare(sql);
        }
        if (deleteDomPaymentStmt == null)
            deleteDomPaymentStmt = prepare("DELETE FROM DOMPAGOS WHERE CODIGO=?");

        ResultSet rset = selectDomPaymentsStmt.executeQuery();
        while (rset.next()) {
            if (executeKeyUpdate(deleteDomPaymentStmt, (Integer)rset.getObject("CODIGO")) == 0)
                throw new AssertionError();
        }
    }

    /**
     * Orders use FCARGO at or before the cutoff, inclusive, unlike the strict bound used for
     * cheques.
     */
    private void purgeOrders() throws SQLException {
        if (selectOrdersStmt == null) {
            String sql =
                "SELECT CODIGO FROM ORDENESPAGO "+
                "WHERE FCARGO<=? ORDER BY BANCO,CODIGO";
            selectOrdersStmt = prepare(sql);
        }
        selectOrdersStmt.setObject(1, getCutoffDate());
        ResultSet rset = selectOrdersStmt.executeQuery();

        int count = 1;
        while (rset.next()) {
            reportCount("Depurando órdenes de pago", count++);
            deleteShipment((Integer)rset.getObject("CODIGO"));
        }
    }

    /**
     * Payment links and their PAGOS rows are removed before the ORDENESPAGO row; a zero count on
     * the order raises AssertionError.
     */
    private void deleteShipment(Integer code) throws SQLException {
        deleteOrderPayments(code);

        if (deleteOrderStmt == null)
            deleteOrderStmt = prepare("DELETE FROM ORDENESPAGO WHERE CODIGO=?");
        if (executeKeyUpdate(deleteOrderStmt, code) == 0)
            throw new AssertionError();
    }

    private void deleteOrderPayments(Integer orden) throws SQLException {
        if (selectOrderPaymentsStmt == null)
            selectOrderPaymentsStmt = prepare("SELECT PAGO "+
                "FROM PAGOSORDEN ORDER BY ORDEN INDEX ORDEN=?");
        if (deleteOrderPaymentStmt == null)
            deleteOrderPaymentStmt = prepare("DELETE FROM PAGOSORDEN WHERE PAGO=?");
        selectOrderPaymentsStmt.setObject(1, orden);
        ResultSet rset = selectOrderPaymentsStmt.executeQuery();

        while (rset.next()) {
            Integer pago = (Integer)rset.getObject("PAGO");
            executeKeyUpdate(deleteOrderPaymentStmt, pago);
            deletePayment(pago);
        }
    }

    /**
     * Used by the collection path; a missing COBROS row is treated as an assertion failure.
     */
    private void deleteCollection(Integer cobro) throws SQLException {
        if (deleteCollectionsStmt == null)
            deleteCollectionsStmt = prepare("DELETE FROM COBROS WHERE CODIGO=?");
        if (executeKeyUpdate(deleteCollectionsStmt, cobro) == 0)
            throw new AssertionError();
    }

    /**
     * Shared by the payment, cheque and order phases; every caller expects the PAGOS row to still
     * exist.
     */
    private void deletePayment(Integer pago) throws SQLException {
        if (deletePaymentStmt == null)
            deletePaymentStmt = prepare("DELETE FROM PAGOS WHERE CODIGO=?");
        if (executeKeyUpdate(deletePaymentStmt, pago) == 0)
            throw new AssertionError();
    }

    @Override
    public void close() throws SQLException {
        // The parent's resources are released first, then each statement is closed and nulled so
        // the next run prepares it again.
        super.close();

        closeQuietly(selectPaymentsStmt);
        selectPaymentsStmt = null;
        closeQuietly(deletePaymentStmt);
        deletePaymentStmt = null;
        closeQuietly(selectCheckStmt);
        selectCheckStmt = null;
        closeQuietly(deleteCheckStmt);
        deleteCheckStmt = null;
        closeQuietly(selectPagoTalStmt);
        selectPagoTalStmt = null;
        closeQuietly(deletePagoTalStmt);
        deletePagoTalStmt = null;
        closeQuietly(selectCollectionStmt);
        selectCollectionStmt = null;
        closeQuietly(deleteCollectionStmt);
        deleteCollectionStmt = null;
        closeQuietly(deleteCollectionsStmt);
        deleteCollectionsStmt = null;
        closeQuietly(selectDomPaymentsStmt);
        selectDomPaymentsStmt = null;
        closeQuietly(deleteDomPaymentStmt);
        deleteDomPaymentStmt = null;

        closeQuietly(selectOrdersStmt);
        selectOrdersStmt = null;
        closeQuietly(deleteOrderStmt);
        deleteOrderStmt = null;
        closeQuietly(selectOrderPaymentsStmt);
        selectOrderPaymentsStmt = null;
        closeQuietly(deleteOrderPaymentStmt);
        deleteOrderPaymentStmt = null;
    }
}
