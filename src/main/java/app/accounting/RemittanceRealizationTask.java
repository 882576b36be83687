/*
 * A progress task that calls REMESAS_REALIZAR with the dialog's date, type, charge date, bank and
 * entry flag, followed by owner.data. owner.data is either an array of codes or a condition
 * string. The first result row holds the new remittance code, and each later row is shown as
 * progress. If the task is still running, the window is closed on the event thread and the REMESAS
 * report and/or the RemesasDisco process are queued with that code and the type.
 */
package app.accounting;

import java.awt.EventQueue;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

class RemittanceRealizationTask extends ProgressFrame
{
 final RemittanceRealizationDialog form;
 
 RemittanceRealizationTask (RemittanceRealizationDialog rm)
 {
  super (rm.owner);
  form = rm;
 }

 @Override
 public void runProcess() throws SQLException
 {
  try (PreparedStatement st = getConnection().prepareStatement ("CALL REMESAS_REALIZAR (?,?,?,?,?,?)"))
  {
   int col = 1;
   st.setObject (col++, form.dateField.getObject());
   st.setObject (col++, form.typeField.getObject());
   st.setObject (col++, form.chargeDateField.getObject());
   st.setObject (col++, form.bankField.getObject());
   st.setObject (col++, form.generateEntryButton.getObject());
   st.setObject (col++, form.owner.data);
   ResultSet rs = st.executeQuery();
   // A stop request or an empty result ends the task with no listing or file.
   if (!isRunning() || !rs.next()) return;
   Integer i = Integer.valueOf (rs.getString (1));
   while (isRunning() && rs.next()) setMessage ("Realizado hasta:  " + rs.getString (1));
   if (!isRunning()) return;
   // The follow-up row carries the remittance code from the first result row and the chosen type.
   DataRow r = new DataRow ("CODIGO", "TIPO");
   r.setValueByName ("CODIGO", i);
   r.setValueByName ("TIPO", form.typeField.getObject());
   // The window and follow-up work run on the Swing event thread, after the result rows are
   // consumed.
   EventQueue.invokeLater (() ->
   {
    closeWindow();
    {
     if (form.listButton.isSelected()) form.getMainWindow().runReportLater ("REMESAS", r);
     if (form.createFileButton.isSelected()) form.getMainWindow().runProcessLater ("RemesasDisco", r);
    }
   });
  }
 }
}
