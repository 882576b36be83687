/*
 * Lays out and fills the pages of the collections balance report. The constructor builds a column
 * template from the parameter row and then runs the owner's query. pageAt copies the template for
 * each page and writes result rows into it. The query cursor stays in the rows field between
 * calls, so each page resumes where the previous one stopped. Through columnMap, each query row
 * sets CODIGO and NOMBRE once and each amount column twice: once from its C. column and once from
 * its S. column.
 */
package app.accounting;

import client.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;

class CollectionsBalanceTable extends PageSource {

  CollectionsBalanceTable(CollectionsBalanceReport rep, Rectangle box,
    Connection cnx, DataRow r) throws SQLException {
    super(box);
    owner = rep;
    configure(r);
    rows = rep.buildQuery(cnx, r);
  }

  private void configure(DataRow r) {
    DecimalFormatter f = new DecimalFormatter(10, 2);
    table = new TableLayout(getSize(), FontStyle.BALANCE_TABLE);
    TableLayout t = table;
    t.addText("CODIGO", "", new IntegerFormatter(owner.settings.getYearStartLevel()));
      t.addNewColumnBlock();
    t.addText("NOMBRE", "Cliente");
      t.addNewColumnBlock();
    t.addText("PENDIENTES", "Pendientes", f);
      t.addNewColumnBlock();
    t.addText("IMPAGADOS", "Impagados", f);
      t.addNewColumnBlock();
    t.addText("REMESAS", "Remesas", f);
      t.addNewColumnBlock();
    t.addText("TOTAL", "Total", f);
    // Column names are taken before fitWidth and then passed to layoutGroupDefault.
    ArrayList columns = t.getColumnNames();
    t.fitWidth();
    t.layoutGroupDefault(columns);
  }

  @Override
  public InsetBox pageAt(int index) {
    InsetBox b = newPage();
    TableLayout t = new TableLayout(table);
    int topY = t.getAvailableHeight();
    b.addChild(t);
    // Writing stops when the rows run out or fewer than two lines remain on the page.
    while (rows.hasNext() && t.getAvailableHeight() >= 2) {
      for (String[] col : columnMap) {
        assert col.length == 2;
        t.setValue(col[0], rows.get(col[1]));
      }
      t.underlineKeys();
      rows.next();
    }
    // Returns null when no row was written, for example when the rows were already exhausted and
    // the available height never fell below topY.
    return t.getAvailableHeight() < topY ? b : null;
  }

  private TableLayout table;
  final CollectionsBalanceReport owner;
  
  private SQLQuery rows;
  // (table column, query column)
  private final String[][] columnMap = {
    {"CODIGO", "CODIGO"},
    {"NOMBRE", "NOMBRE"},
    {"PENDIENTES", "C.PENDIENTES"},
    {"PENDIENTES", "S.PENDIENTES"},
    {"IMPAGADOS", "C.IMPAGADOS"},
    {"IMPAGADOS", "S.IMPAGADOS"},
    {"REMESAS", "C.REMESAS"},
    {"REMESAS", "S.REMESAS"},
    {"TOTAL", "C.TOTAL"},
    {"TOTAL", "S.TOTAL"}
  };
  
}
