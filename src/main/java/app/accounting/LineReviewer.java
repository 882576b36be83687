/*
 * Flips the review mark of journal lines, keeps the account totals in step, and exposes the
 * account's reviewed balance in a one-column row. A single-line call first checks that the stored
 * line still matches the caller's values. An account-wide call locks APUNTES and CUENTAS and flips
 * every eligible line carrying the given mark. Both paths reload the balance, set dirty so
 * fetchRow returns the row once, and commit. The statements and the EntryAccumulator are created
 * lazily, shared by both paths and kept until close.
 */
package app.accounting;

import client.jdbc.SQLRow;
import client.jdbc.SQLRowType;
import client.jdbc.RowTypedSession;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;

import lib.util.XArray;

/**
 * Gestiona la marca de repaso de los apuntes.
 */
public class LineReviewer extends RowTypedSession {

  private PreparedStatement selectLineStatement;

  private PreparedStatement updateReviewStatement;

  private PreparedStatement selectAccountStatement;

  private PreparedStatement selectReviewStatement;

  private Statement lockStatement;

  private EntryAccumulator balanceUpdater;

  /**
   * Set when REPASO has been reloaded; fetchRow clears it so the row is returned once per call.
   */
  private boolean dirty = false;

  private final SQLRow row = newRowOf(rowType);

  private static final SQLRowType rowType = new SQLRowType();
  static {
    rowType.add("REPASO", java.sql.Types.DECIMAL);
  }


  /**
   * Invierte la marca de repaso de un apunte (asiento, línea, cuenta, debe,
   * importe, repaso) o de todos los apuntes de una cuenta (cuenta, repaso)
   * y deja en la fila <b>REPASO</b> el saldo repasado de la cuenta.
   */
  @Override
  public void processArray(XArray array) throws SQLException {
    Iterator<Object> iterator = array.iterator();
    Object first = iterator.next();
    // The type of the first element selects the form: an Integer entry code means one line, and
    // anything else is read as an account code.
    if (first instanceof Integer) {
      Integer entry = (Integer) first;
      Integer line = (Integer) iterator.next();
      String account = (String) iterator.next();
      Boolean debit = (Boolean) iterator.next();
      BigDecimal amount = (BigDecimal) iterator.next();
      Boolean reviewed = (Boolean) iterator.next();
      assert !iterator.hasNext();
      checkLine(entry, line, account, debit, amount, reviewed);
      toggleLine(entry, line, account, debit.booleanValue(),
          amount, reviewed.booleanValue());
      loadAccountBalance(account);
    } else {
      String account = (String) first;
      boolean reviewed = ((Boolean) iterator.next()).booleanValue();
      assert !iterator.hasNext();
      reviewAccount(account, reviewed);
      loadAccountBalance(account);
    }
    // One commit covers the toggles, the total updates and the balance read of either form.
    commit();
  }


  private void checkLine(Integer entry, Integer line, String account,
      Boolean debit, BigDecimal amount, Boolean reviewed) throws SQLException {
    if (selectLineStatement == null) {
      String query = "SELECT EXCLUSIVE CUENTA,ESDEBE,VALOR,REPASO FROM APUNTES WHERE " +
          "ASIENTO=? AND LINEA=?";
      selectLineStatement = prepare(query);
    }
    selectLineStatement.setObject(1, entry);
    selectLineStatement.setObject(2, line);
    ResultSet lineRow = selectLineStatement.executeQuery();
    lineRow.next();
    // Every compared field, REPASO included, must match the caller's copy; any difference means
    // the line changed since it was shown, and nothing is updated.
    if (!equalValues(account, lineRow.getObject("CUENTA")) ||
        !equalValues(debit, lineRow.getObject("ESDEBE")) ||
        !equalValues(amount, lineRow.getObject("VALOR")) ||
        !equalValues(reviewed, lineRow.getObject("REPASO"))) {
      throw new SQLException("El apunte seleccionado ha sido modificado "
          + "por otro usuario.");
    }
  }


