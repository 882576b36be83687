/*
 * Reads table, column and index definitions from the SYS catalog tables, and writes users, grants
 * and views to a DataWriter as SQL statement strings. readTables builds TableDefinition objects in
 * catalog order. readIndexes then looks those tables up in a map keyed "CREATOR.TBNAME" to attach
 * IndexDefinitions; both methods record catalog positions in a CounterMap. dumpSchema runs the
 * four dump steps on one Statement and returns the total number of statements written.
 */
package app.accounting;

import client.jdbc.ClientConnection;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;

public final class SchemaExporter {

  /**
   * Rows come ordered by creator, table and column sequence, so a new TableDefinition starts
   * whenever the "CREATOR.TBNAME" key changes. Rows A.T1, A.T1, A.T2 give two tables with 2 and 1
   * columns. T.POSITION is taken from the first row of each table and stored through
   * loader.setCount.
   */
  public static ArrayList readTables(Connection connection, CounterMap loader) throws SQLException {
    try (Statement statement = connection.createStatement()) {
      ArrayList tables = new ArrayList();
      TableDefinition parent = null;
      ResultSet rs = statement.executeQuery("SELECT CREATOR,TBNAME,NAME,COLTYPE,LENGTH,T.POSITION " +
          "FROM SYS.COLUMNS,SYS.TABLES T " +
          "WHERE CREATOR=T.CREATOR " +
          "AND TBNAME=T.NAME ORDER BY CREATOR,TBNAME,COLSEQ");
      while (rs.next()) {
        String creator = rs.getString("CREATOR");
        String table = rs.getString("TBNAME");
        String columnName = creator + "." + table;
        String column = rs.getString("NAME");
        short type = rs.getShort("COLTYPE");
        int length = rs.getInt("LENGTH");
        if (parent == null || !parent.getFullName().equals(columnName)) {
          parent = new TableDefinition(creator, table, null);
          loader.setCount(parent, rs.getInt("T.POSITION"));
          tables.add(parent);
        }
        parent.addColumn(column, type, length, true);
      }
      return tables;
    }
  }

  /**
   * tableMap must map every "CREATOR.TBNAME" appearing in the index rows to its TableDefinition,
   * since the looked-up table is used without a null check.
   */
  public static void readIndexes(Connection connection, HashMap tableMap, CounterMap loader) throws SQLException {
    try (Statement statement = connection.createStatement()) {
      final String sql = "SELECT CREATOR,TBNAME,TREESEQ,COLSEQ,COLNAME,COLASC," +
          "T.ISUNIQUE,T.COLCOUNT,T.POSITION " +
          "FROM SYS.COLSTREES,SYS.TREES T " +
          "WHERE CREATOR=T.CREATOR " +
          "AND TBNAME=T.TBNAME " +
          "AND TREESEQ=T.TREESEQ " +
          "ORDER BY CREATOR,TBNAME,TREESEQ,COLSEQ";
      ResultSet rs = statement.executeQuery(sql);
      while (rs.next()) {
        String creator = rs.getString("CREATOR");
        String table = rs.getString("TBNAME");
        int treeSeq = rs.getInt("TREESEQ");
        int colSeq = rs.getInt("COLSEQ");
        String column = rs.getString("COLNAME");
        boolean sort = rs.getBoolean("COLASC");
        final String tableName = creator + "." + table;
        TableDefinition t = (TableDefinition) tableMap.get(tableName);
        IndexDefinition tree;
        // Within a table, rows arrive ordered by TREESEQ, so a sequence number not yet below
        // treeCount marks a new tree. That tree is created from its first row; seq 0, 1, 2 are
        // added in turn.
        if (treeSeq < t.treeCount()) {
          tree = t.getTree(treeSeq);
        } else {
          boolean unique = rs.getBoolean("T.ISUNIQUE");
          int colCount = rs.getInt("T.COLCOUNT");
          int treeCount = rs.getInt("T.POSITION");
          tree = new IndexDefinition(treeSeq, unique, colCount);
          t.addTree(tree);
          loader.set(t, treeSeq, treeCount);
        }
        ColumnDef col = t.getColumn(column);
        IndexColumn c = new IndexColumn(col, sort);
        // Each row fills one column slot, at position COLSEQ, in its tree.
        tree.setColumn(colSeq, c);
      }
    }
  }

  /**
   * The total is the sum of the four counts; for example, 3 users, 5 table grants, 0 column grants
   * and 2 views give 10.
   */
  public static int dumpSchema(Connection connection, DataWriter out) throws IOException, SQLException {
    try (Statement statement = connection.createStatement()) {
      return dumpUsers(connection, statement, out) +
          dumpTableGrants(statement, out) +
          dumpColumnGrants(statement, out) +
          dumpViews(statement, out);
    }
  }

  /**
   * The DBA login is skipped. When a 16-byte key is available, the statement carries "?" in place
   * of the password and the raw bytes are written right after it; otherwise it carries NULL. A
   * reader must therefore consume the bytes after each "?" statement.
   */
  private static int dumpUsers(Connection connection, Statement statement, DataWriter out) throws IOException, SQLException {
    ResultSet rs = statement.executeQuery("SELECT * FROM SYS.USERS WHERE LOGIN<>'DBA' ORDER BY USERGROUP,LOGIN");
    // Keys are fetched only when checkUrlFlag is true; otherwise every user is written with NULL.
    boolean encrypt = checkUrlFlag(connection);
    StringBuilder sb = new StringBuilder();
    int count = 0;
    while (rs.next()) {
      String login = rs.getString("LOGIN");
      String name = sqlQuote(rs, "NAME");
      String group = rs.getString("USERGROUP");
      int maxConn = rs.getInt("MAXCONN");
      byte[] password = fetchUserKey(connection, encrypt, login);
      boolean hasPassword = password != null && password.length == 16;
      sb.setLength(0);
      sb.append("CREATE USER ").append(login).append(',');
      sb.append(hasPassword ? "?" : "NULL");
      sb.append(" SET NAME=").append(name);
      if (group != null) {
        sb.append(",USERGROUP='").append(group).append('\'');
      }
      sb.append(",MAXCONN=").append(maxConn);
      out.writeString(sb.toString());
      if (hasPassword) {
        out.writeBytes(password);
      }
      ++count;
    }
    return count;
  }

