/*
 * Report job for pending collections. It creates ReceivablesListDialog, delegates printing to
 * ReceivablesGroupedPage and export to ClientRowSource, and builds the filtered query over COBROS
 * joined with clients, contacts and payment methods. buildPendingQuery appends a condition only
 * for each option that has a value and collects parameters in placeholder order. It then appends
 * ORDER BY and an INDEX clause, and binds the filter parameters first because their placeholders
 * sit in the FROM clause.
 */
package app.accounting;

import client.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;

import lib.util.XArray;

public class PendingCollectionsReport extends ReportJob {

  CompanySettings      settings;
  FilterPanel          clientTypeFilter;

  public PendingCollectionsReport(ApplicationWindow parent, CompanySettings settings) {
    super(parent, "Listado de cobros pendientes");
    this.settings =      settings;
    this.clientTypeFilter = new FilterPanel(parent);
    this.clientTypeFilter.selectItem(11);
    this.clientTypeFilter.setFilter("TIPOSCLI");
    new ReceivablesListDialog(this);
  }

  @Override
  public PageSource createPage(Rectangle pageSize, Connection conn, DataRow options)
    throws SQLException {
    return new ReceivablesGroupedPage(this, pageSize, conn, options);
  }

  @Override
  public ReportRowWriter createDataReader(XlsxWriter writer, Connection conn, DataRow data) 
    throws IOException, SQLException {
    return new ClientRowSource(this, writer, conn, data);
  }

