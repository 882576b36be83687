/*
 * Builds the rows of a tax register report, one series at a time. processArray reads the
 * parameters, checks the dates, sets the regime flags, loads the series list and prepares one
 * register query. fetchRow then drains rowBuffer. When the buffer is empty it asks buildRow for
 * the next record's lines, and when the current series has no more records it asks nextRow to move
 * to the next series and return its header row. The buffer, the query and the per-rate total maps
 * are shared by all these calls, so processArray must run before fetchRow. close empties the
 * buffer and drops the query.
 */
package app.accounting;

import client.jdbc.RowTypedSession;
import client.jdbc.SQLQuery;
import client.jdbc.SQLRow;
import client.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import lib.util.ObjectUtil;
import lib.util.XArray;
import lib.util.XDate;

public class VatBookQuery extends RowTypedSession
{
  /**
   * Lines waiting to be returned, which only ever belong to the current record or to the current
   * series' totals; fetchRow removes them first in, first out.
   */
  private lib.util.ArrayDeque rowBuffer = new lib.util.ArrayDeque();
  /**
   * Walks the series rows loaded by loadRows; nextRow advances it once per series.
   */
  private Iterator rowIterator;
  private SQLRow currentRow;
  private SQLQuery query;
  private boolean isRepair;
  private boolean withSurcharge;
  /**
   * Keyed by rate (BigDecimal compareTo, so 21 and 21.00 share an entry), each value holding
   * {base, tax}; the zero key also collects the total base of every record.
   */
  private TreeMap vatTotals = new TreeMap();
  /**
   * Same layout as vatTotals, filled from the surcharge columns; both maps are emptied when they
   * are flushed at the end of each series.
   */
  private TreeMap surchargeTotals = new TreeMap();
  /**
   * Created on first use by matchesFilter and reused for every later record.
   */
  private ExistenceChecker filter;
  private String partyTypeTable;
  private String partyLabel;
  private boolean includeVoided;
  /**
   * Contact ids to keep; null means every contact passes the filter.
   */
  private lib.util.XArray partyIds;

  /**
   * Column layout of every row this session returns, both header lines and total lines.
   */
  private static final SQLRowType summaryColumns = new SQLRowType();
  /**
   * Column layout of the series rows read by loadRows.
   */
  private static final SQLRowType detailColumns = new SQLRowType();
  static
  {
    summaryColumns.add("SERIE", java.sql.Types.CHAR);
    summaryColumns.add("TIPOFAC", java.sql.Types.CHAR);
    summaryColumns.add("TIPOREG", java.sql.Types.CHAR);
    summaryColumns.add("TIPOPER", java.sql.Types.CHAR);
    summaryColumns.add("REBU", java.sql.Types.BIT);
    summaryColumns.add("ISP", java.sql.Types.BIT);
    summaryColumns.add("INMUEBLE", java.sql.Types.CHAR);
    summaryColumns.add("DUA", java.sql.Types.BIT);
    summaryColumns.add("RESTO", java.sql.Types.INTEGER);

    summaryColumns.add("NUMERO", java.sql.Types.INTEGER);
    summaryColumns.add("FECHAREG", java.sql.Types.DATE);
    summaryColumns.add("FECHAOPE", java.sql.Types.DATE);

    summaryColumns.add("CONTIP", java.sql.Types.CHAR);
    summaryColumns.add("CONCOD", java.sql.Types.INTEGER);
    summaryColumns.add("NOMBRE", java.sql.Types.CHAR);
    summaryColumns.add("DNICIF", java.sql.Types.CHAR);
    summaryColumns.add("DOMICILIO", java.sql.Types.CHAR);
    summaryColumns.add("DOMICILIO2", java.sql.Types.CHAR);
    summaryColumns.add("CPOSTAL", java.sql.Types.CHAR);
    summaryColumns.add("POBLACION", java.sql.Types.CHAR);
    summaryColumns.add("PROVINCIA", java.sql.Types.CHAR);
    summaryColumns.add("PAIS", java.sql.Types.CHAR);

    summaryColumns.add("DOCUMENTO", java.sql.Types.CHAR);
    summaryColumns.add("REFERENCIA", java.sql.Types.CHAR);

    summaryColumns.add("IVABIM", java.sql.Types.DECIMAL);
    summaryColumns.add("IVAPOR", java.sql.Types.DECIMAL);
    summaryColumns.add("IVAIMP", java.sql.Types.DECIMAL);
    summaryColumns.add("RECBIM", java.sql.Types.DECIMAL);
    summaryColumns.add("RECPOR", java.sql.Types.DECIMAL);
    summaryColumns.add("RECIMP", java.sql.Types.DECIMAL);
    summaryColumns.add("TOTAL", java.sql.Types.DECIMAL);

    summaryColumns.add("BIM", java.sql.Types.DECIMAL);
    summaryColumns.add("POR", java.sql.Types.DECIMAL);
    summaryColumns.add("IMP", java.sql.Types.DECIMAL);

    summaryColumns.add("IVANUL", java.sql.Types.BIT);

    detailColumns.add("CODIGO", java.sql.Types.CHAR);
    detailColumns.add("NOMBRE", java.sql.Types.CHAR);
    detailColumns.add("TIPOFAC", java.sql.Types.CHAR);
    detailColumns.add("TIPOREG", java.sql.Types.CHAR);
    detailColumns.add("TIPOPER", java.sql.Types.CHAR);
    detailColumns.add("REBU", java.sql.Types.BIT);
    detailColumns.add("ISP", java.sql.Types.BIT);
    detailColumns.add("INMUEBLE", java.sql.Types.CHAR);
    detailColumns.add("DUA", java.sql.Types.BIT);
  }

