package app.accounting;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

import client.jdbc.SqlSession;
import lib.util.XArray;

/**
 * Session that splits one receipt in COBROS into two that sum to its original amount.
 */
public class ReceiptSplitter
    extends SqlSession {

  private PreparedStatement selectStmt;
  private PreparedStatement insertSplitStmt;
  private PreparedStatement updateAmountStmt;
  private PreparedStatement selectLinksStmt;
  private PreparedStatement insertLinkStmt;
  private PreparedStatement groupCheckStmt;

  @Override
  public void processArray(XArray params)
      throws SQLException {
    // Expects exactly two parameters: the receipt code and the amount that stays in it.
    Iterator it = params.iterator();
    Integer cobroId = (Integer)it.next();
    BigDecimal splitAmount = (BigDecimal)it.next();
    assert !it.hasNext();
    splitReceipt(cobroId, splitAmount);
  }

  /**
   * Fracciona un cobro. En resumen, duplica el registro en COBROS cambiando el
   * importe del original y dando al duplicado la parte restante.
   *
   * @param cobroId Código del cobro a fraccionar.
   * @param splitAmount Importe que queda en el cobro original; el resto pasa al nuevo cobro.
   */
  public void splitReceipt(Integer cobroId, BigDecimal splitAmount)
      throws SQLException {
    // Releases any statements left from an earlier call before new ones are prepared.
    close();
    if (splitAmount == null || splitAmount.signum() == 0) {
      throw new SQLException("El valor de la fracción no puede ser 0.");
    }
    // Runs before any row is locked, so a receipt that is a group leaves COBROS untouched.
    ensureNotGroup(cobroId);

    // Prepara las consultas necesarias.
    StringBuilder columns = new StringBuilder();
    String separatedColumns = "CLIENTE,FECHAVEN,FECHAINI,CAMBIO,IMPORTE,SITUACION,"
        + "FORMAPAGO,GESTIPO,GESCODIGO,DOCUMENTO,FECHADOC,FECHAPAG,"
        + "OBSERV,IMPAGADO,IMPAGASTO,RECIBIDO";
    columns.append(separatedColumns);
    // The column order here sets the position of each ? in the INSERT built below.
    String[] columnNames = splitText(separatedColumns);

    // Se bloquea el cobro a fraccionar.
    selectStmt = prepare("SELECT EXCLUSIVE " + columns + " FROM COBROS WHERE CODIGO=?");
    updateAmountStmt = prepare("UPDATE COBROS SET IMPORTE=? WHERE CODIGO=?");

    // Crea una sentencia preparada para duplicar el cobro a fraccionar.
    StringBuilder buf = new StringBuilder();
    buf.append("INSERT INTO COBROS (" + columns + ") VALUES (?");
    for (int ni = 1; ni < columnNames.length; ni++) {
      buf.append(",?");
    }
    buf.append(") INDEX (CODIGO)");
    insertSplitStmt = prepare(buf.toString());

    // Crea las consultas para propagar las referencias a los vencimientos fraccionados.
    selectLinksStmt = prepare(
        "SELECT ANYO,SERIE,NUMERO FROM COBROSIVA WHERE COBRO=?");
    insertLinkStmt = prepare(
        "INSERT INTO COBROSIVA (COBRO,ANYO,SERIE,NUMERO) VALUES (?,?,?,?)");

    // Empieza el fraccionamiento del cobro.
    selectStmt.setObject(1, cobroId);
    ResultSet rset = selectStmt.executeQuery();
    if (!rset.next()) {
      throw new SQLException("No se ha encontrado el cobro a fraccionar.");
    }

    // Only receipts in state "0" can be split. getString returns null for a NULL state, and equals
    // would then throw.
    if (!rset.getString("SITUACION").equals("0")) {
      throw new SQLException("Sólo se puede fraccionar cobros pendientes.");
    }
    BigDecimal importe = rset.getBigDecimal("IMPORTE");
    // Converts the requested amount into the receipt's own currency by dividing by CAMBIO, rounded
    // half-up to 2 decimals. For example, 100.00 at CAMBIO 1.20 leaves 83.33 in the original
    // receipt.
    splitAmount = splitAmount.divide(
        rset.getBigDecimal("CAMBIO"), 2, RoundingMode.HALF_UP);
    // A small nonzero request can round to 0.00 after conversion, so this check is repeated here
    // as well as at the start of the method.
    if (splitAmount.signum() == 0) {
      throw new SQLException("El importe de la fracción es 0 en la moneda original.");
    }
    // Only magnitudes are compared, so a negative receipt can be split by a negative amount. An
    // amount equal to the whole receipt passes and leaves 0 in the new receipt.
    if (importe.abs().compareTo(splitAmount.abs()) < 0) {
      throw new SQLException("El valor de la fracción debe ser inferior al del"
          + " importe original, en valor absoluto.");
    }

    // Deja en el cobro original el importe de la fracción.
    updateAmountStmt.setObject(1, splitAmount);
    updateAmountStmt.setObject(2, cobroId);
    if (updateAmountStmt.executeUpdate() != 1) {
      throw new SQLException();
    }

    // Clona el cobro original, excepto el importe que recibe el valor restante.
    for (int i = 0; i < columnNames.length; i++) {
      if (columnNames[i].equals("IMPORTE")) {
        // The new receipt gets the rest in the original currency. For example, importe 200.00 and
        // split 83.33 give 116.67, so the two receipts still add up to the original amount.
        insertSplitStmt.setObject(i + 1, importe.subtract(splitAmount));
      } else {
        // Every other column is copied from the locked row, so both receipts share client, dates,
        // state and payment data.
        insertSplitStmt.setObject(i + 1, rset.getObject(columnNames[i]));
      }
    }
    // The update count of this INSERT ... INDEX (CODIGO) is used as the code of the new receipt.
    Integer newCobroId = insertSplitStmt.executeUpdate();

    // Duplica la referencia a los vencimientos del cobro original.
    selectLinksStmt.setObject(1, cobroId);
    rset = selectLinksStmt.executeQuery();
    // Only the first COBROSIVA link of the original receipt is copied to the new one.
    if (rset.next()) {
      int pi = 1;
      insertLinkStmt.setObject(pi++, newCobroId);
      insertLinkStmt.setObject(pi++, rset.getObject("ANYO"));
      insertLinkStmt.setObject(pi++, rset.getObject("SERIE"));
      insertLinkStmt.setObject(pi++, rset.getObject("NUMERO"));
      if (insertLinkStmt.executeUpdate() != 1) {
        throw new SQLException();
      }
    }
    close();
  }

  private void ensureNotGroup(Integer cobroId)
      throws SQLException {
    // Any COBROS row whose GRUPO equals this code means the receipt heads a group; one row is
    // enough to reject it.
    groupCheckStmt = prepare("SELECT CODIGO FROM COBROS ORDER BY GRUPO INDEX GRUPO=?");
    groupCheckStmt.setFetchSize(1);
    groupCheckStmt.setObject(1, cobroId);
    if (groupCheckStmt.executeQuery().next()) {
      throw new SQLException("No se pueden fraccionar grupos de cobros.");
    }
  }

  /**
   * Closes every statement and sets it to null, so calling this twice, or before anything was
   * prepared, is harmless.
   */
  @Override
  public void close()
      throws SQLException {
    closeQuietly(selectStmt);
    selectStmt = null;
    closeQuietly(insertSplitStmt);
    insertSplitStmt = null;
    closeQuietly(updateAmountStmt);
    updateAmountStmt = null;
    closeQuietly(selectLinksStmt);
    selectLinksStmt = null;
    closeQuietly(insertLinkStmt);
    insertLinkStmt = null;
    closeQuietly(groupCheckStmt);
    groupCheckStmt = null;
  }
}
