/*
 * Loads one depreciation record, given a type and a code, into a single reusable row of 24 typed
 * columns and hands it out once through fetchRow. processArray or loadEntry bind the pair into
 * three lazily prepared statements. fillRow then reads the first start date and the latest period
 * with its method and amounts, plus a stored factor for method 1, and derives the base, adjusted
 * coefficient, period factor, useful life, period end date and pending amount. The static helpers
 * treat a coefficient as a yearly percentage, so 100 divided by it gives a life in years. The
 * statements and a scratch calendar persist across loads until close.
 */
package app.accounting;

import client.jdbc.RowTypedSession;
import client.jdbc.SQLRow;
import client.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

public class DepreciationLoader extends RowTypedSession {

  private PreparedStatement startDateStatement;

  private PreparedStatement methodStatement;

  private PreparedStatement factorStatement;

  /**
   * Scratch calendar used only by yearsBetween; each call overwrites its contents, so it carries
   * nothing from one load to the next.
   */
  private GregorianCalendar calendar = new GregorianCalendar();

  /**
   * Set by loadEntry and cleared by fetchRow, so each load yields the row exactly once.
   */
  private boolean loaded;

  /**
   * The same row object is refilled on every load, so a reference kept from fetchRow changes on
   * the next loadEntry.
   */
  private final SQLRow row = newRowOf(rowType);

  /**
   * Names and SQL types of the result columns; fillRow sets every one of these 24 names.
   */
  private static final SQLRowType rowType = new SQLRowType();
  static {
    rowType.add("T_NOMBRE", Types.CHAR);
    rowType.add("NOMBRE", Types.CHAR);
    rowType.add("METODO", Types.INTEGER);
    rowType.add("M_NOMBRE", Types.CHAR);
    rowType.add("COSTEINI", Types.DECIMAL);
    rowType.add("RESIDUAL", Types.DECIMAL);
    rowType.add("BASE", Types.DECIMAL);
    rowType.add("COEF", Types.DECIMAL);
    rowType.add("COEFX", Types.DECIMAL);
    rowType.add("PORCENT", Types.DECIMAL);
    rowType.add("VIDAUTIL", Types.DECIMAL);
    rowType.add("FECHAADQ", Types.DATE);
    rowType.add("FECHAORG", Types.DATE);
    rowType.add("FECHAINI", Types.DATE);
    rowType.add("FECHAFIN", Types.DATE);
    rowType.add("FECHAPFIN", Types.DATE);
    rowType.add("FECHABAJ", Types.DATE);
    rowType.add("MOTIVOBAJ", Types.CHAR);
    rowType.add("ACUMIMP", Types.DECIMAL);
    rowType.add("ACUMULADA", Types.DECIMAL);
    rowType.add("PENDIENTE", Types.DECIMAL);
    rowType.add("FACTOR", Types.DECIMAL);
    rowType.add("CUAMACU", Types.CHAR);
    rowType.add("CUDOTAC", Types.CHAR);
  }


  public DepreciationLoader() {}


  @Override
  public void processArray(XArray array) throws SQLException {
    Iterator<Object> iterator = array.iterator();
    // Expects exactly the asset type followed by its code, both Integer.
    Integer type = (Integer) iterator.next();
    Integer code = (Integer) iterator.next();
    assert !iterator.hasNext();
    loadEntry(type, code);
  }


  public void loadEntry(Integer type, Integer code) throws SQLException {
    // Statements must be bound before fillRow runs them; the third parameter of factorStatement
    // stays unbound until computeFactor sets it.
    prepareStatements(type, code);
    fillRow();
    loaded = true;
  }


  /**
   * Each statement is prepared only on first use and afterwards only rebound, so close must reset
   * them to null for a later load to prepare them again.
   */
  private void prepareStatements(Integer type, Integer code) throws SQLException {
    if (startDateStatement == null) {
      StringBuilder builder = new StringBuilder();
      builder.append("SELECT FECHAINI FROM AMORDAT ");
      builder.append("ORDER BY TIPO,CODIGO INDEX TIPO=?,CODIGO=?");
      startDateStatement = prepare(builder.toString());
      startDateStatement.setFetchSize(1);
    }
    startDateStatement.setObject(1, type);
    startDateStatement.setObject(2, code);

    if (methodStatement == null) {
      StringBuilder builder = new StringBuilder();
      builder.append("SELECT T.NOMBRE,A.NOMBRE,METODO,M.NOMBRE,");
      builder.append("COSTEINI,RESIDUAL,ACUMIMP,COEF,PORCENT,");
      builder.append("A.FECHAADQ,FECHAINI,A.FECHAFIN,A.FECHABAJ,");
      builder.append("A.MOTIVOBAJ,A.ACUMULADA,A.FACTOR,");
      builder.append("A.CUAMACU,A.CUDOTAC ");
      builder.append("FROM AMORDAT,AMORTIP T,AMORTIZ A," + "AMORMET M ");
      builder.append("WHERE TIPO=T.CODIGO AND TIPO=A.TIPO AND ");
      builder.append("CODIGO=A.CODIGO AND METODO=M.CODIGO ");
      // Descending order puts the period with the latest FECHAINI first, and fillRow reads only
      // that row.
      builder.append("ORDER BY TIPO DESC,CODIGO DESC," + "FECHAINI DESC ");
      builder.append("INDEX TIPO=?,CODIGO=?");
      methodStatement = prepare(builder.toString());
      methodStatement.setFetchSize(1);
    }
    methodStatement.setObject(1, type);
    methodStatement.setObject(2, code);

    if (factorStatement == null) {
      // FECHAINI is bound later in computeFactor to the period start; descending FECHA makes the
      // first row the latest line of that period.
      String query = "SELECT FACTOR FROM AMORLIN "
          + "ORDER BY TIPO DESC,CODIGO DESC,FECHAINI DESC,FECHA DESC "
          + "INDEX TIPO=?,CODIGO=?,FECHAINI=?";
      factorStatement = prepare(query);
      factorStatement.setFetchSize(1);
    }
    factorStatement.setObject(1, type);
    factorStatement.setObject(2, code);
  }