  public VatBookQuery()
  { setRowType(summaryColumns);
  }

  /**
   * Parameters must arrive in this exact order: model, start date, end date, series code, contact
   * type, contact number, include-voided flag, id list; the assert checks that nothing else
   * follows.
   */
  @Override
  public void processArray(lib.util.XArray params) throws SQLException
  {
    Iterator iterator = params.iterator();
    String model = (String)iterator.next();
    XDate dateFrom = XDate.get(iterator.next());
    XDate dateTo = XDate.get(iterator.next());
    String type = (String)iterator.next();
    String code = (String)iterator.next();
    Integer number = (Integer)iterator.next();
    includeVoided = ((Boolean)iterator.next()).booleanValue();
    partyIds = (lib.util.XArray)iterator.next();
    // Si se definió un contacto en particular (tipo y código),
    // tiene preferencia sobre la lista de múltiples contactos
    if (code!=null && number!=null) partyIds = null;
    assert !iterator.hasNext();

    // Runs after partyIds may have been nulled, so a single contact given with an unknown type
    // passes, while an id list with an unknown type throws.
    setPartyType(code);
    // The series table name comes from the model name, e.g. model "IVAREP" gives "IVASREP".
    String iva = "IVAS"+model.substring(3);

    // Drops any buffered rows and the previous query so the same session can be reused with new
    // parameters.
    close();
    checkDateRange(dateFrom,dateTo);
    loadRegime(model);
    loadRows(type,iva);
    buildQuery(model,iva,dateFrom,dateTo,code,number);
  }

  /**
   * "C", "P" and "A" each select a table and a label for the existence check; any other value,
   * including null, clears both.
   */
  private void setPartyType(String type) throws SQLException
  { if ("C".equals(type))
    { partyTypeTable = "CLITIPOS";
      partyLabel = "CLIENTE";
    }
    else if ("P".equals(type))
    { partyTypeTable = "PROTIPOS";
      partyLabel = "PROVEEDOR";
    }
    else if ("A".equals(type))
    { partyTypeTable = "ACRTIPOS";
      partyLabel = "ACREEDOR";
    }
    else
    { partyTypeTable = null;
      partyLabel = null;
      if (partyIds!=null) throw new SQLException();
    }
  }

