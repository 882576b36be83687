package app.accounting;

import client.jdbc.RowTypedSession;
import client.jdbc.SQLQuery;
import client.jdbc.SQLRow;
import client.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import lib.util.XArray;
import lib.util.XDate;

/**
 * <p>Filas de la lista de facturas para la memoria de IVA.</p>
 * <U>INPUT:</U>
 * 0 - String: IVAREP o IVASOP
 * <U>OUTPUT:</U>
 * NUMERO   CADENA      Serie.número de la factura
 * FECHA    XDate       Fecha de registro de la factura
 * CODIGO   Integer     Código del contacto
 * NOMBRE   String      Nombre fiscal del contacto
 * TOTAL    BigDecimal  Importe total con IVA incluido de la factura
 * FECHAPAG XDate       Fecha de pago si, y sólo si, está totalmente cobrada o pagada
 */
public class VatInvoiceRows extends RowTypedSession {
  private boolean reverseAmounts;
  private SQLQuery headerQuery,detailQuery,paymentQuery;
  /**
   * The same row object is reused and overwritten on every fetchRow, so callers must copy it if
   * they need to keep it.
   */
  private final SQLRow outputRow = newRowOf(outputType);
  private static final SQLRowType outputType=new SQLRowType();
  
  static {
    outputType.add("NUMERO",Types.CHAR);
    outputType.add("FECHA",Types.DATE);
    outputType.add("CODIGO",Types.INTEGER);
    outputType.add("NOMBRE",Types.CHAR);
    outputType.add("TOTAL",Types.DECIMAL);
    outputType.add("FECHAPAG",Types.DATE);
  }
  
  @Override
  public void processArray(XArray data) throws SQLException {
    assert data.size()==1;
    String tableName=(String)data.get(0);
    assert tableName.equals("IVAREP") || tableName.equals("IVASOP");
    close();
    loadRequivFlag(tableName);
    openHeaderQuery(tableName);
    openDetailQuery(tableName);
    openPaymentQuery(tableName);
  }
  
  private void loadRequivFlag(String tableName) throws SQLException {
    // Obtenemos el indicador de régimen de recargo de equivalencia
    reverseAmounts=false;
    if (tableName.equals("IVASOP")  ) {
      try (Statement st=createStatement()) {
        ResultSet rs=st.executeQuery("SELECT REQUIV FROM PARIVA WHERE CODIGO=1");
        // If the parameter row with CODIGO=1 is missing, reading the column after next() returned
        // false fails.
        rs.next();
        reverseAmounts=!rs.getBoolean("REQUIV");
      }
    }
  }
  
  private void openHeaderQuery(String tableName) throws SQLException {
    // Consulta sobre cabeceras
    headerQuery=createQuery("SELECT CODIGO FROM IVAS"+tableName.substring(3)+" WHERE TIPOFAC='D' ORDER BY CODIGO");
    headerQuery.run();
  }
  
  private void openDetailQuery(String tableName) throws SQLException {
    StringBuilder sb=new StringBuilder();
    sb.append("SELECT ANYO,SERIE,NUMERO,CONCOD,C.NOMBREF,");
    sb.append("FECHAREG,CAMBIO,BASERET,PORRET,BASEEX,GASTOSF");
    for (int i=1;i<=4;i++) {
      sb.append(",IVABIM"+i+",IVAPOR"+i+",IVAIMP"+i);
      sb.append(",RECBIM"+i+",RECPOR"+i+",RECIMP"+i);
    }
    sb.append(" FROM "+tableName).append(",CONTACTOS C");
    if ("IVAREP".equals(tableName))
      sb.append(",IVANUL N");
    sb.append(" WHERE CONTIP=C.TIPO AND CONCOD=C.CODIGO ");
    if ("IVAREP".equals(tableName))
      sb.append("AND ANYO*=N.ANYO AND SERIE*=N.SERIE AND NUMERO*=N.NUMERO AND N.ANYO=NULL ");
    sb.append("ORDER BY DIFANYO,DIFSERIE,DIFNUMERO,SERIE,ANYO,NUMERO ");
    // The only parameter is the header CODIGO, which fetchRow binds for each header.
    sb.append("INDEX DIFANYO=NULL,DIFSERIE=NULL,DIFNUMERO=NULL,SERIE=?");
    detailQuery=createQuery(sb.toString());
  }
  
  private void openPaymentQuery(String tableName)throws SQLException {
    String varName;
    if (tableName.equals("IVAREP"))
      varName="COBRO";
    else {
      if (!tableName.equals("IVASOP"))
        throw new AssertionError();
      varName="PAGO";
    }
    paymentQuery=createQuery("SELECT C.FECHAPAG,C.SITUACION FROM "+
        varName+"SIVA,"+varName+"S C WHERE "+
        varName+"=C.CODIGO ORDER BY ANYO,SERIE,NUMERO INDEX ANYO=?,SERIE=?,NUMERO=?");
  }
  
