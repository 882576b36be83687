/*
 * Builds the print rows for one invoice and hands them out one at a time. processArray runs
 * several queries and puts the results into a first-in, first-out buffer, which fetchRow then
 * empties. The buffer holds one header row, then one row per invoice line, then one row per
 * collection when due dates are shown and the sector is "C". The header row holds contact,
 * currency, payment, rectification and print-format data. All rows share one row type, and each
 * later row fills only a few of its columns. close() ends the statements and clears the buffer,
 * and processArray calls it first, so each call starts fresh.
 */
package app.accounting;

import client.jdbc.RowTypedSession;
import client.jdbc.SQLRow;
import client.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Iterator;

import lib.util.ArrayDeque;
import lib.util.XArray;

public class InvoicePrintQuery extends RowTypedSession {

  /**
   * Each statement is kept in a field so that close() can release it. Each one is replaced on
   * every processArray call.
   */
  private PreparedStatement headerStmt, invoiceStmt, lineStmt, rectifiedStmt, collectionStmt;
  /**
   * Holds the rows built by processArray until fetchRow takes them. The header row is always
   * first.
   */
  private ArrayDeque rowBuffer = new ArrayDeque();
  /**
   * Defines one column layout for all three kinds of row: header, line and collection. Columns
   * that a row does not use are left unset.
   */
  private static final SQLRowType rowType = new SQLRowType();

  static {
    rowType.add("NOMBREF",1);
    rowType.add("NOMBREC",1);
    rowType.add("DOMICILIO",1);
    rowType.add("DOMICILIO2",1);
    rowType.add("CPOSTAL",1);
    rowType.add("POBLACION",1);
    rowType.add("PROVINCIA",1);
    rowType.add("PAIS",1);
    rowType.add("DNICIF",1);
    rowType.add("MONEDA",1);
    rowType.add("FORMAPAGO",1);
    rowType.add("FPOBSERV",1);
    rowType.add("BANCO",1);
    rowType.add("RECTIFD",1); // Factura/s rectificada/s
    rowType.add("DESCRIP",1); // "CONCEPTO"
    rowType.add("REFERENCIA",1);
    rowType.add("FECHAVEN",java.sql.Types.DATE);
    rowType.add("UNIDADES",java.sql.Types.DECIMAL);
    rowType.add("PRECIO",java.sql.Types.DECIMAL);
    rowType.add("IMPORTE",java.sql.Types.DECIMAL);
    rowType.add("IVAPOR",java.sql.Types.DECIMAL);
    // The "F." prefix matches the alias of FORIVAREP in loadInvoice. Those columns are copied by
    // the names the result metadata reports, so these names must match them.
    String T = "F.";
    rowType.add(T+"FACTURA",1);
    rowType.add(T+"FECHA",1);
    rowType.add(T+"DNICIF",1);
    rowType.add(T+"PAGINA",1);
    rowType.add(T+"RECTIFD",1);
    rowType.add(T+"RECTIFM",1);
    rowType.add(T+"CONCEPTO",1);
    rowType.add(T+"REFERENCIA",1);
    rowType.add(T+"UNIDADES",1);
    rowType.add(T+"PRECIO",1);
    rowType.add(T+"IMPORTE",1);
    rowType.add(T+"VENCIMIENTO",1);
    rowType.add(T+"BRUTO",1);
    rowType.add(T+"DTOPPAG",1);
    rowType.add(T+"GASTOSF",1);
    rowType.add(T+"FORMAPAGO",1);
    rowType.add(T+"DFPAGO",1);
    rowType.add(T+"BANCO",1);
    rowType.add(T+"BASE",1);
    rowType.add(T+"IVAPOR",1);
    rowType.add(T+"IVAIMP",1);
    rowType.add(T+"RECPOR",1);
    rowType.add(T+"RECIMP",1);
    rowType.add(T+"TOTALF",1);
    rowType.add(T+"RETBASE",1);
    rowType.add(T+"RETPOR",1);
    rowType.add(T+"RETIMP",1);
    rowType.add(T+"TOTPAG",1);
    rowType.add(T+"XDNICIF",java.sql.Types.BIT);
    rowType.add(T+"XREFERENCIA",java.sql.Types.BIT);
    rowType.add(T+"XUNIDADES",java.sql.Types.BIT);
    rowType.add(T+"XPRECIO",java.sql.Types.BIT);
    rowType.add(T+"XIVAPOR",java.sql.Types.BIT);
    rowType.add(T+"XVENCIMIENTO",java.sql.Types.BIT);
    rowType.add(T+"XFORMAPAGO",java.sql.Types.BIT);
    rowType.add(T+"XDFPAGO",java.sql.Types.BIT);
    rowType.add(T+"XBANCO",java.sql.Types.BIT);
    rowType.add(T+"TITULO",1);
    rowType.add(T+"XTITULO",java.sql.Types.BIT);
    rowType.add(T+"LOGOTIPO",1);
    rowType.add(T+"MEMBRETE",1);
    rowType.add(T+"COPIA",1);
    rowType.add(T+"LENGUAJE",1);
    rowType.add(T+"FFECHA",1);
    rowType.add(T+"FFECHAVTO",1);
    rowType.add(T+"COMADECIMAL",java.sql.Types.BIT);
    rowType.add(T+"FONTOBSERV",1);
    rowType.add(T+"OBSERV",1);
    rowType.add(T+"PIE1",1);
    rowType.add(T+"PIE2",1);
    rowType.add(T+"PAGMARSUP",java.sql.Types.INTEGER);
    rowType.add(T+"PAGMARIZQ",java.sql.Types.INTEGER);
    rowType.add(T+"PAGMARINF",java.sql.Types.INTEGER);
    rowType.add(T+"PAGMARDER",java.sql.Types.INTEGER);
    rowType.add(T+"DUPLEX",java.sql.Types.BIT);
    rowType.add(T+"COLORORG",java.sql.Types.BIT);
    rowType.add(T+"COLORCOP",java.sql.Types.BIT);
    // The "L." and "M." columns come from the LOGOTIPOS and MEMBRETES tables, which loadInvoice
    // joins.
    rowType.add("L.IMAGEN",java.sql.Types.BINARY);
    rowType.add("M.MEMBRETN",1);
    rowType.add("M.MEMBRETR",1);
  }

