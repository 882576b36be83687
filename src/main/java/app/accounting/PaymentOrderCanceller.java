/*
 * Cancels one payment order inside this SQL session. It deletes the order's journal entry when one
 * is recorded, and returns each payment of the order to state '0' with no payment date. It passes
 * each payment's account and amount to AccountBalanceUpdater, then removes the order's payment
 * links and the order row. Statements and helper objects are created on first use, cached in
 * fields for later calls, and released by close.
 */
package app.accounting;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import client.jdbc.SqlSession;
import lib.util.XArray;

public class PaymentOrderCanceller extends SqlSession
{
  /**
   * Prepared lazily by the methods that use them and reused across orders; close closes and clears
   * them.
   */
  private PreparedStatement selectOrderEntryStmt;
  private PreparedStatement deleteOrderStmt;
  private PreparedStatement selectOrderPaymentsStmt;
  private PreparedStatement deleteOrderPaymentsStmt;
  private PreparedStatement updatePaymentStmt;
  private JournalEntryEditor entryReverser;
  private AccountBalanceUpdater accountLineUpdater;

  /**
   * Expects exactly one value, the Integer order code. The payments query stays open while each
   * row is reverted, and the link rows are deleted only after the loop has read them.
   */
  @Override
  public void processArray(final XArray values)
    throws SQLException
  {
    assert values.size() == 1;
    final Integer orderId = (Integer)values.get(0);
    final Integer entryId = findEntryId(orderId);
    // An order whose ASIENTO column is null has no entry to remove.
    if (entryId != null)
    {
      reverseEntry(entryId);
    }
    final ResultSet rs = queryOrderPayments(orderId);
    while (rs.next())
    {
      revertPaymentState(rs);
      restorePaymentLine(rs);
    }
    deleteOrderPayments(orderId);
    deleteOrder(orderId);
  }

  /**
   * Reads the order's entry code; an unknown order aborts the whole cancellation before anything
   * is changed.
   */
  private Integer findEntryId(final Integer orderId)
    throws SQLException
  {
    if (selectOrderEntryStmt == null)
    {
      selectOrderEntryStmt = prepare("SELECT EXCLUSIVE ASIENTO FROM ORDENESPAGO WHERE CODIGO=?");
    }
    selectOrderEntryStmt.setObject(1, orderId);
    final ResultSet rs = selectOrderEntryStmt.executeQuery();
    if (!rs.next())
    {
      throw new SQLException("No se ha encontrado la orden de pago.");
    }
    final Integer entryId = (Integer)rs.getObject("ASIENTO");
    return entryId;
  }

  private void reverseEntry(final Integer entryId)
    throws SQLException
  {
    // Created once and attached to this session on first use, then reset before each fetch so no
    // state from the previous order remains.
    if (entryReverser == null)
    {
      entryReverser = new JournalEntryEditor();
      entryReverser.attach(this);
    }
    // The order's entry is read by its code and removed with its lines.
    entryReverser.reset();
    entryReverser.fetchByKey(new Object [] { entryId });
    entryReverser.delete();
  }

  private ResultSet queryOrderPayments(final Integer orderId)
    throws SQLException
  {
    if (selectOrderPaymentsStmt == null)
    {
      selectOrderPaymentsStmt = prepare("SELECT EXCLUSIVE PAGO,CONTIP,CONCOD,P.IMPORTE FROM PAGOSORDEN,PAGOS P WHERE PAGO=P.CODIGO ORDER BY ORDEN,CONTIP,CONCOD,FECHAVEN,PAGO INDEX ORDEN=?");
    }
    selectOrderPaymentsStmt.setObject(1, orderId);
    return selectOrderPaymentsStmt.executeQuery();
  }

  private void revertPaymentState(final ResultSet rs)
    throws SQLException
  {
    if (updatePaymentStmt == null)
    {
      updatePaymentStmt = prepare("UPDATE PAGOS SET SITUACION='0',FECHAPAG=NULL WHERE CODIGO=?");
    }
    updatePaymentStmt.setObject(1, rs.getObject("PAGO"));
    // A payment listed on the order but missing from PAGOS aborts the cancellation.
    if (updatePaymentStmt.executeUpdate() == 0)
    {
      throw new SQLException();
    }
  }

  private void restorePaymentLine(final ResultSet rs)
    throws SQLException
  {
    if (accountLineUpdater == null)
    {
      accountLineUpdater = new AccountBalanceUpdater();
      accountLineUpdater.attach(this);
    }
    // Applies the amount read from the joined PAGOS row to the account identified by CONTIP and
    // CONCOD.
    accountLineUpdater.applyBalance(rs.getString("CONTIP"), (Integer)rs.getObject("CONCOD"), rs.getBigDecimal("P.IMPORTE"));
  }

  private void deleteOrderPayments(final Integer orderId)
    throws SQLException
  {
    if (deleteOrderPaymentsStmt == null)
    {
      deleteOrderPaymentsStmt = prepare("DELETE FROM PAGOSORDEN WHERE ORDEN=?");
    }
    deleteOrderPaymentsStmt.setObject(1, orderId);
    // The update count is ignored, so an order without payments is still deleted.
    deleteOrderPaymentsStmt.executeUpdate();
  }

  private void deleteOrder(final Integer orderId)
    throws SQLException
  {
    if (deleteOrderStmt == null)
    {
      deleteOrderStmt = prepare("DELETE FROM ORDENESPAGO WHERE CODIGO=?");
    }
    deleteOrderStmt.setObject(1, orderId);
    // Zero deleted rows raises SQLException with no message.
    if(deleteOrderStmt.executeUpdate() == 0)
    {
      throw new SQLException();
    }
  }


  @Override
  public void close()
    throws SQLException
  {
    closeQuietly(selectOrderEntryStmt);
    selectOrderEntryStmt = null;
    closeQuietly(deleteOrderStmt);
    deleteOrderStmt = null;
    closeQuietly(selectOrderPaymentsStmt);
    selectOrderPaymentsStmt = null;
    closeQuietly(deleteOrderPaymentsStmt);
    deleteOrderPaymentsStmt = null;
    closeQuietly(updatePaymentStmt);
    updatePaymentStmt = null;
    closeQuietly(entryReverser);
    closeQuietly(accountLineUpdater);
  }
}