  /**
   * isRepair and withSurcharge control which columns the query selects and how totals are
   * computed. Only the "IVASOP" model reads the flag from PARIVA, and withSurcharge is the
   * negation of REQUIV.
   */
  private void loadRegime(String model) throws SQLException
  { isRepair = model.equals("IVAREP");
    withSurcharge = false;
    if (model.equals("IVASOP"))
    { try (Statement statement = createStatement())
      { ResultSet resSet = statement.executeQuery
          ("SELECT REQUIV FROM PARIVA WHERE CODIGO=1");
        resSet.next();
        withSurcharge = !resSet.getBoolean("REQUIV");
      }
    }
  }

  /**
   * With a series code, at most one series row is loaded; without one, every series except those
   * with TIPOFAC 'D' is loaded in code order.
   */
  private void loadRows(String type, String iva) throws SQLException
  { ArrayList contactRows = new ArrayList();
    if (type!=null)
    { StringBuilder statement = new StringBuilder();
      statement.append("SELECT * FROM "+iva+" WHERE CODIGO=?");
      try (PreparedStatement query = prepare(statement.toString()))
      { query.setObject(1,type);
        ResultSet resSet = query.executeQuery();
        if (resSet.next())
        { SQLRow row = new SQLRow(detailColumns);
          row.set(resSet);
          contactRows.add(row);
        }
      }
    }
    else
    { StringBuilder statement = new StringBuilder();
      statement.append("SELECT * FROM "+iva);
      statement.append(" WHERE TIPOFAC<>'D'");
      statement.append(" ORDER BY CODIGO");
      try (PreparedStatement query = prepare(statement.toString()))
      { ResultSet resSet = query.executeQuery();
        while (resSet.next())
        { SQLRow row = new SQLRow(detailColumns);
          row.set(resSet);
          contactRows.add(row);
        }
      }
    }
    rowIterator = contactRows.iterator();
  }

  /**
   * The type and code parameters here receive the contact type and contact number from
   * processArray. Parameter 1 is left open for the series code, which nextRow sets before each
   * run.
   */
  private void buildQuery(String model, String iva, XDate dateFrom,
    XDate dateTo, String type, Integer code) throws SQLException
  { StringBuilder statement = new StringBuilder();
    statement.append("SELECT NUMERO,CONTIP,CONCOD,");
    statement.append("C.NOMBREF,C.TIPONIF,C.DNICIF,C.CODPAIS,");
    statement.append("C.DOMICILIO,C.DOMICILIO2,C.CPOSTAL,");
    statement.append("C.POBLACION,C.PROVINCIA,C.PAIS,P.NOMBRE,");
    statement.append("DOCUMENTO,FECHAREG,FECHAOPE,FECHADOC,");
    statement.append("CAMBIO,BASEEX,GASTOSF,");
    statement.append("DIFANYO,DIFSERIE,DIFNUMERO,");
    statement.append("DUANUMERO,DUAFECHA");
    // Columns whose names start with DUA are skipped for repair models, and the getters below only
    // read them when isRepair is false.
    if (!isRepair) statement.append(",DUAFECHAREG,DUABASEEX");
    for (int i=1; i<=4; i++)
    { statement.append(",IVABIM"+i+",IVAPOR"+i+",IVAIMP"+i);
      statement.append(",RECBIM"+i+",RECPOR"+i+",RECIMP"+i);
      if (!isRepair) statement.append(",DUABIM"+i+",DUAPOR"+i+",DUAIMP"+i);
    }
    if (isRepair)
    { statement.append(",TICKETINI,TICKETFIN,N.ANYO");
    }
    statement.append(" FROM "+model+","+iva+" S,");
    statement.append("CONTACTOS C,PAISES P");
    if (isRepair)
    { statement.append(",IVANUL N");
    }
    statement.append(" WHERE SERIE=S.CODIGO");
    statement.append(" AND CONTIP=C.TIPO AND CONCOD=C.CODIGO");
    // Uses *= joins so records whose country or IVANUL row is missing are still returned, with
    // those columns null.
    statement.append(" AND C.CODPAIS*=P.CODIGO");
    if (isRepair)
    { statement.append(" AND ANYO*=N.ANYO AND SERIE*=N.SERIE");
      statement.append(" AND NUMERO*=N.NUMERO");
    }
    if (type!=null)
    { statement.append(" AND CONTIP='"+type.replace("'","''")+"'");
      if (code!=null) statement.append(" AND CONCOD="+code);
    }
    statement.append(" ORDER BY SERIE,FECHAREG,ANYO,NUMERO");
    statement.append(" INDEX SERIE=?");
    // Both date bounds use strict comparisons against the XDate text form.
    statement.append(",FECHAREG>'"+dateFrom+"'");
    statement.append(",FECHAREG<'"+dateTo+"'");
    query = createQuery(statement.toString());
  }

