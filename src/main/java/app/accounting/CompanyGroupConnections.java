/*
 * Opens one JDBC connection per company in the group of the session's company, for one accounting
 * year, and checks that they all share the movement level and opening date stored in PARCONT.
 * getConnections derives the base database, year and company from the session connection's URL. It
 * then reads the group from EMPRESAS in the base database and opens and checks each other
 * company's database. The resulting map is shared with close(), which closes every connection it
 * opened but leaves the session's own.
 */
package app.accounting;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import client.jdbc.SqlSession;
import lib.util.XDate;

/**
 * <p>Collects connections to multiple databases
 * associated with a group of companies.</p>
 *
 */

public class CompanyGroupConnections extends SqlSession {

  private String database;

  private int year, companyCode;

  private int movementLevel;

  private XDate openingDate;

  private Integer groupCode;

  /**
   * Keyed by Integer company code, so iteration follows ascending code; the values are Connection
   * objects, the session's own connection included.
   */
  private TreeMap connectionsByCompany;

  public TreeMap getConnections()
      throws SQLException {

    // With assertions on, this fails when an earlier call already filled the map.
    assert connectionsByCompany == null;

    openMainConnection();

    // The base database, without the year and company suffix, holds the EMPRESAS table; this
    // connection serves only the two lookups and is closed right after them.
    try (Connection connection = openConnection(database)) {
      loadGroupId(connection);
      openGroupConnections(connection);
    }

    return connectionsByCompany;
  }

  private void openMainConnection()
      throws SQLException {

    Connection connection = getConnection();

    String url = connection
        .getMetaData().getURL();

    // The last URL path segment is read as base_year_company: "acc_7_12" gives database "acc",
    // year 7 and companyCode 12. A name without '_' makes indexOf return -1, and the substring
    // call throws.
    String name = url.substring(
        url.lastIndexOf('/') + 1);

    database = name.substring(0, name.indexOf('_'));

    companyCode = Integer.parseInt(name.substring(
        name.lastIndexOf('_') + 1));

    year = Integer.parseInt(name.substring(
        name.indexOf('_') + 1, name.lastIndexOf('_')));

    connectionsByCompany = new TreeMap();

    connectionsByCompany.put(
      companyCode, connection);

    // The first check stores NIVMOV and FECHA0 as the reference that every other company is
    // compared with.
    checkGroupConsistency(connection);
  }

  private void loadGroupId(Connection connection)
      throws SQLException {

    try (PreparedStatement ps =
        connection.prepareStatement(
          "SELECT GRUPO FROM EMPRESAS WHERE CODIGO=?")) {

      ps.setObject(1, companyCode);

      ResultSet rs = ps.executeQuery();

      rs.next();

      groupCode = (Integer) rs.getObject(1);
    }
  }

  private void openGroupConnections(Connection connection)
      throws SQLException {

    // A company with no group gets only its own connection in the map.
    if (groupCode == null) return;

    try (PreparedStatement ps =
        connection.prepareStatement(""
          + "SELECT CODIGO FROM EMPRESAS"
          + " ORDER BY GRUPO,CODIGO"
          + " INDEX GRUPO=?")) {

      ps.setObject(1, groupCode);

      ResultSet rs = ps.executeQuery();

      Integer companyId;

      while (rs.next()) {

        companyId = (Integer) rs.getObject(1);

        // The session's company is already in the map; each other company gets a database named
        // base_year_id, e.g. "acc_7_15".
        if (companyId.intValue() != companyCode) {

          // Reassigning the parameter does not change what the caller's try-with-resources closes;
          // each new connection is owned by the map and closed in close().
          connection = openConnection(database
              + '_' + year + '_' + companyId);

          connectionsByCompany.put(companyId, connection);
          checkGroupConsistency(connection);
        }
      }
    }
  }

  private void checkGroupConsistency(Connection connection)
      throws SQLException {

    try (Statement st = connection.createStatement()) {

      ResultSet rs = st.executeQuery("SELECT"
        + " NIVMOV,FECHA0 FROM PARCONT WHERE CODIGO=1");

      rs.next();

      // openingDate also marks whether a reference has been taken; close() resets it, so a later
      // load takes a new reference.
      if (openingDate == null) {

        movementLevel = rs.getInt("NIVMOV");

        openingDate = (XDate) rs.getObject("FECHA0");

      }

      else {

        // Any mismatch aborts with an SQLException; the connections opened so far stay in the map
        // for close().
        if (movementLevel != rs.getInt("NIVMOV"))
          throw new SQLException("Las empresas del grupo"
            + " no tienen el mismo nivel de movimiento.");

        if (!openingDate.equals(rs.getDate("FECHA0")))
          throw new SQLException("Las empresas del grupo"
            + " no tienen la misma fecha de apertura.");
      }
    }
  }

  @Override
  public void close() throws SQLException {

    Map.Entry entry;
    Connection connection;

    if (connectionsByCompany != null) {

      for (Iterator it =
          connectionsByCompany.entrySet().iterator();
          it.hasNext(); ) {

        entry = (Map.Entry) it.next();

        // the main connection is not closed here

        if (((Integer) entry.getKey()).intValue()
            != companyCode) {

          connection = (Connection) entry.getValue();
          connection.close();
        }
      }

      connectionsByCompany.clear();
    }

    openingDate = null;
  }

}
