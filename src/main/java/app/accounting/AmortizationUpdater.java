/*
 * Changes the amount of one linear amortization line and carries the change into the record's
 * accumulated total, its end date and the journal entry lines holding the old amount. processArray
 * runs the steps in a fixed order. loadLine sets previousAmount, which checkAmountChange,
 * closeSchedule and updateEntries read, and checkAmountChange fills line, which closeSchedule
 * reads. Statements and helper sessions are prepared on first use and kept until close.
 */
package app.accounting;

import client.jdbc.SQLRow;
import client.jdbc.SqlSession;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

/** Modifica el importe de una línea de amortización y los apuntes de su asiento. */
public class AmortizationUpdater extends SqlSession
{
/**
 * Set by loadLine and checkAmountChange for the current call and read by the steps after them.
 */
private BigDecimal previousAmount;
private Integer entryNumber;
private SQLRow line;

private PreparedStatement scheduleUpdate;
private PreparedStatement lineQuery;
private PreparedStatement lineAmountUpdate;
private PreparedStatement scheduleCloseUpdate;
private PreparedStatement entryLinesQuery;
private PreparedStatement entryDeleteStatement;
private DepreciationLoader lookup;
private JournalLineEditor entryUpdater;

@Override
public void processArray(XArray array)
 throws SQLException
{
 Iterator iterator=array.iterator();
 Integer type=(Integer)iterator.next();
 Integer code=(Integer)iterator.next();
 XDate lineStart=XDate.get(iterator.next());
 XDate lineEnd=XDate.get(iterator.next());
 BigDecimal amount=(BigDecimal)iterator.next();
 assert !iterator.hasNext();

 this.updateSchedule(type,code);
 this.loadLine(type,code,lineStart,lineEnd);
 this.checkAmountChange(type,code,lineStart,amount);
 this.updateLineAmount(type,code,lineStart,lineEnd,amount);
 this.closeSchedule(type,code,amount,lineEnd);
 this.updateEntries(amount);
}

private void updateSchedule(Integer type,Integer code)
 throws SQLException
{
 if(this.scheduleUpdate==null)
  this.scheduleUpdate=this.prepare("UPDATE AMORTIZ WHERE TIPO=? AND CODIGO=?");
 this.scheduleUpdate.setObject(1,type);
 this.scheduleUpdate.setObject(2,code);
 // A zero count means no record with this key exists, which stops the call before any line is
 // changed.
 if(this.scheduleUpdate.executeUpdate()==0)
  throw new SQLException();
}

private void checkAmountChange
 (Integer type,Integer code,XDate lineStart,BigDecimal amount)
 throws SQLException
{
 if(this.lookup==null)
 {
  this.lookup=new DepreciationLoader();
  this.lookup.attach(this);
 }
 this.lookup.loadEntry(type,code);
 this.line=this.lookup.fetchRow();
 // Only a line that starts at the record's current FECHAINI can be changed.
 if(lineStart.compareTo(this.line.getDate("FECHAINI"))!=0)
  throw new SQLException
   ("No se puede modificar el importe porque la línea no pertenece a la última modificación.");
 // 1: amortización lineal
 if(this.line.getInt("METODO")!=1)
  throw new SQLException
   ("No se puede modificar el importe de la línea porque la amortización no es lineal.");
 if(!this.line.isNull("FECHAFIN"))
  throw new SQLException("La ficha de amortización está finalizada.");
 // The limit is the pending amount plus the line's old amount; for example, pending 100 and an old
 // amount of 40 allow up to 140.
 if(amount.compareTo(this.line.getBigDecimal("PENDIENTE").add(this.previousAmount))>0)
  throw new SQLException("El importe de la lína debe ser inferior al pendiente.");
}

private void loadLine
 (Integer type,Integer code,XDate lineStart,XDate lineEnd)
 throws SQLException
{
 if(this.lineQuery==null)
  this.lineQuery=this.prepare
   ("SELECT EXCLUSIVE IMPORTE,ASIENTO FROM AMORLIN WHERE TIPO=? AND CODIGO=? AND FECHAINI=? AND FECHA=?");
 int i=1;
 this.lineQuery.setObject(i++,type);
 this.lineQuery.setObject(i++,code);
 this.lineQuery.setObject(i++,lineStart);
 this.lineQuery.setObject(i++,lineEnd);

 ResultSet resultSet=this.lineQuery.executeQuery();
 resultSet.next();
 this.previousAmount=resultSet.getBigDecimal(1);
 this.entryNumber=(Integer)resultSet.getObject(2);
}

private void updateEntries(BigDecimal amount)
 throws SQLException
{
 // A line with no journal entry needs only the table updates.
 if(this.entryNumber==null)
  return;

 ResultSet resultSet;
 if(this.entryUpdater==null)
 {
  this.entryUpdater=new JournalLineEditor();
  this.entryUpdater.attach(this);
 }
 this.entryUpdater.clearState();

 if(this.entryLinesQuery==null)
  this.entryLinesQuery=this.prepare
   ("SELECT LINEA FROM APUNTES WHERE VALOR=? ORDER BY ASIENTO DESC,LINEA DESC INDEX ASIENTO=?");

 // Only the entry lines whose VALOR equals the old line amount are changed, found through the
 // ASIENTO index.
 this.entryLinesQuery.setObject(1,this.previousAmount);
 this.entryLinesQuery.setObject(2,this.entryNumber);

 resultSet=this.entryLinesQuery.executeQuery();
 while(resultSet.next())
 {
  this.entryUpdater.fetchByKey(this.entryNumber,resultSet.getObject("LINEA"));
  // A zero amount deletes each matching entry line and then tries to delete the entry itself,
  // ignoring any failure of that last delete.
  if(amount.signum()==0)
  {
   this.entryUpdater.delete();
   continue;
  }
  this.entryUpdater.getCurrentRow().set("VALOR",amount);
  this.entryUpdater.update();
 }

 if(amount.signum()==0)
 {
  if(this.entryDeleteStatement==null)
  {
   this.entryDeleteStatement=this.prepare("DELETE FROM ASIENTOS WHERE CODIGO=?");
  }
  try
  {
   this.entryDeleteStatement.setObject(1,this.entryNumber);
   this.entryDeleteStatement.executeUpdate();
  }
  catch(SQLException exception)
  {
   // Se ignora si el asiento no se puede borrar.
  }
 }
}

private void updateLineAmount
 (Integer type,Integer code,XDate lineStart,XDate lineEnd,BigDecimal amount)
 throws SQLException
{
 if(this.lineAmountUpdate==null)
  this.lineAmountUpdate=this.prepare
   ("UPDATE AMORLIN SET IMPORTE=? WHERE TIPO=? AND CODIGO=? AND FECHAINI=? AND FECHA=?");
 int i=1;
 this.lineAmountUpdate.setObject(i++,amount);
 this.lineAmountUpdate.setObject(i++,type);
 this.lineAmountUpdate.setObject(i++,code);
 this.lineAmountUpdate.setObject(i++,lineStart);
 this.lineAmountUpdate.setObject(i++,lineEnd);

 if(this.lineAmountUpdate.executeUpdate()==0)
  throw new SQLException();
}

private void closeSchedule
 (Integer type,Integer code,BigDecimal amount,XDate endDate)
 throws SQLException
{
 if(this.scheduleCloseUpdate==null)
  this.scheduleCloseUpdate=this.prepare
   ("UPDATE AMORTIZ SET FECHAFIN=?,ACUMULADA=ACUMULADA+? WHERE TIPO=? AND CODIGO=?");
 BigDecimal remaining=this.line.getBigDecimal("PENDIENTE")
  .add(this.previousAmount).subtract(amount);
 int i=1;
 // The record is closed at lineEnd only when nothing stays pending, and FECHAFIN is set to null
 // otherwise. ACUMULADA moves by the difference, so an old amount of 40 and a new one of 25
 // subtract 15.
 this.scheduleCloseUpdate.setObject(i++,remaining.signum()==0 ? endDate : null);
 this.scheduleCloseUpdate.setObject(i++,amount.subtract(this.previousAmount));
 this.scheduleCloseUpdate.setObject(i++,type);
 this.scheduleCloseUpdate.setObject(i++,code);

 if(this.scheduleCloseUpdate.executeUpdate()==0)
  throw new SQLException();
}

@Override
public void close()
 throws SQLException
{
 closeQuietly(this.scheduleUpdate);
 this.scheduleUpdate=null;

 closeQuietly(this.lineQuery);
 this.lineQuery=null;

 closeQuietly(this.lineAmountUpdate);
 this.lineAmountUpdate=null;

 closeQuietly(this.scheduleCloseUpdate);
 this.scheduleCloseUpdate=null;

 closeQuietly(this.entryLinesQuery);
 this.entryLinesQuery=null;

 closeQuietly(this.entryDeleteStatement);
 this.entryDeleteStatement=null;

 // The helper sessions are closed but not nulled, so later calls reuse them without attaching
 // again.
 closeQuietly(this.lookup);
 closeQuietly(this.entryUpdater);
}

}