  /**
   * The first entry for a rate keeps bim and imp exactly as given, null included. Later calls add
   * only the non-null values, so a null first value is replaced by the next non-null one.
   */
  private void accumulate(TreeMap map, BigDecimal bim,
    BigDecimal por, BigDecimal imp)
  { BigDecimal[] totals = (BigDecimal[])map.get(por);
    if (totals==null)
    { totals = new BigDecimal[2];
      totals[0] = bim;
      totals[1] = imp;
      map.put(por,totals);
    }
    else
    { if (bim!=null)
      { totals[0] = totals[0]==null ? bim : totals[0].add(bim);
      }
      if (imp!=null)
      { totals[1] = totals[1]==null ? imp : totals[1].add(imp);
      }
    }
  }

  /**
   * Enqueues one line per rate in ascending rate order, so the zero-rate total-base line comes
   * first, then empties the map for the next series.
   */
  private void flushTotals(TreeMap totals, String text)
  { for (Iterator i = totals.entrySet().iterator(); i.hasNext();)
    { Map.Entry entry = (Map.Entry)i.next();
      SQLRow row = newRow();
      BigDecimal[] values = (BigDecimal[])entry.getValue();
      row.set("NOMBRE",text);
      row.set("BIM",values[0]);
      row.set("POR",entry.getKey());
      row.set("IMP",values[1]);
      rowBuffer.enqueue(row);
    }
    totals.clear();
  }

  /**
   * Multiplies by CAMBIO when it is not 1 and rounds to 2 decimals half-up, e.g. 100.00 at 1.1234
   * gives 112.34. A CAMBIO of exactly 1 returns the stored value unchanged.
   */
  private BigDecimal getConvertedAmount(String name)
  { BigDecimal amount = query.getBigDecimal(name);
    BigDecimal change = query.getBigDecimal("CAMBIO");
    if (change.compareTo(DecimalConstants.ONE)!=0)
    { amount = amount.multiply(change).setScale(2,RoundingMode.HALF_UP);
    }
    return amount;
  }

  /**
   * With a rate other than 1 the stored amount is not used; the tax is recomputed from the
   * converted base, e.g. base 100 at 1.5 gives 150.00, and at rate 21 that gives 31.50.
   */
  private BigDecimal getTaxAmount(String prefix, int i)
  { BigDecimal change = query.getBigDecimal("CAMBIO");
    if (change.compareTo(DecimalConstants.ONE)==0)
    { return query.getBigDecimal(prefix+"IMP"+i);
    }
    BigDecimal bim = getConvertedAmount(prefix+"BIM"+i);
    return bim.multiply(query.getBigDecimal(prefix+"POR"+i))
      .divide(DecimalConstants.HUNDRED,2,RoundingMode.HALF_UP);
  }

  public static String getTaxId(SQLQuery query)
  { return readTaxId(query,"");
  }

  /**
   * Obtiene el NIF/CIF de la fila actual de la consulta, anteponiendo
   * el código de país si el tipo de NIF es 2 y no lo contiene.
   */
  private static String readTaxId(SQLQuery query, String table)
  { int type = query.getInt(table+"TIPONIF");
    String id = query.getString(table+"DNICIF");
    String countryCode = query.getString(table+"CODPAIS");
    // For example, an id "12345678" with country "FR" becomes "FR12345678", while "FR12345678" is
    // left as it is.
    if (type==2 && countryCode!=null && id!=null &&
      !id.startsWith(countryCode)) id = countryCode+id;
    return id;
  }

