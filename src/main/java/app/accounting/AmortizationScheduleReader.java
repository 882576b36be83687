/*
 * For each amortization record with no FECHAFIN, computes the installment due from its last booked
 * date up to an as-of date, and yields one row per record that still needs one. openSchedules
 * stores the parameters, closes earlier statements, loads the fiscal-year bounds from PARCONT and
 * opens the record cursor. fetchRow then walks that cursor, loads each record's data through a
 * DepreciationLoader, finds the last installment date and calls computeInstallment. The calendar
 * and outputRow are shared by every helper and overwritten on each call, and the same outputRow
 * object is returned each time.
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

/** Calcula las cuotas de amortización pendientes hasta una fecha para las fichas no finalizadas. */
public class AmortizationScheduleReader extends RowTypedSession
{
/** Creates this object. */
public AmortizationScheduleReader(){}

private PreparedStatement scheduleQuery;
private PreparedStatement entryDateQuery;
private RowTypedSession lineReader;
private ResultSet scheduleResult;

private GregorianCalendar calendar=new GregorianCalendar();
private XArray keys=new XArray();

private XDate periodStart;
private XDate periodEnd;
private XDate asOfDate;
/**
 * When set, these replace, for every record, the last date read from AMORLIN and the stored
 * ACUMULADA value.
 */
private XDate lastInstallmentDate;
private BigDecimal accumulatedOverride;
private Integer type;
private Integer code;

/** Creates a new row of this type. */
private final SQLRow outputRow=newRowOf(rowType);

private static final SQLRowType rowType=new SQLRowType();

static
{
 rowType.add("TIPO",Types.INTEGER);
 rowType.add("T_NOMBRE",Types.CHAR);
 rowType.add("CODIGO",Types.INTEGER);
 rowType.add("NOMBRE",Types.CHAR);
 rowType.add("FECHAINI",Types.DATE);
 rowType.add("FECHA",Types.DATE);
 rowType.add("BASE",Types.DECIMAL);
 rowType.add("FACTOR",Types.DECIMAL);
 rowType.add("CUAMACU",Types.CHAR);
 rowType.add("CUDOTAC",Types.CHAR);
 rowType.add("DIAS",Types.INTEGER);
 rowType.add("IMPORTE",Types.DECIMAL);
 rowType.add("PENDIENTE",Types.DECIMAL);
}

@Override
public void processArray(XArray array)
 throws SQLException
{
 Iterator iterator=array.iterator();
 // The array holds two, four or six values: exclusive and the as-of date, then optionally type and
 // code, then optionally the last installment date and the accumulated amount.
 boolean exclusive=(Boolean)iterator.next();
 XDate asOf=XDate.get(iterator.next());
 Integer type=null;
 Integer code=null;
 XDate lastInstallment=null;
 BigDecimal accumulated=null;
 if(iterator.hasNext())
 {
  type=(Integer)iterator.next();
  code=(Integer)iterator.next();
  if(iterator.hasNext())
  {
   lastInstallment=(XDate)iterator.next();
   accumulated=(BigDecimal)iterator.next();
   assert !iterator.hasNext();
  }
 }

 this.openSchedules
  (exclusive,asOf,type,code,lastInstallment,accumulated);
}

public void openSchedules
 (boolean exclusive,XDate asOfDate,Integer type,Integer code,XDate lastInstallmentDate,BigDecimal accumulatedOverride)
 throws SQLException
{
 this.asOfDate=asOfDate;
 this.type=type;
 this.code=code;
 this.lastInstallmentDate=lastInstallmentDate;
 this.accumulatedOverride=accumulatedOverride;

 // Type and code must come together; the XOR is true when exactly one of them is null.
 if((type!=null)^(code!=null))
  throw new SQLException
   ("No se puede especificar una clave incompleta de una ficha de amortización.");

 // Closing first releases the statements from an earlier run, since prepareQuery and
 // prepareEntryDateQuery always prepare new ones.
 this.close();
 this.loadFiscalDates();
 this.prepareQuery(exclusive);
 this.prepareEntryDateQuery();
 this.scheduleResult=this.scheduleQuery.executeQuery();
}

private void loadFiscalDates()
 throws SQLException
{
 // Only the PARCONT row with CODIGO=1 is read; its two dates give the day and month that
 // previousPeriodEnd and nextPeriodStart move into the as-of year.
 try(PreparedStatement statement=this.prepare("SELECT FECHA0,FECHA12 FROM PARCONT WHERE CODIGO=1"))
 {
  ResultSet resultSet=statement.executeQuery();
  resultSet.next();
  this.periodStart=(XDate)resultSet.getObject(1);
  this.periodEnd=(XDate)resultSet.getObject(2);
 }
}

private void prepareQuery(boolean exclusive)
 throws SQLException
{
 StringBuilder sql=new StringBuilder();
 sql.append("SELECT ");
 if(exclusive)
  sql.append("EXCLUSIVE ");
 sql.append("TIPO,CODIGO FROM AMORTIZ ");
 sql.append("WHERE FECHAFIN=NULL ORDER BY TIPO,CODIGO");
 // With a key, the INDEX clause limits the scan to that one record, and both parameters are bound
 // once because the cursor is opened once.
 if(this.type!=null)
  sql.append(" INDEX TIPO=?,CODIGO=?");
 this.scheduleQuery=this.prepare(sql.toString());
 if(this.type!=null)
 {
  this.scheduleQuery.setObject(1,this.type);
  this.scheduleQuery.setObject(2,this.code);
 }

 if(this.lineReader==null)
 {
  // Created once and kept across runs; close closes it but does not clear it.
  this.lineReader=new DepreciationLoader();
  this.lineReader.attach(this);
 }
}

private void prepareEntryDateQuery()
 throws SQLException
{
 // Descending order with a fetch size of 1 puts the record's latest FECHA first, and fetchRow
 // takes it as the last installment date.
 this.entryDateQuery=this.prepare
  ("SELECT FECHA FROM AMORLIN ORDER BY TIPO DESC,CODIGO DESC INDEX TIPO=?,CODIGO=?");
 this.entryDateQuery.setFetchSize(1);
}

private void computeInstallment
 (XDate previousDate,BigDecimal accumulated,int method,
  XDate startDate,XDate actualEndDate,BigDecimal base,
  BigDecimal coefficient,BigDecimal percent,BigDecimal factor)
 throws SQLException
{
 XDate date;
 BigDecimal pending=base.subtract(accumulated);
 BigDecimal factor2=null;
 BigDecimal amount=null;
 int days;
 int daysInYear;

 // daysInYear is the length of the calendar year of the day after previousDate, so it is 366 in a
 // leap year; days counts from previousDate up to asOfDate.
 this.calendar.setTime(previousDate);
 this.calendar.add(Calendar.DAY_OF_MONTH,1);
 daysInYear=this.calendar.getActualMaximum(Calendar.DAY_OF_YEAR);
 days=XDate.getElapsedDays(previousDate,this.asOfDate);
 // 1: lineal; 2: porcentaje sobre el pendiente; 3 y 4: suma de dígitos.
 if(method==1)
 {
  factor2=coefficient;
  // Linear example: a base of 1200, a coefficient of 10 and 73 days in a 365-day year give
  // 1200*10*73/36500 = 24.00, which an optional FACTOR then scales and rounds to two places.
  amount=base.multiply(coefficient).multiply(BigDecimal.valueOf(days))
   .divide(BigDecimal.valueOf(100*daysInYear),2,RoundingMode.HALF_UP);
  if(factor!=null)
   amount=amount.multiply(factor).setScale(2,RoundingMode.HALF_UP);
 }
 else if(method==2)
 {
  // Method 2 applies the percent to what is still pending, so the BASE column reports the pending
  // amount.
  base=pending;
  factor2=percent;
  amount=pending.multiply(percent).multiply(BigDecimal.valueOf(days))
   .divide(BigDecimal.valueOf(100*daysInYear),2,RoundingMode.HALF_UP);
 }
 else if(method==3 || method==4)
 {
  // Sum of digits: a coefficient of 20 gives 100/20 = 5 installments and k = 5*6/2 = 15 weight
  // units, so each unit is base/15.
  int installmentCount=this.countInstallments(coefficient);
  int k=installmentCount*(installmentCount+1)/2;
  int year=this.yearDifference(startDate);
  BigDecimal yearAmount;
  XDate intermediateDate;
  XDate nextDate;
  XDate anniversaryDate;
  int daysBefore;
  int daysAfter;

  yearAmount=base.divide(BigDecimal.valueOf(k),2,RoundingMode.HALF_UP);
  factor2=yearAmount;
  intermediateDate=this.previousPeriodEnd();
  anniversaryDate=this.computeAnniversary(startDate);
  nextDate=this.nextPeriodStart();

  // In year 0 the previous date must be the anniversary itself; in later years the record must
  // have been amortized exactly up to the last period end, or SQLException is thrown.
  if(year==0)
  {
   if(!previousDate.equals(anniversaryDate))
    throw new SQLException();
  }
  else
  {
   if(!previousDate.equals(intermediateDate))
    throw new SQLException("No se ha amortizado hasta "+intermediateDate.getDMY());
  }

  // The current fiscal period is split at the anniversary: days before it use weight i, days after
  // it use weight j, and the sum is prorated over the period's length.
  daysInYear=XDate.getElapsedDays(intermediateDate,nextDate);
  if(this.asOfDate.compareTo(anniversaryDate)<=0)
  {
   daysBefore=XDate.getElapsedDays(intermediateDate,this.asOfDate);
   daysAfter=0;
  }
  else
  {
   daysBefore=XDate.getElapsedDays(intermediateDate,anniversaryDate);
   daysAfter=XDate.getElapsedDays(anniversaryDate,this.asOfDate);
  }

  BigDecimal a,b;
  a=DecimalConstants.ZERO;
  b=DecimalConstants.ZERO;
  int i,j;
  i=year;
  j=year+1;
  // 3: los pesos decrecen con los años.
  if(method==3)
  {
   // Method 3 reverses the weights: with 5 installments, year 1 uses 5 before the anniversary and
   // 4 after it, while year 0 gets 6 and 5, and the 6, being outside 1..5, adds nothing; method 4
   // uses year and year+1 directly.
   i=installmentCount-i+1;
   j=installmentCount-j+1;
  }
  if(i>=1 && i<=installmentCount)
   a=yearAmount.multiply(BigDecimal.valueOf(daysBefore)).multiply(BigDecimal.valueOf(i));
  if(j>=1 && j<=installmentCount)
   b=yearAmount.multiply(BigDecimal.valueOf(daysAfter)).multiply(BigDecimal.valueOf(j));
  amount=a.add(b).divide(BigDecimal.valueOf(daysInYear),2,RoundingMode.HALF_UP);
 }
 else
  throw new SQLException();

 // Once asOfDate reaches the planned end, or the amount exceeds what is pending, the whole pending
 // amount is taken; only a date past the end moves the row date back to that end and recounts the
 // days.
 date=this.asOfDate;
 if(this.asOfDate.compareTo(actualEndDate)>=0 || amount.compareTo(pending)>0)
 {
  amount=pending;
  if(this.asOfDate.compareTo(actualEndDate)>0)
  {
   date=actualEndDate;
   days=XDate.getElapsedDays(previousDate,date);
  }
 }

 this.outputRow.set("FECHA",date);
 this.outputRow.set("BASE",base);
 this.outputRow.set("FACTOR",factor2);
 this.outputRow.set("DIAS",Integer.valueOf(days));
 this.outputRow.set("IMPORTE",amount);
 // PENDIENTE is what remains after this installment, which is zero whenever the cap above applied.
 this.outputRow.set("PENDIENTE",pending.subtract(amount));
}

private int countInstallments(BigDecimal coefficient)
 throws SQLException
{
 BigDecimal quotient;
 int installmentCount;

 if(coefficient.signum()<=0)
  throw new SQLException();
 // Rounds 100/coefficient to whole installments, so a coefficient of 30 gives 3; a zero or
 // negative coefficient is rejected before the division.
 quotient=DecimalConstants.HUNDRED.divide(coefficient,0,RoundingMode.HALF_UP);
 installmentCount=quotient.intValue();
 // En esta rutina no se comprueba la coincidencia con el número de cuotas
 // almacenado.
 return installmentCount;
}

/**
 * Takes the day and month before the fiscal start, places them in asOfDate's year and steps back a
 * year unless the result is strictly before asOfDate, which gives the last period end before
 * asOfDate.
 */
private XDate previousPeriodEnd()
{
 int day,month;
 XDate date;

 this.calendar.setTime(this.periodStart);
 this.calendar.add(Calendar.DAY_OF_MONTH,-1);
 day=this.calendar.get(Calendar.DAY_OF_MONTH);
 month=this.calendar.get(Calendar.MONTH);

 this.calendar.setTime(this.asOfDate);
 this.calendar.set(Calendar.DAY_OF_MONTH,day);
 this.calendar.set(Calendar.MONTH,month);
 date=new XDate(this.calendar);
 if(date.compareTo(this.asOfDate)>=0)
 {
  this.calendar.add(Calendar.YEAR,-1);
  date=new XDate(this.calendar);
 }
 return date;
}

/**
 * Places FECHA12's day and month in asOfDate's year and steps forward a year if the result is
 * before asOfDate, so it returns the first period end on or after asOfDate.
 */
private XDate nextPeriodStart()
{
 int day,month;
 XDate date;

 this.calendar.setTime(this.periodEnd);
 day=this.calendar.get(Calendar.DAY_OF_MONTH);
 month=this.calendar.get(Calendar.MONTH);

 this.calendar.setTime(this.asOfDate);
 this.calendar.set(Calendar.DAY_OF_MONTH,day);
 this.calendar.set(Calendar.MONTH,month);
 date=new XDate(this.calendar);
 if(date.compareTo(this.asOfDate)<0)
 {
  this.calendar.add(Calendar.YEAR,1);
  date=new XDate(this.calendar);
 }
 return date;
}

/**
 * Moves the day before startDate into the period running from previousPeriodEnd to
 * nextPeriodStart; a result outside that range throws SQLException.
 */
private XDate computeAnniversary(XDate startDate)
 throws SQLException
{
 int day,month;
 XDate intermediateDate;
 XDate nextDate;
 XDate anniversaryDate;

 intermediateDate=this.previousPeriodEnd();
 nextDate=this.nextPeriodStart();
 this.calendar.setTime(startDate);
 this.calendar.add(Calendar.DAY_OF_MONTH,-1);
 day=this.calendar.get(Calendar.DAY_OF_MONTH);
 month=this.calendar.get(Calendar.MONTH);
 this.calendar.setTime(intermediateDate);
 this.calendar.set(Calendar.DAY_OF_MONTH,day);
 this.calendar.set(Calendar.MONTH,month);
 anniversaryDate=new XDate(this.calendar);
 if(anniversaryDate.compareTo(intermediateDate)<0)
 {
  this.calendar.add(Calendar.YEAR,1);
  anniversaryDate=new XDate(this.calendar);
 }
 if(anniversaryDate.compareTo(intermediateDate)<0
  || anniversaryDate.compareTo(nextDate)>0)
  throw new SQLException();
 return anniversaryDate;
}

/**
 * Only calendar years are compared, so a record started late in one year is already in year 1
 * right after the next calendar year begins.
 */
private int yearDifference(XDate xDate)
{
 int year1,year2;

 this.calendar.setTime(this.asOfDate);
 year1=this.calendar.get(Calendar.YEAR);

 this.calendar.setTime(xDate);
 year2=this.calendar.get(Calendar.YEAR);
 return year1-year2;
}

@Override
public SQLRow fetchRow()
 throws SQLException
{
 ResultSet resultSet;
 SQLRow sourceRow;
 Integer type;
 Integer code;
 BigDecimal accumulated,pending;
 XDate lastDate,intermediateDate;
 XDate startDate;

 // Records whose last date is already on or after asOfDate are skipped, so the loop ends only on a
 // row to return or at the end of the cursor.
 while(true)
 {
  if(!this.scheduleResult.next())
   return null;
  type=(Integer)this.scheduleResult.getObject("TIPO");
  code=(Integer)this.scheduleResult.getObject("CODIGO");

  this.keys.clear();
  this.keys.add(type);
  this.keys.add(code);
  this.lineReader.processArray(this.keys);
  sourceRow=this.lineReader.fetchRow();

  // The day before FECHAINI is the last date for a record with no lines yet; an override date must
  // not fall before it.
  this.calendar.setTime(sourceRow.getDate("FECHAINI"));
  this.calendar.add(Calendar.DAY_OF_MONTH,-1);
  intermediateDate=new XDate(this.calendar);
  if(this.lastInstallmentDate==null)
  {
   this.entryDateQuery.setObject(1,type);
   this.entryDateQuery.setObject(2,code);
   resultSet=this.entryDateQuery.executeQuery();
   if(resultSet.next())
    lastDate=(XDate)resultSet.getObject(1);
   else
    lastDate=intermediateDate;
  }
  else
  {
   assert this.lastInstallmentDate.compareTo(intermediateDate)>=0;
   lastDate=this.lastInstallmentDate;
  }
  if(lastDate.compareTo(this.asOfDate)>=0)
   continue;

  // ACUMIMP is subtracted from whichever accumulated value is used, and computeInstallment
  // receives that net figure.
  accumulated=accumulatedOverride;
  if(accumulated==null)
   accumulated=sourceRow.getBigDecimal("ACUMULADA");
  pending=accumulated.subtract(sourceRow.getBigDecimal("ACUMIMP"));
  startDate=sourceRow.getDate("FECHAINI");
  computeInstallment
   (lastDate,pending,sourceRow.getInt("METODO"),startDate,
   sourceRow.getDate("FECHAPFIN"),sourceRow.getBigDecimal("BASE"),
   sourceRow.getBigDecimal("COEFX"),sourceRow.getBigDecimal("PORCENT"),
   sourceRow.getBigDecimal("FACTOR"));
  // computeInstallment has already set the date and amount columns; here the key and descriptive
  // columns are added, several copied from sourceRow under the same name.
  outputRow.set("FECHAINI",startDate);
  outputRow.set("TIPO",type);
  outputRow.set("T_NOMBRE",sourceRow);
  outputRow.set("CODIGO",code);
  outputRow.set("NOMBRE",sourceRow);
  outputRow.set("CUAMACU",sourceRow);
  outputRow.set("CUDOTAC",sourceRow);
  return outputRow;
 }
}

@Override
public void close()
 throws SQLException
{
 // Under JDBC, closing scheduleQuery also closes scheduleResult; lineReader is closed but kept for
 // the next openSchedules.
 closeQuietly(this.scheduleQuery);
 this.scheduleQuery=null;
 closeQuietly(this.entryDateQuery);
 this.entryDateQuery=null;
 closeQuietly(this.lineReader);
}

}