  protected SQLQuery buildPendingQuery(Connection conn, DataRow data) 
    throws SQLException {
    Object theClient =   data.getValueByName("CLIENTE");
    Object theAgent =    data.getValueByName("REPRESENTANTE");
    Object theFrom =     data.getValueByName("FECHAINI");
    Object theTo =       data.getValueByName("FECHAFIN");
    Object accountable = data.getValueByName("SITUACION");
    Object neworder =    data.getValueByName("ORDENACION");
    Object managementType = data.getValueByName("GESTIPO");
    Object managementCode = data.getValueByName("GESCODIGO");

    // The client type filter only applies when no single client is chosen
    XArray params = (theClient != null)? null :
                    clientTypeFilter.getValues();

    // Holds the parameters for every placeholder after the filter's two, in the order they appear
    // in the SQL text.
    ArrayList args = new ArrayList();
    StringBuilder sql = new StringBuilder();
    sql.append("SELECT CLIENTE,C.NOMBREF,C.TELEFONO1,");
    sql.append("FECHAVEN,CAMBIO,IMPORTE,");
    sql.append("GESTIPO,GESCODIGO,FORMAPAGO,F.NOMBRE,DOCUMENTO,");
    sql.append("FECHADOC,IMPAGADO,IMPAGASTO,TG.NOMBREF,RECIBIDO,");
    sql.append("L.REPRESENTANTE,LR.NOMBREF");
    if (data.getBooleanByName("OBSERV"))
      sql.append(",OBSERV");
    sql.append(" FROM COBROS,CLIENTES L,CONTACTOS C,");
    sql.append("CONTACTOS TG,CONTACTOS LR,FORMASPAGO F");
    if (params != null)
      sql.append(",TIPOS_COMPROBAR ('CLITIPOS','CLIENTE',CLIENTE,?,?)");
    sql.append(" WHERE CLIENTE=L.CODIGO AND L.TIPO=C.TIPO ");
    sql.append("AND L.CODIGO=C.CODIGO AND FORMAPAGO=F.CODIGO ");
    sql.append("AND GESTIPO=TG.TIPO AND GESCODIGO=TG.CODIGO ");
    // The *= comparisons are old-style outer joins, so clients without a representative are still
    // listed.
    sql.append("AND 'R'*=LR.TIPO AND L.REPRESENTANTE*=LR.CODIGO ");
    if (params != null)
        sql.append(" AND TIPOS_COMPROBAR");
    if (theClient != null) {
        sql.append(" AND CLIENTE=?");
        args.add(theClient);
    }
    if (theAgent != null) {
        sql.append(" AND L.REPRESENTANTE=?");
        args.add(theAgent);
    }
    if (theFrom != null) {
        sql.append(" AND FECHAVEN>=?");
        args.add(theFrom);
    }
    if (theTo != null) {
        sql.append(" AND FECHAVEN<=?");
        args.add(theTo);
    }
    // "P" keeps rows without an IMPAGADO value and "I" keeps rows with one. Any other value throws
    // AssertionError.
    if (accountable != null) {
      if (accountable.equals("P"))
        sql.append(" AND IMPAGADO=NULL");
      else if (accountable.equals("I"))
        sql.append(" AND IMPAGADO<>NULL");
      else throw new AssertionError();
    }
    // Three-state filter: null applies no condition, true requires RECIBIDO, and false excludes
    // it.
    Object isReceived = data.getValueByName("RECIBIDO");
    if (isReceived != null) {
      if (((Boolean)isReceived).booleanValue())
        sql.append(" AND RECIBIDO");
      else sql.append(" AND NOT RECIBIDO");
    }

    // A specific payment method replaces the type checks. Without one, checked types 2 and 5 give
    // " AND (F.TIPO=2 OR F.TIPO=5)", and with none checked no type condition is added.
    Object thePayment = data.getValueByName("FORMAPAGO");
    if (thePayment != null) {
      sql.append(" AND FORMAPAGO=?");
      args.add(thePayment);
    }
    else {
      ArrayList types = new ArrayList();
      for (int i=1; i<=5; i++) {
        if (data.getBooleanByName("FPAGT" + i))
          types.add(Integer.valueOf(i));
      }
      if (types.size() > 0) {
        sql.append(" AND (F.TIPO=" + types.get(0));
        for (int i=1; i<types.size(); i++)
          sql.append(" OR F.TIPO=" + types.get(i));
        sql.append(")");
      }
    }

    // "#" selects rows with no management type. A management code is only filtered when a type is
    // also given.
    if (managementType != null) {
      if (managementType.equals("#"))
        sql.append(" AND GESTIPO=NULL");
      else {
        sql.append(" AND GESTIPO=?");
        args.add(managementType);
      }
      if (managementCode != null) {
        sql.append(" AND GESCODIGO=?");
        args.add(managementCode);
      }
    }

    sql.append(" ORDER BY SITUACION,");
    // The order code picks the sort columns, and an unknown code throws SQLException.
    if (neworder.equals("C"))
      sql.append("CLIENTE,FECHAVEN,CODIGO");
    else if (neworder.equals("F"))
      sql.append("FECHAVEN,CLIENTE,CODIGO");
    else if (neworder.equals("G"))
      sql.append("GESTIPO,GESCODIGO,CLIENTE,FECHAVEN,CODIGO");
    else throw new SQLException();
    sql.append(" INDEX SITUACION='0'");

    // The INDEX clause repeats the range values that match the leading sort columns, so some
    // values are appended to args a second time. For example, order "F" with a start date gives "
    // INDEX SITUACION='0',FECHAVEN>?".
    if (neworder.equals("C")) {
      if (theClient != null) {
        sql.append(",CLIENTE=?");
        args.add(theClient);
        if (theFrom != null) {
          sql.append(",FECHAVEN>?");
          args.add(theFrom);
        }
        if (theTo != null) {
          sql.append(",FECHAVEN<?");
          args.add(theTo);
        }
      }
    }
    else if (neworder.equals("F")) {
      if (theFrom != null) {
        sql.append(",FECHAVEN>?");
        args.add(theFrom);
      }
      if (theTo != null) {
        sql.append(",FECHAVEN<?");
        args.add(theTo);
      }
    }
    else if (neworder.equals("G")) {
      if (managementType != null) {
        if (managementType.equals("#"))
          sql.append(",GESTIPO=NULL");
        else {
          sql.append(",GESTIPO=?");
          args.add(managementType);
        }
        if (managementCode != null) {
          sql.append(",GESCODIGO=?");
          args.add(managementCode);
        }
      }
    }
    else throw new AssertionError();

    SQLQuery q = new SQLQuery(conn, sql.toString());
    int n = 1;
    // Binding order has to follow the text: first the two filter placeholders in FROM, then args
    // in append order.
    if (params != null) {
      q.set(n++, clientTypeFilter.getSelected());
      q.set(n++, params);
    }
    for (int k = 0; k < args.size(); k++)
      q.set(n++, args.get(k));
    q.run();
    return q;
  }

  /**
   * Returns null when IMPAGADO is empty, "G" when IMPAGASTO is set, and "X" otherwise.
   */
  public static String collectionStatus(SQLQuery q) {
    Object impag = q.get("IMPAGADO");
    boolean impagast = q.getBoolean("IMPAGASTO");
    return (impag == null)? null : ((impagast)? "G" : "X");
  }

}
