package app.accounting;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import lib.util.XArray;
import lib.util.XDate;

/** Presentación de los cobros en una remesa.
  * @see RemittanceTask
  */
class CollectAllRemittances extends CollectionWindow
{
 private RemittanceRealizationDialog form;
 final RemittanceTask owner;
 
 CollectAllRemittances (RemittanceTask ro)
 {
  super (ro, ro.remittance, ro.getTitle());
  owner = ro;
  // Rejects a client whose currency is set and is not 1, raising the SQLException unchecked
  // through sneakyThrow.
  handleTransfer (client, () ->
  {
   try
   {
    Object o = currency.getObject();
    if (o != null && ((Integer) o).intValue() != 1)
     throw new SQLException ("No se puede realizar remesas con clientes cuya moneda no sea 1 (moneda contable).");
   }
   catch (Throwable t) { throw sneakyThrow (t); }
  });
 }
 
 @Override
 protected void registerPaymentForm (int type, boolean value)
 {
  // Each payment form type maps to a record field named FPAGT plus the type, e.g. type 3 sets
  // FPAGT3.
  getRecord().setValueByName ("FPAGT" + type, value);
 }
 
 @Override
 public void realize()
 {
  // Collects the CODIGO of every ticked row into owner.data. In this path data is an array, while
  // realizeAllCollections stores a SQL condition string in the same field.
  ArrayList<DataRow> list = collectionTable.getCheckedRows();
  XArray a = new XArray (list.size());
  for (DataRow r: list)
   a.add (r.getValueByName ("CODIGO"));
   // The dialog is created once and reused. owner.data is assigned before it is shown, so the
   // dialog's task sees this selection.
   if (form == null)
    form = new RemittanceRealizationDialog (owner);
  owner.data = a;
  form.showCentered();
 }

 @Override
 protected String buildWhereClause()
 { 
  // These restrictions match the currency check on the client field, so only currency-1
  // collections with an amount are listed.
  return super.buildWhereClause() +
         " AND CLIENTES.MONEDA=1" +
         " AND IMPORTE>0";
 }
 
 @Override
 protected void runMenuAction (String option, DataRow reg) throws SQLException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException
 {
  if ("Realizar todos los cobros".equals (option)) realizeAllCollections();
  else super.runMenuAction (option, reg);
 }
 
 @Override
 protected void addMenuItems (OptionDialog dialog)
 {
  super.addMenuItems (dialog);
  dialog.addLabelOption ("Realizar todos los cobros");
 }
 
 private void realizeAllCollections() throws SQLException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException
 {
  // The total is cleared and the table refreshed before the procedure recomputes the total from
  // the same base query.
  total.setDecimal (DecimalConstants.zero);
  collectionTable.refresh();
  StringBuilder sb = new StringBuilder (collectionTable.getBaseQuery());
  sb.append (" ORDER BY ");
  // With no client the rows are ordered by due date and then client. With a client the order is
  // client and then due date, and the INDEX clause is narrowed to that client, e.g. client 7
  // appends ",CLIENTE=7".
  if (client.getObject() == null) sb.append ("SITUACION,FECHAVEN,CLIENTE INDEX SITUACION='0'");
  else
  {
   sb.append ("SITUACION,CLIENTE,FECHAVEN INDEX SITUACION='0'");
   sb.append (",CLIENTE=" + client.getObject());
  }
  owner.data = sb.toString();
  executeQuery (() ->
  {
   try
   {
    // With only the condition argument, the procedure returns the remittance total as a string in
    // the first column of its first row.
    try (PreparedStatement st = getConnection().prepareStatement ("CALL REMESAS_REALIZAR (?)")) { st.setObject (1, owner.data);
     ResultSet rs = st.executeQuery();
     if (!rs.next()) throw new SQLException ("No se ha podido calcular el total de la remesa.");
     total.setDecimal (new BigDecimal (rs.getString (1)));
    }
    // owner.data is appended directly as the WHERE condition, including its ORDER BY, so the first
    // row gives the due date kept in earliestDue. An empty result raises an error.
    try (PreparedStatement st = getConnection().prepareStatement
    (
     "SELECT FECHAVEN" +
     " FROM COBROS,CLIENTES,FORMASPAGO F" +
     " WHERE CLIENTE=CLIENTES.CODIGO AND FORMAPAGO=F.CODIGO AND " + owner.data
    ))
    {
     st.setFetchSize (1);
     ResultSet rs = st.executeQuery();
     if (!rs.next()) throw new SQLException ("No se ha podido leer la fecha de vencimiento mínima.");
     earliestDue = new XDate (rs.getDate ("FECHAVEN"));
    }
   }
   catch (Throwable t) { throw sneakyThrow (t); }
  });
  if (form == null)
   form = new RemittanceRealizationDialog (owner);
  form.showCentered();
 }
 
 @Override
 public void loadValues()
 {
  super.loadValues();
  // After the base values load, each payment form with REMESAS true ticks its field, e.g. codes 1
  // and 4 set FPAGT1 and FPAGT4.
  try (PreparedStatement st = getConnection().prepareStatement ("SELECT CODIGO FROM FORMASPAGOT WHERE REMESAS=TRUE ORDER BY CODIGO"))
  {
   st.setFetchSize (5);
   ResultSet rs = st.executeQuery();
   DataRow rc = getRecord();
   while (rs.next()) rc.setValueByName ("FPAGT" + rs.getObject (1), true);
  }
  catch (Throwable t) { throw sneakyThrow (t); }
 }
 
 // Relanza la excepción sin tener que declararla.
 @SuppressWarnings ("unchecked")
 private static <T extends Throwable> RuntimeException sneakyThrow (Throwable thrown) throws T
 {
  // The cast to T is erased at runtime, so the checked throwable propagates without being
  // declared.
  throw (T) thrown;
 }
}