  /**
   * Throws if the start date is after the end date, or if the two dates fall in different calendar
   * years of the default time zone.
   */
  public static void checkDateRange(XDate begin, XDate end)
    throws SQLException
  { if (begin.compareTo(end)>0)
    { throw new SQLException
        ("La fecha de inicio no debe ser posterior a la de fin.");
    }
    GregorianCalendar calendar = new GregorianCalendar();
    // Las fechas deben ser del mismo año
    calendar.setTime(begin); int year1 = calendar.get(Calendar.YEAR);
    calendar.setTime(end); int year2 = calendar.get(Calendar.YEAR);
    if (year1!=year2)
    { throw new SQLException
        ("Las dos fechas deben pertenecer al mismo año.");
    }
  }

  /**
   * Falls back to the document date when the operation date is null.
   */
  private XDate getOperationDate()
  { XDate regDate = query.getDate("FECHAOPE");
    if (regDate==null) regDate = query.getDate("FECHADOC");
    return regDate;
  }

  private String getCountryName()
  { String name = query.getString("P.NOMBRE"); // tabla de países
    if (name==null) name = query.getString("C.PAIS"); // nombre en contacto
    return name;
  }

  private String getDocumentNote()
  { // Texto de referencia: DUA, tickets o factura diferida
    // Precedence: DUA text first, then tickets (repair models only), then the deferred reference,
    // else null.
    String dua = query.getString("DUANUMERO");
    if (dua!=null)
    { StringBuilder buffer = new StringBuilder();
      buffer.append("DUA:");
      XDate date = query.getDate("DUAFECHA");
      if (date!=null) buffer.append("  "+date.getDMY());
      buffer.append("  "+dua);
      if (!isRepair)
      { date = query.getDate("DUAFECHAREG");
        if (date!=null) buffer.append("  Reg. "+date.getDMY());
      }
      return buffer.toString();
    }
    if (isRepair)
    { Integer tickIni = query.getInteger("TICKETINI");
      Integer tickFin = query.getInteger("TICKETFIN");
      // Equal ticket numbers give a single-ticket text; if only one of them is set, the other
      // prints as null.
      if (tickIni!=null || tickFin!=null)
      { if (ObjectUtil.equal(tickIni,tickFin))
        { return "Ticket: "+tickIni;
        }
        return "Tickets: desde "+tickIni+" hasta "+tickFin;
      }
    }
    if (query.get("DIFANYO")!=null)
    { return "Diferido:  "+query.get("DIFANYO")+"."+
        query.get("DIFSERIE")+"."+query.get("DIFNUMERO");
    }
    return null;
  }

  /**
   * Records pass unfiltered when no id list was given; otherwise each CONCOD is checked against
   * partyIds through the checker.
   */
  private boolean matchesFilter(Integer id) throws SQLException
  { if (partyIds==null) return true;
    if (filter==null)
    { filter = new ExistenceChecker();
      filter.attach(this);
    }
    return filter.exists
      (partyTypeTable,partyLabel,id,includeVoided,partyIds);
  }

  private SQLRow nextRow() throws SQLException
  { while (rowIterator.hasNext())
    { currentRow = (SQLRow)rowIterator.next();
      // Reruns the shared query for this series code; buildRow then reads the records it returns.
      query.set(1,currentRow.get("CODIGO"));
      query.run();
      // A series without output lines is skipped; the header row is returned only when buildRow
      // has buffered something, so it comes before that series' lines.
      if (buildRow())
      { SQLRow row = newRow();
        row.set("SERIE",currentRow.get("CODIGO")+" : "+currentRow.get("NOMBRE"));
        row.set("TIPOFAC",currentRow);
        row.set("TIPOREG",currentRow);
        row.set("TIPOPER",currentRow);
        row.set("REBU",currentRow);
        row.set("ISP",currentRow);
        row.set("INMUEBLE",currentRow);
        row.set("DUA",currentRow);
        return row;
      }
    }
    return null; // no quedan series con filas que mostrar
  }

