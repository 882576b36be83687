package app.accounting;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.function.Function;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import lib.util.ValueHolder;
import lib.util.TextUtil;
import lib.util.ThrowingRunnable;
import lombok.SneakyThrows;

/** Operaciones para consultas en la base de datos. */
public class QueryUtil {
  /**
   * Carga en una fila de datos el registro cuyas claves coinciden, con una
   * condición y parámetros adicionales opcionales.
   * @return Si el registro se cargó correctamente.
   */
  @SneakyThrows
  public static boolean loadRecord(Connection connection, String tableName,
      String[] keys, DataRow result, String whereCondition,
      List extraWhereParameters) {
    try (PreparedStatement selectStatement = buildSelect(connection, tableName,
        keys, result, whereCondition)) {
      return bindAndLoad(selectStatement, keys, result, extraWhereParameters);
    }
  }

  /**
   * Load a record in a data row given the table name, the key encoded
   * names, and the result row, using an additional WHERE condition.
   * @return false if the record was not found.
   */
  public static boolean loadRecord(Connection connection, String tableName,
      String[] searchedCols, DataRow result, String whereCondition) {
    return loadRecord(connection, tableName, searchedCols, result,
        whereCondition, null);
  }

  /**
   * Load a record in a data row given the table name, the key encoded
   * names, and the result row.
   * @return false if the record was not found.
   */
  public static boolean loadRecord(Connection connection, String tableName,
      String[] searchedCols, DataRow result) {
    return loadRecord(connection, tableName, searchedCols, result, null, null);
  }
  /**
   * Load a record in a data row given the table name, the key encoded
   * names, and the result row.
   * @return false if the record was not found.
   */
  public static boolean loadRecordByNames(Connection connection,
      String tableName, String searchedCols, DataRow result) {
    return loadRecord(connection, tableName, TextUtil.split(searchedCols), result);
  }

  private static PreparedStatement buildSelect(Connection connection,
      String tableName, String[] keys, DataRow result, String additionalWhere)
      throws SQLException {
    StringBuilder sql = new StringBuilder();
    sql.append("SELECT ").append(result.schemaKey()).append(" FROM ");
    // Keys must be non-empty; each key adds one placeholder in order.
    sql.append(tableName).append(" WHERE ").append(keys[0]).append("=?");
    for (int i = 1; i < keys.length; i++)
      sql.append(" AND ").append(keys[i]).append("=?");
    if (additionalWhere != null)
      sql.append(" AND ").append(additionalWhere);
    return connection.prepareStatement(sql.toString());
  }

  private static boolean bindAndLoad(PreparedStatement selectStatement,
      String[] keys, DataRow result, List extraWhereParameters)
      throws SQLException {
    for (String key : keys) {
      // A null key value returns false without running the query.
      if (result.getValueByName(key) == null)
        return false;
    }
    int index = 1;
    for (String key : keys)
      selectStatement.setObject(index++, result.getValueByName(key));
    if (extraWhereParameters != null) {
      for (ValueHolder extraParameter : (List<ValueHolder>) extraWhereParameters)
        selectStatement.setObject(index++, extraParameter.getObject());
    }
    ResultSet r = selectStatement.executeQuery();
    if (!r.next())
      return false;
    result.loadValuesFromResultSet(r);
    return true;
  }

  /**
   * Asocia una operación con un control para que se ejecute cuando el
   * valor se modifique.
   */
  public static void bindAction(ValueHolder valueBuilder,
      ThrowingRunnable action) {
    if (valueBuilder instanceof ValidatedTextField) {
      ((ValidatedTextField) valueBuilder).addValidator(
          (Function<Boolean, Boolean>) (Boolean showMessage) -> {
        try {
          SwingStyle.showMessage((Component) valueBuilder, action);
          return true;
        } catch (AssertionError | Exception e) {
          // Without showMessage, failures are accepted silently so validation still passes.
          if (showMessage) {
            SwingStyle.showThrowable((Component) valueBuilder, e);
            return false;
          }
          return true;
        }
      });
    } else if (valueBuilder instanceof ObjectCheckBox) {
      ((ObjectCheckBox) valueBuilder).addActionListener((ActionEvent e) -> {
        try {
          SwingStyle.showMessage((Component) valueBuilder, action);
        } catch (AssertionError | Exception ex) {
          SwingStyle.showThrowable((Component) valueBuilder, ex);
        }
      });
    }
  }

  /**
   * Ejecuta varias operaciones en orden. Si una falla, enfoca el control
   * asociado a ella, o pide al diálogo que lo enfoque, y relanza el error.
   */
  public static void runAll(LinkedHashMap operations)
      throws SQLException, EOFException, FileNotFoundException,
      InterruptedIOException, UnsupportedEncodingException, SocketException {
    for (Map.Entry en : (Set<Map.Entry>) operations.entrySet()) {
      try {
        ((ThrowingRunnable) en.getKey()).run();
      } catch (AssertionError | Exception e) {
        // The failing operation's value selects the control to focus; in a dialog, focus is
        // restored when the dialog allows it.
        if (en.getValue() instanceof JComponent) {
          JComponent focus = (JComponent) en.getValue();
          Window activeWindow = SwingUtilities.windowForComponent(focus);
          if (activeWindow instanceof MainFrame)
            SwingStyle.requestFocusSafely(focus);
          else if (activeWindow instanceof BaseDialog)
            ((BaseDialog) activeWindow).setRestoreFocus(focus);
        }
        throw e;
      }
    }
  }

  /**
   * Converts typed text into a LIKE pattern. If the text contains percent
   * signs, single quotes become % and adjacent percent signs are merged.
   * Otherwise each word separated by spaces or single quotes is preceded
   * by % and a final % is added.
   */
  public static String toLikePattern(String text) {
    StringBuilder result = new StringBuilder();
    if (text.contains("%")) {
      for (int i = 0, n = text.length(); i < n; i++) {
        char c = text.charAt(i);
        if (c == '\'')
          c = '%';
        // For example "a''%b" becomes "a%b": quotes turn into % and runs of % collapse to one.
        if (c != '%' || result.length() == 0
            || result.charAt(result.length() - 1) != '%')
          result.append(c);
      }
    } else {
      // Tokenizer automatically skips empty tokens.
      StringTokenizer tokenizer = new StringTokenizer(text, " '");
      // For example "ab cd" becomes "%ab%cd%"; empty text gives "%".
      while (tokenizer.hasMoreTokens())
        result.append('%').append(tokenizer.nextToken());
      result.append('%');
    }
    return result.toString();
  }
}