  private void toggleLine(Integer entry, Integer line, String account,
      boolean debit, BigDecimal amount, boolean reviewed) throws SQLException {
    if (balanceUpdater == null) {
      balanceUpdater = new EntryAccumulator();
      balanceUpdater.attach(this);
    }
    // The amount is reversed under the current mark and posted again under the flipped one, so the
    // totals follow the line: a debit of 50 marked unreviewed is posted as -50 unreviewed and +50
    // reviewed.
    balanceUpdater.updateAccountTotals(account, debit, amount.negate(), reviewed);
    balanceUpdater.updateAccountTotals(account, debit, amount, !reviewed);

    if (updateReviewStatement == null) {
      String query = "UPDATE APUNTES SET REPASO=? WHERE ASIENTO=? AND LINEA=?";
      updateReviewStatement = prepare(query);
    }
    int index = 1;
    // REPASO becomes the opposite of the mark the caller passed in.
    updateReviewStatement.setObject(index++, Boolean.valueOf(!reviewed));
    updateReviewStatement.setObject(index++, entry);
    updateReviewStatement.setObject(index++, line);
    // Missing the line aborts with an exception before processArray reaches its commit.
    if (updateReviewStatement.executeUpdate() == 0) {
      throw new SQLException();
    }
  }


  private void loadAccountBalance(String account) throws SQLException {
    if (selectAccountStatement == null) {
      selectAccountStatement = prepare(
          "SELECT RDEBE-RHABER FROM CUENTAS WHERE CODIGO=?");
    }
    selectAccountStatement.setObject(1, account);
    ResultSet balance = selectAccountStatement.executeQuery();
    balance.next();
    row.set("REPASO", balance.getBigDecimal(1));
    dirty = true;
  }


  private void reviewAccount(String account, boolean reviewed) throws SQLException {
    if (lockStatement == null) {
      lockStatement = createStatement();
    }
    // Both tables are locked before the scan, since each toggle writes APUNTES and updates account
    // totals.
    lockStatement.executeUpdate("LOCK TABLE APUNTES IN EXCLUSIVE MODE");
    lockStatement.executeUpdate("LOCK TABLE CUENTAS IN EXCLUSIVE MODE");
    if (selectReviewStatement == null) {
      // Only lines whose REPASO equals the passed mark are picked, and concepts 2 and 3 are left
      // out; passing false therefore marks every eligible unreviewed line of the account as
      // reviewed.
      String queryText = "SELECT ASIENTO,LINEA,ESDEBE,VALOR,REPASO FROM APUNTES WHERE "
          + "CONCEP<>2 AND CONCEP<>3 AND REPASO=? ORDER BY CUENTA INDEX CUENTA=?";
      selectReviewStatement = prepare(queryText);
    }
    selectReviewStatement.setObject(1, Boolean.valueOf(reviewed));
    selectReviewStatement.setObject(2, account);
    ResultSet lines = selectReviewStatement.executeQuery();
    while (lines.next()) {
      // No per-line check is made here; the values come straight from the rows just read under the
      // lock.
      toggleLine((Integer) lines.getObject("ASIENTO"),
          (Integer) lines.getObject("LINEA"),
          account, lines.getBoolean("ESDEBE"),
          lines.getBigDecimal("VALOR"), reviewed);
    }
  }


  @Override
  public SQLRow fetchRow() {
    boolean dirty = this.dirty;
    this.dirty = false;
    return dirty ? row : null;
  }


  @Override
  public void close() throws SQLException {
    closeQuietly(selectLineStatement);
    selectLineStatement = null;
    closeQuietly(updateReviewStatement);
    updateReviewStatement = null;
    closeQuietly(selectAccountStatement);
    selectAccountStatement = null;
    closeQuietly(lockStatement);
    lockStatement = null;
    closeQuietly(selectReviewStatement);
    selectReviewStatement = null;
    closeQuietly(balanceUpdater);
  }

}