  /**
   * A nullified record counts as zero. A record with a DUA (non-repair) uses DUABASEEX; any other
   * record uses the converted BASEEX plus GASTOSF.
   */
  private BigDecimal getTotalBase()
  { if (isNullified())
    { return DecimalConstants.ZERO;
    }
    return !isRepair && query.get("DUANUMERO")!=null ?
      query.getBigDecimal("DUABASEEX") :
      getConvertedAmount("BASEEX").add(getConvertedAmount("GASTOSF"));
  }

  private BigDecimal getVatBase(int i)
  { if (isNullified())
    { return DecimalConstants.ZERO;
    }
    return !isRepair && query.get("DUANUMERO")!=null ?
      query.getBigDecimal("DUABIM"+i) :
      getConvertedAmount("IVABIM"+i);
  }

  private BigDecimal getSurchargeBase(int i)
  { if (isNullified())
    { return DecimalConstants.ZERO;
    }
    return !isRepair && query.get("DUANUMERO")!=null ?
      DecimalConstants.ZERO : getConvertedAmount("RECBIM"+i);
  }

  /**
   * Unlike the base getters there is no nullified check, but the rate and tax getters are only
   * called for slots whose base is non-zero.
   */
  private BigDecimal getVatRate(int i)
  { return !isRepair && query.get("DUANUMERO")!=null ?
      query.getBigDecimal("DUAPOR"+i) :
      query.getBigDecimal("IVAPOR"+i);
  }

  private BigDecimal getSurchargeRate(int i)
  { return !isRepair && query.get("DUANUMERO")!=null ?
      DecimalConstants.ZERO : query.getBigDecimal("RECPOR"+i);
  }

  private BigDecimal getVatTax(int i)
  { return !isRepair && query.get("DUANUMERO")!=null ?
      query.getBigDecimal("DUAIMP"+i) : getTaxAmount("IVA",i);
  }

  private BigDecimal getSurchargeTax(int i)
  { if (isNullified())
    { return DecimalConstants.ZERO;
    }
    return !isRepair && query.get("DUANUMERO")!=null ?
      DecimalConstants.ZERO : getTaxAmount("REC",i);
  }

