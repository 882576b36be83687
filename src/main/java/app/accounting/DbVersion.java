package app.accounting;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import lib.util.VersionComparator;

public class DbVersion extends VersionComparator {
  public DbVersion(Connection connection) throws SQLException {
    super(readVersion(connection));
  }
  private static String readVersion(Connection connection)
      throws SQLException {
    // "0" is stored when the table or row must be created.
    String result = "0";
    try (Statement s = connection.createStatement()) {
      boolean tableReadable = false;
      try {
        String prefix = "";
        // A DBA reads with EXCLUSIVE.
        if (connection.getMetaData().getUserName().equals("DBA"))
          prefix = "EXCLUSIVE ";
        ResultSet r =
            s.executeQuery("SELECT " + prefix + "NOMBRE FROM VERSION WHERE CODIGO=1");
        tableReadable = true;
        r.next();
        result = r.getString(1);
      } catch (SQLException e) {
        // Only a DBA may create or fill the version table; other users get the error.
        if (!connection.getMetaData().getUserName().equals("DBA"))
          throw e;
        // If the query ran but the row was missing, only the insert is done.
        if (!tableReadable) {
          // A new CONT gets its tables, VERSION among them, from the master schema script,
          // which stands for version 8.2.2.1: the upgrade steps after it fill the tables.
          FiscalYearCreator.runSchemaScript(new FiscalYearCreator(), connection, "/apl/cont/prog/cont.txt");
          // The DBA's USUARIOS row, which DLG_EMPRESA_ANYO reads for the last company and search mode.
          try (java.sql.PreparedStatement ps = connection.prepareStatement(
              "INSERT INTO USUARIOS (USUARIO,EACCESO,EBUSQUEDA) VALUES (?,?,?)"))
          { ps.setObject(1, "DBA"); ps.setObject(2, Boolean.TRUE); ps.setObject(3, Boolean.TRUE); ps.executeUpdate(); }
          result = "8.2.2.1";
        }
        s.executeUpdate("INSERT INTO VERSION (CODIGO,NOMBRE) VALUES ("
            + 1 + ",'" + result + "')");
        // Don't leave the insert uncommitted.
        connection.commit();
      }
    }
    return result;
  }
}