  private void fillRow() throws SQLException {
    ResultSet startRows = startDateStatement.executeQuery();
    startRows.next();
    XDate startDate = (XDate) startRows.getObject("FECHAINI");

    ResultSet methodRow = methodStatement.executeQuery();
    methodRow.next();

    Integer method = (Integer) methodRow.getObject("METODO");
    BigDecimal accumulated = methodRow.getBigDecimal("A.ACUMULADA");
    BigDecimal cost = methodRow.getBigDecimal("COSTEINI");
    BigDecimal residual = methodRow.getBigDecimal("RESIDUAL");
    BigDecimal accumulatedDepr = methodRow.getBigDecimal("ACUMIMP");

    // Base excludes the residual value and ACUMIMP: cost 1000, residual 100 and ACUMIMP 200 give
    // 700.
    BigDecimal base = cost.subtract(residual).subtract(accumulatedDepr);
    BigDecimal rate = methodRow.getBigDecimal("COEF");
    rate = toRate(method, rate);
    XDate periodStart = (XDate) methodRow.getObject("FECHAINI");

    BigDecimal factor;
    // startDate is the first AMORDAT start and periodStart the latest one, so the computed factor
    // spreads the life still left at the latest period.
    factor = computeFactor(method, startDate, periodStart, rate);

    row.set("T_NOMBRE", methodRow, "T.NOMBRE");
    row.set("NOMBRE", methodRow, "A.NOMBRE");
    row.set("METODO", method);
    row.set("M_NOMBRE", methodRow, "M.NOMBRE");
    row.set("COSTEINI", cost);
    row.set("RESIDUAL", residual);
    row.set("BASE", base);
    // COEF is stored already adjusted by toRate, not as read.
    row.set("COEF", rate);
    row.set("COEFX", factor);
    row.set("PORCENT", methodRow);
    row.set("VIDAUTIL", usefulLife(rate));
    row.set("FECHAADQ", methodRow, "A.FECHAADQ");
    row.set("FECHAORG", startDate);
    row.set("FECHAINI", periodStart);
    row.set("FECHAFIN", methodRow, "A.FECHAFIN");
    // Period end from the factor: a factor of 12.50 is 8 whole years, so the date lands one day
    // before the eighth anniversary of periodStart.
    row.set("FECHAPFIN", addYearFraction(periodStart, factor));
    row.set("FECHABAJ", methodRow, "A.FECHABAJ");
    row.set("MOTIVOBAJ", methodRow, "A.MOTIVOBAJ");
    row.set("ACUMIMP", methodRow);
    row.set("ACUMULADA", accumulated);
    // Adding ACUMIMP back cancels its subtraction in base, leaving cost minus residual minus
    // ACUMULADA: with ACUMULADA 300 and the figures above, 700 - 300 + 200 = 600.
    row.set("PENDIENTE", base.subtract(accumulated).add(accumulatedDepr));
    row.set("FACTOR", methodRow, "A.FACTOR");
    row.set("CUAMACU", methodRow, "A.CUAMACU");
    row.set("CUDOTAC", methodRow, "A.CUDOTAC");
  }


  /**
   * Para los métodos 3 y 4 ajusta el coeficiente al que corresponde a un
   * número entero de años.
   */
  public static BigDecimal toRate(Integer method, BigDecimal rate) {
    // A zero coefficient, or any method other than 3 or 4, is returned unchanged.
    if (rate.signum() == 0 || (method != 3 && method != 4)) {
      return rate;
    }
    // Example: 12 gives 100/12 = 8.333333, rounded to 8 periods, so the result is 100/8 = 12.50.
    BigDecimal periods = reciprocal(rate).setScale(0, RoundingMode.HALF_UP);
    return DecimalConstants.HUNDRED.divide(periods, 2, RoundingMode.HALF_UP);
  }


