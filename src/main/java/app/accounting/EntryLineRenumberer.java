/*
 * Renumbers the lines of one journal entry, given its code, in debit-first then account order. The
 * new numbers are written as negatives (-1, -2, ...), and any positive numbers left afterwards are
 * negated as well. The four statements are prepared together on the first call and kept until
 * close.
 */
package app.accounting;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import client.jdbc.SqlSession;
import lib.util.XArray;

/**
 * Renumera las líneas de un asiento.
 */
public class EntryLineRenumberer extends SqlSession {

  private PreparedStatement updateEntryStatement;

  private PreparedStatement updateLineStatement;

  private PreparedStatement selectLineStatement;

  private PreparedStatement selectMaxLineStatement;


  @Override
  public void processArray(XArray array) throws SQLException {
    if (array.size() != 1) {
      throw new SQLException();
    }
    Integer entry = (Integer) array.get(0);

    if (selectMaxLineStatement == null) {
      updateEntryStatement = prepare("UPDATE ASIENTOS WHERE CODIGO=?");
      updateLineStatement = prepare(
          "UPDATE APUNTES SET LINEA=? WHERE ASIENTO=? AND LINEA=?");
      selectLineStatement = prepare(
          "SELECT LINEA FROM APUNTES ORDER BY "
              + "ASIENTO,ESDEBE DESC,CUENTA INDEX ASIENTO=?");
      selectMaxLineStatement = prepare(
          "SELECT LINEA FROM APUNTES ORDER BY ASIENTO DESC,"
              + "LINEA DESC INDEX ASIENTO=?,LINEA>0");
    }
    updateEntryStatement.setObject(1, entry);

    // The header update must match exactly one entry; otherwise the call fails before any line is
    // touched.
    if (updateEntryStatement.executeUpdate() != 1) {
      throw new SQLException();
    }
    updateLineStatement.setObject(2, entry);
    selectLineStatement.setObject(1, entry);
    ResultSet lines = selectLineStatement.executeQuery();
    int lineNo = 1;
    while (lines.next()) {
      int line = lines.getInt(1);
      // The walk stops at the first line whose number is not positive.
      if (line < 1) {
        break;
      }
      // New numbers are negative, so they cannot collide with positive numbers still waiting their
      // turn; lines numbered 5, 2, 7 in that order become -1, -2, -3.
      updateLineStatement.setObject(1, Integer.valueOf(-lineNo));
      updateLineStatement.setObject(3, Integer.valueOf(line));
      // Each renumbering must hit a row, or the whole call fails.
      if (updateLineStatement.executeUpdate() == 0) {
        throw new SQLException();
      }
      lineNo++;
    }
    // Las líneas positivas que queden pasan a negativo con su mismo número.
    selectMaxLineStatement.setObject(1, entry);
    ResultSet maxLines = selectMaxLineStatement.executeQuery();
    while (maxLines.next()) {
      int line = maxLines.getInt(1);
      updateLineStatement.setObject(1, Integer.valueOf(-line));
      updateLineStatement.setObject(3, Integer.valueOf(line));
      if (updateLineStatement.executeUpdate() == 0) {
        throw new SQLException();
      }
    }
  }


  @Override
  public void close() throws SQLException {
    closeQuietly(updateEntryStatement);
    updateEntryStatement = null;
    closeQuietly(updateLineStatement);
    updateLineStatement = null;
    closeQuietly(selectLineStatement);
    selectLineStatement = null;
    closeQuietly(selectMaxLineStatement);
    selectMaxLineStatement = null;
  }

}
