/*
 * Deletes one amortization record, keyed by type and code, together with what depends on it. In
 * order, it removes the journal entries its lines point to, the lines, the schedule rows, the rows
 * returned by the FileTableRow helper, the record itself and its three accounts. Each statement is
 * prepared on first use and kept until close. A schedule or record delete that affects no row
 * raises SQLException, while account deletes that fail are ignored.
 */
package app.accounting;

import client.jdbc.SqlSession;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import lib.util.XArray;

/** Borra los datos de una amortización. */
public class AmortizationDeleter extends SqlSession
{
private PreparedStatement amortizationQuery;
private PreparedStatement entryQuery;
private PreparedStatement lineDelete;
private PreparedStatement scheduleDelete;
private PreparedStatement amortizationDelete;
private PreparedStatement accountDelete;
private JournalEntryEditor entryWriter;
private FileTableRow listReader;

@Override
public void processArray(XArray array)
 throws SQLException
{
 Iterator iterator;
 Integer type;
 Integer code;
 List files;
 ResultSet resultSet;
 String inventoryAccount;
 String depreciationAccount;
 String grantAccount;

 iterator=array.iterator();
 type=(Integer)iterator.next();
 code=(Integer)iterator.next();
 assert !iterator.hasNext();

 // The three account codes must be read here, because deleteAmortization removes the row that
 // holds them before the accounts are deleted.
 resultSet=this.loadAmortization(type,code);
 inventoryAccount=resultSet.getString("CUINMOV");
 depreciationAccount=resultSet.getString("CUAMACU");
 grantAccount=resultSet.getString("CUDOTAC");

 // Entries go first, while AMORLIN still holds the ASIENTO numbers that point to them; deleting
 // the lines first would lose those references.
 this.removeEntries(type,code);
 this.deleteLines(type,code);
 this.deleteSchedule(type,code);
 files=this.loadLinkedRecords(type,code);
 this.deleteAmortization(type,code);
 this.deleteAccount(inventoryAccount);
 this.deleteAccount(depreciationAccount);
 this.deleteAccount(grantAccount);
 // Reached only if every earlier step returned without an exception, so a failed delete leaves the
 // files untouched.
 this.listReader.deleteFiles(files);
}

private ResultSet loadAmortization(Integer type,Integer code)
 throws SQLException
{
 if(this.amortizationQuery==null)
  this.amortizationQuery=this.prepare(
   "SELECT EXCLUSIVE CUINMOV,CUAMACU,CUDOTAC FROM AMORTIZ"
   +" WHERE TIPO=? AND CODIGO=?");
 this.amortizationQuery.setObject(1,type);
 this.amortizationQuery.setObject(2,code);

 ResultSet resultSet=this.amortizationQuery.executeQuery();
 resultSet.next();
 return resultSet;
}

private void removeEntries(Integer type,Integer code)
 throws SQLException
{
 if(this.entryQuery==null)
  this.entryQuery=this.prepare("SELECT ASIENTO FROM AMORLIN"
   +" WHERE ASIENTO<>NULL ORDER BY TIPO,CODIGO INDEX TIPO=?,CODIGO=?");
 if(this.entryWriter==null)
 {
  this.entryWriter=new JournalEntryEditor();
  this.entryWriter.attach(this);
 }
 this.entryWriter.clearState();
 this.entryQuery.setObject(1,type);
 this.entryQuery.setObject(2,code);
 ResultSet resultSet=this.entryQuery.executeQuery();
 while(resultSet.next())
 {
  // Each entry is loaded by its number and deleted through the shared editor, which is attached to
  // this session once and reset by clearState on every call.
  this.entryWriter.fetchByKey(new Object[]{resultSet.getObject("ASIENTO")});
  this.entryWriter.delete();
 }
}

private void deleteLines(Integer type,Integer code)
 throws SQLException
{
 if(this.lineDelete==null)
  this.lineDelete=this.prepare(
   "DELETE FROM AMORLIN WHERE TIPO=? AND CODIGO=?");
 this.lineDelete.setObject(1,type);
 this.lineDelete.setObject(2,code);
 this.lineDelete.executeUpdate();
}

private void deleteSchedule(Integer type,Integer code)
 throws SQLException
{
 if(this.scheduleDelete==null)
  this.scheduleDelete=this.prepare(
   "DELETE FROM AMORDAT WHERE TIPO=? AND CODIGO=?");
 this.scheduleDelete.setObject(1,type);
 this.scheduleDelete.setObject(2,code);
 // No deleted schedule row counts as an error, whereas deleteLines accepts a record with no lines.
 if(this.scheduleDelete.executeUpdate()==0)
  throw new SQLException();
}

private List loadLinkedRecords(Integer type,Integer code)
 throws SQLException
{
 if(this.listReader==null)
 {
  this.listReader=new FileTableRow();
  this.listReader.attach(this);
 }
 // The returned list is held until the end of processArray and then passed to deleteFiles.
 return this.listReader.deleteByIndex("AMORTIZ","TIPO,CODIGO",new Object[]{type,code});
}

private void deleteAmortization(Integer type,Integer code)
 throws SQLException
{
 if(this.amortizationDelete==null)
  this.amortizationDelete=this.prepare(
   "DELETE FROM AMORTIZ WHERE TIPO=? AND CODIGO=?");
 this.amortizationDelete.setObject(1,type);
 this.amortizationDelete.setObject(2,code);
 if(this.amortizationDelete.executeUpdate()==0)
  throw new SQLException();
}

/**
 * A failed delete is swallowed, so an account that cannot be removed does not stop the rest of the
 * deletion.
 */
private void deleteAccount(String accountCode)
{
 if(this.accountDelete==null)
  this.accountDelete=this.prepare("DELETE FROM CUENTAS WHERE CODIGO=?");
 try
 {
  this.accountDelete.setObject(1,accountCode);
  this.accountDelete.executeUpdate();
 }
 catch(SQLException exception)
 {
  // Se ignora si la cuenta no se puede borrar.
 }
}

@Override
public void close()
 throws SQLException
{
 closeQuietly(this.amortizationQuery);
 this.amortizationQuery=null;

 closeQuietly(this.entryQuery);
 this.entryQuery=null;

 closeQuietly(this.lineDelete);
 this.lineDelete=null;

 closeQuietly(this.scheduleDelete);
 this.scheduleDelete=null;

 closeQuietly(this.amortizationDelete);
 this.amortizationDelete=null;

 closeQuietly(this.accountDelete);
 this.accountDelete=null;

 // The helper sessions are closed but not nulled, so later calls reuse the same objects without
 // attaching them again.
 closeQuietly(this.entryWriter);
 closeQuietly(this.listReader);
}

}