  @Override
  public void processArray(XArray parms) throws SQLException {
    // The parameters are read by position: year, series, invoice number, sector, contact code,
    // payment method code and invoice format code.
    Iterator iter = parms.iterator();
    Integer ejercicio = (Integer)iter.next();
    String serie = (String)iter.next();
    Integer factura = (Integer)iter.next();
    String sector = (String)iter.next();
    Integer codigo = (Integer)iter.next();
    Integer pago = (Integer)iter.next();
    Integer codigoFactura = (Integer)iter.next();
    assert(!iter.hasNext());
    // Closes any statements left from a previous call and clears buffered rows, so an unread
    // invoice is not mixed into this one.
    close();
    SQLRow row = newRowOf(rowType);
    loadHeader(row,sector,codigo,pago);
    loadRectifications(row,ejercicio,serie,factura);
    loadInvoice(row,codigoFactura);
    // The header row is queued before the line and collection rows, so fetchRow returns it first.
    rowBuffer.enqueue(row);
    loadLines(ejercicio,serie,factura);
    // Collection rows are added only when the format shows due dates and the sector is "C".
    if (row.getBoolean("F.XVENCIMIENTO")) {
      if ("C".equals(sector))
        loadCollections(ejercicio,serie,factura);
    }
  }

  /**
   * Reads the contact's name, address, tax id, currency symbol and payment method name into the
   * header row. The sector picks the contact table: "C", "P" or "A".
   */
  private void loadHeader(SQLRow row, String sector, Integer codigo, Integer pago) throws SQLException {
    StringBuilder sql = new StringBuilder();
    sql.append("SELECT C.NOMBREF,C.NOMBREC,C.DOMICILIO,C.DOMICILIO2,");
    sql.append("C.CPOSTAL,C.POBLACION,C.PROVINCIA,C.PAIS,C.DNICIF,");
    sql.append("M.SIMBOLO,F.NOMBRE,F.OBSERV");
    // Only the "C" sector joins CLICUBAN as B. It reads B.CLAVE, which later fills BANCO.
    if ("C".equals(sector)) {
      sql.append(",B.CLAVE FROM CLIENTES,CLICUBAN B,");
    } else if ("P".equals(sector)) {
      sql.append(" FROM PROVEEDORES,");
    } else if ("A".equals(sector)) {
      sql.append(" FROM ACREEDORES,");
    } else {
      // Any sector other than "C", "P" or "A" ends processing with an SQLException.
      throw new SQLException();
    }
    sql.append("CONTACTOS C,MONEDAS M,FORMASPAGO F WHERE CODIGO=? ");
    // Adds the conditions that tie B to the client code and to the client's bank account.
    if ("C".equals(sector))
      sql.append("AND CODIGO*=B.CLIENTE AND CUEBAN*=B.CODIGO ");
    sql.append("AND TIPO=C.TIPO AND CODIGO=C.CODIGO AND MONEDA=M.CODIGO ");
    sql.append("AND "+pago+"=F.CODIGO");
    headerStmt = prepare(sql.toString());
    headerStmt.setObject(1,codigo);
    ResultSet rset = headerStmt.executeQuery();
    rset.next();
    row.set("NOMBREF",rset,"C.NOMBREF");
    row.set("NOMBREC",rset,"C.NOMBREC");
    row.set("DOMICILIO",rset,"C.DOMICILIO");
    row.set("DOMICILIO2",rset,"C.DOMICILIO2");
    row.set("CPOSTAL",rset,"C.CPOSTAL");
    row.set("POBLACION",rset,"C.POBLACION");
    row.set("PROVINCIA",rset,"C.PROVINCIA");
    row.set("PAIS",rset,"C.PAIS");
    row.set("DNICIF",rset,"C.DNICIF");
    row.set("MONEDA",rset,"M.SIMBOLO");
    row.set("FORMAPAGO",rset,"F.NOMBRE");
    row.set("FPOBSERV",rset,"F.OBSERV");
    if ("C".equals(sector))
      row.set("BANCO",rset,"B.CLAVE");
  }

