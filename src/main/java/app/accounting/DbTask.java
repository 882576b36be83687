package app.accounting;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import client.jdbc.SqlSession;

/** A database operation to be performed when the program is started. */
public abstract class DbTask {
  /**
   * Must be set before any helper is called, or they fail on a null connection.
   */
  private Connection connection;
  /** Database operation. */
  public abstract void execute() throws SQLException;
  /** Assign the connection in which the operation will be performed. */
  public void setConnection(Connection connection) {
    this.connection = connection;
  }
  public Connection getConnection() {
    return connection;
  }
  public Statement createStatement() throws SQLException {
    return connection.createStatement();
  }
  public PreparedStatement prepareStatement(String sql)
      throws SQLException {
    return connection.prepareStatement(sql);
  }
  /** Tells whether the given table exists. */
  public boolean tableExists(String tableName) {
    return SqlSession.tableExistsIn(connection, tableName);
  }
  /** Indicates whether a field exists in a table definition. */
  public boolean columnExists(String tableName, String columnName) throws SQLException {
    // Looks up the system catalog for tables owned by DBA only; any row means the column exists.
    try (PreparedStatement s = prepareStatement(
        "SELECT NAME FROM SYS.COLUMNS WHERE CREATOR='DBA' AND"
            + " TBNAME=? AND NAME=?")) {
      s.setString(1, tableName);
      s.setString(2, columnName);
      ResultSet r = s.executeQuery();
      return r.next();
    }
  }
}