  private BigDecimal computeFactor(Integer method, XDate from, XDate to, BigDecimal rate)
      throws SQLException {
    // A zero coefficient is returned as is, which also keeps reciprocal and the division below
    // away from zero.
    if (rate.signum() == 0) {
      return rate;
    }
    // Method 1 prefers a factor stored in AMORLIN for this period; with no row it falls through to
    // the computed one.
    if (method == 1) {
      factorStatement.setObject(3, to);
      ResultSet factorRows = factorStatement.executeQuery();
      if (factorRows.next()) {
        return factorRows.getBigDecimal("FACTOR");
      }
    }
    // Years of life left: coefficient 10 means 10 years, and with 2.5 years elapsed 7.5 remain,
    // giving 100/7.5 = 13.33; methods 3 and 4 then turn that into 12.50 through toRate.
    BigDecimal remaining = reciprocal(rate).subtract(yearsBetween(from, to));
    // A life already used up cannot yield a factor, so it surfaces as an SQLException.
    if (remaining.signum() <= 0) {
      throw new SQLException();
    }
    return toRate(method, DecimalConstants.HUNDRED.divide(remaining, 2, RoundingMode.HALF_UP));
  }


  public static XDate addYearFraction(XDate date, BigDecimal years) {
    if (date == null) {
      return null;
    }
    if (years.signum() == 0) {
      return date;
    }
    BigDecimal totalYears = reciprocal(years);
    if (totalYears.signum() == 0) {
      return date;
    }
    // Example: 13.33 gives 7.501875 years, which is 7 whole years plus 0.501875 * 365 = 183 days
    // after rounding.
    int wholeYears = totalYears.setScale(0, RoundingMode.DOWN).intValue();
    BigDecimal fraction = totalYears.subtract(BigDecimal.valueOf(wholeYears));
    int days = fraction.multiply(BigDecimal.valueOf(365L))
        .setScale(0, RoundingMode.HALF_UP).intValue();
    GregorianCalendar cal = new GregorianCalendar();
    cal.setTime(date);
    cal.add(Calendar.YEAR, wholeYears);
    // Going back one day makes the result the last day inside the span rather than the first day
    // after it.
    cal.add(Calendar.DATE, days - 1);
    return new XDate(cal);
  }


  private static BigDecimal reciprocal(BigDecimal rate) {
    // Null or zero yields zero rather than dividing by zero.
    if (rate == null || rate.signum() == 0) {
      return DecimalConstants.ZERO;
    }
    return DecimalConstants.HUNDRED.divide(rate, 6, RoundingMode.HALF_UP);
  }


  public static BigDecimal usefulLife(BigDecimal rate) {
    // 12.50 gives 8.00 years; zero or null gives 0.00.
    return reciprocal(rate).setScale(2, RoundingMode.HALF_UP);
  }


  private BigDecimal yearsBetween(XDate date, XDate date1) throws SQLException {
    // A start after the end is rejected, and equal dates give zero.
    int order = date.compareTo(date1);
    if (order > 0) {
      throw new SQLException();
    }
    if (order == 0) {
      return DecimalConstants.ZERO;
    }
    calendar.setTime(date1);
    int endYear = calendar.get(Calendar.YEAR);
    calendar.setTime(date);
    // Calendar years between the two dates, stepped back by one below if the anniversary in the
    // end year falls after the end date.
    int years = endYear - calendar.get(Calendar.YEAR);
    calendar.add(Calendar.YEAR, years);
    XDate anniversary = new XDate(calendar);
    if (anniversary.compareTo(date1) > 0) {
      years--;
      calendar.setTime(date);
      calendar.add(Calendar.YEAR, years);
      anniversary = new XDate(calendar);
    }
    if (anniversary.compareTo(date1) > 0) {
      throw new SQLException();
    }
    // The calendar now holds the following anniversary, which bounds the current year for the
    // fraction below.
    calendar.add(Calendar.YEAR, 1);

    long remainingMillis = date1.getTime() - anniversary.getTime();
    long yearMillis = calendar.getTimeInMillis() - anniversary.getTime();
    // Example: from 1 July of year Y to 1 January of Y+3, the Y+3 anniversary is too late, so the
    // result is 2 years plus 184 of the 365 days in a non-leap span, about 2.504110.
    return BigDecimal.valueOf(years)
        .add(BigDecimal.valueOf(remainingMillis)
            .divide(BigDecimal.valueOf(yearMillis), 6, RoundingMode.HALF_UP));
  }


  @Override
  public SQLRow fetchRow() {
    boolean loaded = this.loaded;
    this.loaded = false;
    return loaded ? row : null;
  }


  @Override
  public void close() throws SQLException {
    // Resetting each statement to null makes the next load prepare it again.
    closeQuietly(startDateStatement);
    startDateStatement = null;
    closeQuietly(methodStatement);
    methodStatement = null;
    closeQuietly(factorStatement);
    factorStatement = null;
  }

}