  private void loadRectifications(SQLRow row, Integer ejercicio, String serie, Integer factura) throws SQLException {
    // Reads the invoices that this invoice rectifies, in year, series and number order.
    rectifiedStmt = prepare("SELECT RANYO,RSERIE,RNUMERO FROM IVAREPR ORDER BY ANYO,SERIE,NUMERO,RANYO,RSERIE,RNUMERO INDEX ANYO=?,SERIE=?,NUMERO=?");
    int i = 1;
    rectifiedStmt.setObject(i++,ejercicio);
    rectifiedStmt.setObject(i++,serie);
    rectifiedStmt.setObject(i++,factura);
    ResultSet rset = rectifiedStmt.executeQuery();
    StringBuilder rect = new StringBuilder();
    // Formats each rectified invoice as year-series.number and joins them with newlines. For
    // example, year Y, series S and number N give "Y-S.N".
    while (rset.next()) {
      if (rect.length() > 0) rect.append('\n');
      rect.append(rset.getObject("RANYO"));
      rect.append('-');
      rect.append(rset.getObject("RSERIE"));
      rect.append('.');
      rect.append(rset.getObject("RNUMERO"));
    }
    // RECTIFD stays null when no rectified invoice exists, rather than holding an empty string.
    row.set("RECTIFD",rect.length() > 0 ? rect.toString() : null);
  }

  /**
   * Reads the invoice format together with its logo image and letterhead texts.
   */
  private void loadInvoice(SQLRow row, Integer codigoFactura) throws SQLException {
    StringBuilder sql = new StringBuilder();
    sql.append("SELECT F.FACTURA,F.FECHA,F.DNICIF,F.PAGINA,F.RECTIFD,F.RECTIFM,");
    sql.append("F.CONCEPTO,F.REFERENCIA,F.UNIDADES,F.PRECIO,F.IMPORTE,");
    sql.append("F.VENCIMIENTO,F.BRUTO,F.DTOPPAG,F.GASTOSF,F.FORMAPAGO,F.DFPAGO,");
    sql.append("F.BANCO,F.BASE,F.IVAPOR,F.IVAIMP,F.RECPOR,F.RECIMP,F.TOTALF,");
    sql.append("F.RETBASE,F.RETPOR,F.RETIMP,F.TOTPAG,");
    sql.append("F.XDNICIF,F.XREFERENCIA,F.XUNIDADES,F.XPRECIO,F.XIVAPOR,");
    sql.append("F.XVENCIMIENTO,F.XFORMAPAGO,F.XDFPAGO,F.XBANCO,");
    sql.append("F.TITULO,F.XTITULO,F.COPIA,F.LENGUAJE,F.FFECHA,F.FFECHAVTO,");
    sql.append("F.COMADECIMAL,F.FONTOBSERV,F.OBSERV,F.PIE1,F.PIE2,");
    sql.append("F.PAGMARSUP,F.PAGMARIZQ,F.PAGMARINF,F.PAGMARDER,F.DUPLEX,");
    sql.append("F.COLORORG,F.COLORCOP,L.IMAGEN,M.MEMBRETN,M.MEMBRETR ");
    sql.append("FROM FORIVAREP F,LOGOTIPOS L,MEMBRETES M ");
    sql.append("WHERE CODIGO=? AND LOGOTIPO=L.CODIGO AND MEMBRETE=M.CODIGO");
    invoiceStmt = prepare(sql.toString());
    invoiceStmt.setObject(1,codigoFactura);
    ResultSet rset = invoiceStmt.executeQuery();
    rset.next();
    ResultSetMetaData meta = rset.getMetaData();
    int ncols = meta.getColumnCount();
    // Copies every column the query returns into the row by its metadata name. A column added to
    // the SELECT must therefore also exist in rowType.
    for (int i = 1; i <= ncols; i++) {
      String col = meta.getColumnName(i);
      row.set(col,rset);
    }
  }

