/*
 * Calls the REMESAS_ACT_RIESGOS procedure with the date and bank from the creating BankRiskForm.
 * Each returned date is shown as a progress message until the rows run out or the task stops.
 */
package app.accounting;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.XDate;

class RiskRefreshTask extends ProgressFrame
{
final BankRiskForm osp;

RiskRefreshTask (BankRiskForm osp)
{
  super (osp.osp);
  this.osp = osp;
 }

@Override public void runProcess() throws SQLException 
{
  try (PreparedStatement sp = getConnection().prepareStatement ("CALL REMESAS_ACT_RIESGOS (?,?)"))
  {
    int idx = 1;
    sp.setObject (idx++, osp.iFecha.getObject());
    sp.setObject (idx++, osp.iBanco.getObject());
    ResultSet rs = sp.executeQuery();
    // isRunning is checked before each row, so a stop ends the loop and leaves the remaining rows
    // unread.
    while (isRunning() && rs.next())
    {
      XDate fechaActual = (XDate)rs.getDate (1);
      setMessage("Realizado hasta:   " + fechaActual.getDMY());
    }
  }
 }
} // end of RiskRefreshTask class
