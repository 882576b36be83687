/*
 * Maintains PAGOS rows and keeps the balance of each payment's counterparty in step through
 * AccountBalanceUpdater. An insert adds IMPORTE to CONTIP/CONCOD, a delete subtracts it, and an
 * update reverses the old values and applies the new ones. Only pending payments, with SITUACION
 * "0", may be inserted, deleted or changed beyond OBSERV. The counterparty cannot change while
 * PAGOSIVA refers to the payment.
 */
package app.accounting;

import client.jdbc.SQLRow;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * TREATMENT OF THE PAYMENTS TABLE.
 */
public class Payment extends TableForm {
  /**
   * Used by isInPagosIva to check if a payment is in PAGOSIVA
   */
  private PreparedStatement pagosIvaCheckStatement;
  /**
   * Manages balance updates
   */
  private AccountBalanceUpdater ledger;

  @Override
  public void clearState() throws SQLException {
    configureGenerated("PAGOS", "CODIGO", true);
  }

  @Override
  public void insert() throws SQLException {
    var row = getCurrentRow();

    if (!isPending(row)) {
      throw new SQLException("Sólo se pueden insertar pagos pendientes.");
    }

    super.insert();
    updateBalance(row, true);
  }

  /**
   * Pending status is checked on the original row, and OBSERV changes are always allowed.
   */
  @Override
  public void update() throws SQLException {
    var row = getCurrentRow();
    var original = getOriginalRow();
    var columns = row.getDifferentColumns(original);
    columns.remove("OBSERV");

    if (columns.size() > 0 && !isPending(original)) {
      throw new SQLException("En los pagos no pendientes sólo se permite " +
          "modificar las observaciones.");
    }

    var counterpartyChanged = !(equalValues(row.get("CONTIP"),original.get("CONTIP")) &&
        equalValues(row.get("CONCOD"),original.get("CONCOD")));

    if (counterpartyChanged && isInPagosIva()) {
      throw new SQLException("No se permite cambiar el sujeto pasivo de un pago " +
          "asociado a un registro de IVA.");
    }

    super.update();

    // Balances move only after the row update succeeds. Example: changing C/7 with 100 into C/8
    // with 120 applies -100 to C/7 and +120 to C/8.
    if (counterpartyChanged || !equalValues(row.get("IMPORTE"), original.get("IMPORTE"))) {
      updateBalance(original, false);
      updateBalance(row, true);
    }
  }

  @Override
  public void delete() throws SQLException {
    var row = getOriginalRow();

    if (!isPending(row)) {
      throw new SQLException("Sólo se pueden borrar los pagos pendientes.");
    }

    super.delete();
    updateBalance(row, false);
  }

  /**
   * A null SITUACION throws NullPointerException.
   */
  private boolean isPending(SQLRow row) {
    return row.getString("SITUACION").equals("0");
  }

  private void updateBalance(SQLRow row, boolean add) throws SQLException {
    var amount = row.getBigDecimal("IMPORTE");

    if (!add) {
      amount = amount.negate();
    }

    if (ledger == null) { /* Load services */
      ledger = new AccountBalanceUpdater();
      ledger.attach(this);
    }

    ledger.applyBalance(
      row.getString("CONTIP"),
      row.getInteger("CONCOD"),
      amount);
  }

  /**
   * Looks up the current row's CODIGO, and any matching PAGOSIVA row counts.
   */
  private boolean isInPagosIva() throws SQLException {
    if (pagosIvaCheckStatement == null) {
      pagosIvaCheckStatement = prepare("SELECT PAGO FROM PAGOSIVA WHERE PAGO=?");
    }

    pagosIvaCheckStatement.setObject(1, getCurrentRow().get("CODIGO"));
    return pagosIvaCheckStatement.executeQuery().next();
  }

  @Override
  public void close() throws SQLException {
    super.close();
    closeQuietly(pagosIvaCheckStatement);
    pagosIvaCheckStatement = null;
    closeQuietly(ledger);
  }
}