  private XDate lookupPaymentDate() throws SQLException {
    // Busca la última fecha de cobro o pago de una factura, en el caso de que esté totalmente cobrada o pagada.
    paymentQuery.set(1,detailQuery.get("ANYO"));
    paymentQuery.set(2,detailQuery.get("SERIE"));
    paymentQuery.set(3,detailQuery.get("NUMERO"));
    XDate paymentDate=null;
    paymentQuery.run();
    while (paymentQuery.hasNext()) {
      // Any payment entry whose status is not "2" means the invoice is not fully settled, so the
      // result is no date at all. An invoice with no payment entries also returns null.
      if (!"2".equals(paymentQuery.getString("C.SITUACION")))
        return null;
      XDate fecha=paymentQuery.getDate("C.FECHAPAG");
      // The latest payment date is kept, so an invoice paid in several parts is dated by its final
      // payment.
      if (paymentDate==null || paymentDate.compareTo(fecha)<0)
        paymentDate=fecha;
      paymentQuery.next();
    }
    return paymentDate;
  }

  private BigDecimal totalAmount() {
    BigDecimal retorno=readConvertedAmount("BASEEX").add(readConvertedAmount("GASTOSF"));
    for (int i=1;i<=4;i++) {
      BigDecimal importf=readConvertedAmount("IVABIM"+i);
      BigDecimal importeRecargo=readConvertedAmount("RECBIM"+i);
      // Slots where both the base and the surcharge base are zero are skipped.
      if (importf.signum()!=0 || importeRecargo.signum()!=0) {
        BigDecimal quota=vatOrRecAmount("IVA",i);
        BigDecimal recargo=vatOrRecAmount("REC",i);
        retorno=retorno.add(importf).add(quota).add(recargo);
        if (reverseAmounts)
          retorno=retorno.add(importeRecargo);
      }
    }
    return retorno;
  }
  
  private BigDecimal readConvertedAmount(String fieldName) {
    // Devuelve el importe de un campo numérico de la consulta de detalle (convertido a la divisa local).
    BigDecimal amount=detailQuery.getBigDecimal(fieldName);
    BigDecimal rate=detailQuery.getBigDecimal("CAMBIO");
    // Every field is converted on its own with two decimals, so the sum of converted parts can
    // differ by a cent from converting the total.
    if (rate.compareTo(DecimalConstants.ONE)!=0)
      amount=amount.multiply(rate).setScale(2,RoundingMode.HALF_UP);
    return amount;
  }
  
  private BigDecimal vatOrRecAmount(String baseName,int percIndex) {
    // Función privada que devuelve el importe de la cuota de IVA o recargo asociado a una línea. Convierte a la divisa local.
    if (detailQuery.getBigDecimal("CAMBIO").compareTo(DecimalConstants.ONE)==0)
      return detailQuery.getBigDecimal(baseName+"IMP"+percIndex);
    BigDecimal importeBase=readConvertedAmount(baseName+"BIM"+percIndex);
    BigDecimal porcentaje=detailQuery.getBigDecimal(baseName+"POR"+percIndex);
    return importeBase.multiply(porcentaje).divide(DecimalConstants.HUNDRED,2,RoundingMode.HALF_UP);
  }

  @Override
  public SQLRow fetchRow() throws SQLException {
    // Headers with no detail rows are skipped; null is returned only when all headers have been
    // read.
    while (!detailQuery.hasNext()) {
      // Avanzar por los códigos hasta encontrar facturas
      if (!headerQuery.hasNext())
        return null;
      detailQuery.set(1,headerQuery.get("CODIGO"));
      detailQuery.run();
      headerQuery.next();
    }
    // Construir la fila
    outputRow.set("NUMERO",detailQuery.get("SERIE")+"."+detailQuery.get("NUMERO"));
    outputRow.set("FECHA",detailQuery.get("FECHAREG"));
    outputRow.set("CODIGO",detailQuery.get("CONCOD"));
    outputRow.set("NOMBRE",detailQuery.get("C.NOMBREF"));
    outputRow.set("TOTAL",totalAmount());
    outputRow.set("FECHAPAG",lookupPaymentDate());
    // The cursor moves past this row only after the payment lookup, which reads ANYO, SERIE and
    // NUMERO from the current row.
    detailQuery.next();
    return outputRow;
  }

  @Override
  public void close() throws SQLException {
    closeQuietly(headerQuery);
    headerQuery=null;
    closeQuietly(detailQuery);
    detailQuery=null;
    closeQuietly(paymentQuery);
    paymentQuery=null;
  }
}