  /**
   * Backslash and quote are escaped with a backslash, so O'Brien becomes 'O\'Brien'; a null value
   * gives unquoted NULL.
   */
  private static String sqlQuote(ResultSet rs, String field) throws SQLException {
    String value = rs.getString(field);
    if (value == null) {
      return "NULL";
    }
    int length = value.length();
    StringBuilder sb = new StringBuilder();
    sb.append('\'');
    for (int i = 0; i < length; i++) {
      char c = value.charAt(i);
      if (c == '\\' || c == '\'') {
        sb.append('\\');
      }
      sb.append(c);
    }
    sb.append('\'');
    return sb.toString();
  }

  /**
   * Type codes I, S, U and D map to privileges, and any other code throws AssertionError. Tables
   * owned by DBA are written without an owner prefix.
   */
  private static int dumpTableGrants(Statement statement, DataWriter out) throws IOException, SQLException {
    ResultSet rs = statement.executeQuery("SELECT * FROM SYS.TABGRANTS ORDER BY LOGIN,TYPE");
    StringBuilder sb = new StringBuilder();
    int count = 0;
    while (rs.next()) {
      String type = rs.getString("TYPE");
      String creator = rs.getString("CREATOR");
      sb.setLength(0);
      sb.append("GRANT ");
      if ("I".equals(type)) {
        sb.append("INSERT");
      } else if ("S".equals(type)) {
        sb.append("SELECT");
      } else if ("U".equals(type)) {
        sb.append("UPDATE");
      } else if ("D".equals(type)) {
        sb.append("DELETE");
      } else {
        throw new AssertionError();
      }
      sb.append(" ON ");
      if (!"DBA".equals(creator)) {
        sb.append(creator).append('.');
      }
      sb.append(rs.getString("TBNAME"));
      sb.append(" TO ");
      sb.append(rs.getString("LOGIN"));
      out.writeString(sb.toString());
      ++count;
    }
    return count;
  }

  /**
   * Only S and U are accepted here, and the column goes in parentheses, as in GRANT UPDATE(AMOUNT)
   * ON T TO U1.
   */
  private static int dumpColumnGrants(Statement statement, DataWriter out) throws IOException, SQLException {
    ResultSet rs = statement.executeQuery("SELECT * FROM SYS.COLGRANTS ORDER BY LOGIN,TYPE");
    StringBuilder sb = new StringBuilder();
    int count = 0;
    while (rs.next()) {
      String type = rs.getString("TYPE");
      String creator = rs.getString("CREATOR");
      sb.setLength(0);
      sb.append("GRANT ");
      if ("S".equals(type)) {
        sb.append("SELECT");
      } else if ("U".equals(type)) {
        sb.append("UPDATE");
      } else {
        throw new AssertionError();
      }
      sb.append('(').append(rs.getString("COLNAME")).append(')');
      sb.append(" ON ");
      if (!"DBA".equals(creator)) {
        sb.append(creator).append('.');
      }
      sb.append(rs.getString("TBNAME"));
      sb.append(" TO ");
      sb.append(rs.getString("LOGIN"));
      out.writeString(sb.toString());
      ++count;
    }
    return count;
  }

  /**
   * A null COLUMNS gives "*" and a null CONDITION gives no WHERE clause. The view name and the
   * base table are each prefixed with their owner unless that owner is DBA.
   */
  private static int dumpViews(Statement statement, DataWriter out) throws IOException, SQLException {
    ResultSet rs = statement.executeQuery("SELECT * FROM SYS.VIEWS ORDER BY LOGIN,NAME");
    StringBuilder sb = new StringBuilder();
    int count = 0;
    while (rs.next()) {
      String login = rs.getString("LOGIN");
      String columns = rs.getString("COLUMNS");
      String creator = rs.getString("CREATOR");
      String condition = rs.getString("CONDITION");
      sb.setLength(0);
      sb.append("CREATE VIEW ");
      if (!"DBA".equals(login)) {
        sb.append(login).append('.');
      }
      sb.append(rs.getString("NAME"));
      sb.append(" AS SELECT ");
      sb.append(columns == null ? "*" : columns);
      sb.append(" FROM ");
      if (!"DBA".equals(creator)) {
        sb.append(creator).append('.');
      }
      sb.append(rs.getString("TBNAME"));
      if (condition != null) {
        sb.append(" WHERE ").append(condition);
      }
      out.writeString(sb.toString());
      ++count;
    }
    return count;
  }

  /**
   * Takes the text after the last "/" of the connection URL, so ".../12/Sales" yields "Sales", and
   * passes it to Schema.isPlain.
   */
  private static boolean checkUrlFlag(Connection connection) throws SQLException {
    DatabaseMetaData meta = connection.getMetaData();
    String uri = meta.getURL();
    String path = uri.substring(uri.lastIndexOf('/') + 1);
    return Schema.isPlain(path);
  }

  /**
   * When encrypt is true, the connection must be a ClientConnection, because it is cast without a
   * check.
   */
  private static byte[] fetchUserKey(Connection connection, boolean encrypt, String login) throws SQLException {
    if (encrypt) {
      ClientConnection cnx = (ClientConnection) connection;
      return cnx.getUserHash(login);
    }
    return null;
  }
}