  /**
   * Adds one buffered row per invoice line, in line order, and computes each line's amount.
   */
  private void loadLines(Integer ejercicio, String serie, Integer factura) throws SQLException {
    lineStmt = prepare("SELECT DESCRIP,REFERENCIA,UNIDADES,PRECIO,IVAPOR FROM IVAREPLIN ORDER BY ANYO,SERIE,NUMERO,LINEA INDEX ANYO=?,SERIE=?,NUMERO=?");
    int i = 1;
    lineStmt.setObject(i++,ejercicio);
    lineStmt.setObject(i++,serie);
    lineStmt.setObject(i++,factura);
    ResultSet rset = lineStmt.executeQuery();
    while (rset.next()) {
      BigDecimal unidades = rset.getBigDecimal("UNIDADES");
      BigDecimal precio = rset.getBigDecimal("PRECIO");
      BigDecimal importe = null;
      // The amount is units times price, rounded half up to two places. For example, 3 × 1.255 =
      // 3.765, which becomes 3.77. If either value is null, the amount stays null.
      if (unidades != null && precio != null) {
        importe = unidades.multiply(precio).
                           setScale(2,RoundingMode.HALF_UP);
      }
      SQLRow row = new SQLRow(rowType);
      row.set("DESCRIP",rset);
      row.set("REFERENCIA",rset);
      row.set("UNIDADES",unidades);
      row.set("PRECIO",precio);
      row.set("IMPORTE",importe);
      row.set("IVAPOR",rset);
      rowBuffer.enqueue(row);
    }
  }

  /**
   * Adds one buffered row per collection of the invoice, holding only its due date and amount, in
   * collection code order.
   */
  private void loadCollections(Integer ejercicio, String serie, Integer factura) throws SQLException {
    collectionStmt = prepare("SELECT C.FECHAVEN,C.IMPORTE FROM COBROSIVA,COBROS C WHERE COBRO=C.CODIGO ORDER BY ANYO,SERIE,NUMERO,COBRO INDEX ANYO=?,SERIE=?,NUMERO=?");
    int i = 1;
    collectionStmt.setObject(i++,ejercicio);
    collectionStmt.setObject(i++,serie);
    collectionStmt.setObject(i++,factura);
    ResultSet rset = collectionStmt.executeQuery();
    while (rset.next()) {
      SQLRow row = new SQLRow(rowType);
      row.set("FECHAVEN",rset,"C.FECHAVEN");
      row.set("IMPORTE",rset,"C.IMPORTE");
      rowBuffer.enqueue(row);
    }
  }

  @Override
  public SQLRow fetchRow() {
    // Returns buffered rows in the order they were queued, and null once the buffer is empty.
    return rowBuffer.isEmpty() ? null : (SQLRow)rowBuffer.removeFirst();
  }

  @Override
  public void close() throws SQLException {
    // Each reference is set to null after closing, so a later close() does not act on the same
    // statement again.
    closeQuietly(headerStmt);
    headerStmt = null;
    closeQuietly(invoiceStmt);
    invoiceStmt = null;
    closeQuietly(lineStmt);
    lineStmt = null;
    closeQuietly(rectifiedStmt);
    rectifiedStmt = null;
    closeQuietly(collectionStmt);
    collectionStmt = null;
    // Clearing the buffer drops any rows that were not fetched.
    rowBuffer.clear();
  }
}