  /**
   * Handles at most one record per call. It skips records the filter rejects and fills the header
   * fields from the first match. When no record is left, it flushes the series totals instead.
   * Returns whether anything is buffered.
   */
  private boolean buildRow() throws SQLException
  { SQLRow registerRow = null;
    while (query.hasNext())
    { if (!matchesFilter((Integer)query.get("CONCOD")))
      { query.next();
        continue;
      }
      registerRow = newRow();
      registerRow.set("NUMERO",query);
      registerRow.set("FECHAREG",query);
      registerRow.set("FECHAOPE",getOperationDate());
      registerRow.set("CONTIP",query);
      registerRow.set("CONCOD",query);
      registerRow.set("NOMBRE",query,"C.NOMBREF");
      registerRow.set("DNICIF",readTaxId(query,"C."));
      registerRow.set("DOMICILIO",query,"C.DOMICILIO");
      registerRow.set("DOMICILIO2",query,"C.DOMICILIO2");
      registerRow.set("CPOSTAL",query,"C.CPOSTAL");
      registerRow.set("POBLACION",query,"C.POBLACION");
      registerRow.set("PROVINCIA",query,"C.PROVINCIA");
      registerRow.set("PAIS",getCountryName());
      registerRow.set("DOCUMENTO",query);
      registerRow.set("IVANUL",Boolean.valueOf(isNullified()));
      break;
    }
    if (registerRow!=null)
    { BigDecimal registerTotal = DecimalConstants.ZERO;
      BigDecimal totalBase = getTotalBase();
      // A non-zero total base gets its own line, and it is recorded in the zero-rate entry of
      // vatTotals.
      if (totalBase.signum()!=0)
      { registerRow.set("IVABIM",totalBase);
        rowBuffer.enqueue(registerRow);
        registerRow = null;
        registerTotal = totalBase;
        accumulate(vatTotals,totalBase,DecimalConstants.ZERO,null);
      }
      // Each of the four rate slots with a non-zero base adds one line. The first such line reuses
      // the header row if it has not already been enqueued.
      for (int i=1; i<=4; i++)
      { BigDecimal vatBase = getVatBase(i);
        BigDecimal surchargeBase = getSurchargeBase(i);
        if (vatBase.signum()!=0 || surchargeBase.signum()!=0)
        { BigDecimal vatRate = getVatRate(i);
          BigDecimal surchargeRate = getSurchargeRate(i);
          BigDecimal vatTax = getVatTax(i);
          BigDecimal surchargeTax = getSurchargeTax(i);
          if (registerRow==null)
          { registerRow = newRow();
          }
          if (vatBase.signum()!=0)
          { registerRow.set("IVABIM",vatBase);
            registerRow.set("IVAPOR",vatRate);
            registerRow.set("IVAIMP",vatTax);
            accumulate(vatTotals,vatBase,vatRate,vatTax);
          }
          if (surchargeBase.signum()!=0)
          { registerRow.set("RECBIM",surchargeBase);
            registerRow.set("RECPOR",surchargeRate);
            registerRow.set("RECIMP",surchargeTax);
            accumulate(surchargeTotals,surchargeBase,surchargeRate,surchargeTax);
          }
          rowBuffer.enqueue(registerRow);
          registerRow = null;
          // The record total is the total base plus each slot's base, tax and surcharge tax, plus
          // the surcharge base when withSurcharge is set; e.g. base 100 at 21% gives 121.
          registerTotal = registerTotal.add(vatBase).add(vatTax).add(surchargeTax);
          if (withSurcharge)
          { registerTotal = registerTotal.add(surchargeBase);
          }
        }
      }
      // The header row is still here when no amount line was enqueued, as for a nullified record,
      // whose bases all read as zero. It is then enqueued alone, with IVABIM set to zero unless
      // the record is nullified.
      if (registerRow!=null)
      { if (!isNullified())
        { registerRow.set("IVABIM",DecimalConstants.ZERO);
        }
        rowBuffer.enqueue(registerRow);
      }
      String noteText = getDocumentNote();
      if (noteText!=null)
      { if (rowBuffer.size()==1)
        { rowBuffer.enqueue(newRow());
        }
        SQLRow anterior = (SQLRow)rowBuffer.get(1);
        anterior.set("REFERENCIA",noteText);
      }
      // The total goes on the last buffered line of this record; nullified records get no total.
      if (!isNullified())
      { ((SQLRow)rowBuffer.getLast()).set("TOTAL",registerTotal);
      }
      // Moves past this record so the next call reads the following one.
      query.next();
    }
    else if (vatTotals.size()>0)
    { flushTotals(vatTotals,"% de IVA");
      flushTotals(surchargeTotals,
        withSurcharge ? "% de IVA No Deducible" : "% de Recargo de Equivalencia");
    }
    return !rowBuffer.isEmpty();
  }

  private boolean isNullified()
  { return isRepair && query.get("N.ANYO")!=null;
  }

  /**
   * When the buffer is empty and buildRow adds nothing, the result is nextRow's series header, or
   * null once no series remain.
   */
  @Override
  public SQLRow fetchRow() throws SQLException
  { if (rowBuffer.isEmpty() && !buildRow()) return nextRow();
    SQLRow row = (SQLRow)rowBuffer.removeFirst();
    // RESTO counts the lines left including this one: with three buffered, they get 3, 2 and 1.
    row.set("RESTO",Integer.valueOf(rowBuffer.size()+1));
    return row;
  }

  @Override
  public void close() throws SQLException
  { rowBuffer.clear();
    closeQuietly((AutoCloseable)query);
    query = null;
    closeQuietly(filter);
  }
}
