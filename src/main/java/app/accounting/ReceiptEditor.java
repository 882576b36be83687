package app.accounting;

import client.jdbc.SQLRow;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashSet;

/** Gestiona los cobros.
Sólo se insertan y borran cobros pendientes, y los cambios de cliente o de
importe se llevan a los acumulados del cliente.*/
public class ReceiptEditor
  extends TableForm
  {
  /** La orden para ver si el cobro agrupa otros cobros. */
  private PreparedStatement groupStatement;
  /** El ejecutor de la desagrupación. */
  private PreparedStatement ungroupStatement;
  /** La orden para ver si el cobro tiene registro de IVA. */
  private PreparedStatement vatCheckStatement;
  /** El ejecutor de la actualización de saldos de clientes. */
  private AccountBalanceUpdater clientBalanceUpdater;

  @Override public void clearState()
    throws SQLException
    { configureGenerated("COBROS","CODIGO",true); }

  @Override public void insert()
    throws SQLException
    {
    final SQLRow r=getCurrentRow();
    // SITUACION "0" marks a pending receipt.
    if (!isPending(r)) throw new SQLException("Sólo se pueden insertar cobros pendientes.");
    super.insert();
    updateClientBalance(r,true);
    }

  @Override public void update()
    throws SQLException
    {
    // Fuera de las observaciones, sólo se modifican cobros pendientes que no agrupan otros.
    final SQLRow r=getCurrentRow();
    final SQLRow o=getOriginalRow();
    // Changes other than OBSERV are allowed only on pending receipts that group no others.
    final HashSet changes=r.getDifferentColumns(o);
    changes.remove("OBSERV");
    if (changes.size()>0)
      if (isGroupHead())
        throw new SQLException("En los grupos de cobros sólo se permite modificar las observaciones");
      else if (!isPending(o))
        throw new SQLException("En los cobros no pendientes sólo se permite modificar las observaciones.");
    // No se puede cambiar el cliente si hay registro de IVA.
    if (!equalValues(r.get("CLIENTE"),o.get("CLIENTE")) && loadColumns())
      throw new SQLException("No se permite cambiar el cliente de un cobro asociado a un registro de IVA.");
    super.update();
    // Actualizar los acumulados por cliente si ha cambiado el cliente o el importe.
    if (!equalValues(r.get("CLIENTE"),o.get("CLIENTE")) || !equalValues(r.get("IMPORTE"),o.get("IMPORTE")))
      {
      updateClientBalance(o,false);
      updateClientBalance(r,true);
      } }

  @Override public void delete()
    throws SQLException
    {
    // Sólo se pueden borrar los cobros pendientes.
    final SQLRow r=getOriginalRow();
    if (!isPending(r)) throw new SQLException("Sólo se pueden borrar los cobros pendientes.");
    // Grouped receipts go back to pending before the group is deleted; a group receipt does not
    // touch client balances.
    final boolean grupal=ungroupReceipts(r);
    super.delete();
    // Actualizar los acumulados por cliente si es un cobro independiente.
    if (!grupal) updateClientBalance(r,false);
    }

  /** Indica si el cobro está pendiente. */
  private boolean isPending(SQLRow r)
    { return r.getString("SITUACION").equals("0"); }

  /** Indica si el cobro actual agrupa otros cobros. */
  private boolean isGroupHead()
    throws SQLException
    {
    if (groupStatement==null)
      {
      groupStatement=prepare("SELECT EXCLUSIVE GRUPO FROM COBROS ORDER BY GRUPO INDEX GRUPO=?");
      // Only existence is needed, so a single row is fetched.
      groupStatement.setFetchSize(1);
      }
    groupStatement.setObject(1,getCurrentRow().get("CODIGO"));
    return groupStatement.executeQuery().next();
    }

  /** Deja pendientes los cobros agrupados en el dado; indica si había alguno. */
  private boolean ungroupReceipts(SQLRow original)
    throws SQLException
    {
    if (ungroupStatement==null)
      ungroupStatement=prepare("UPDATE COBROS SET SITUACION='0',FECHAPAG=NULL,GRUPO=NULL WHERE GRUPO=?");
    ungroupStatement.setObject(1,original.get("CODIGO"));
    return ungroupStatement.executeUpdate()!=0; }

  private void updateClientBalance(SQLRow original,boolean increment)
    throws SQLException
    { // Actualizar los acumulados del cliente.
    BigDecimal importe=original.getBigDecimal("IMPORTE");
    // Negation undoes an earlier posting of the same amount.
    if (!increment) importe=importe.negate();
    if (clientBalanceUpdater==null)
      { clientBalanceUpdater=new AccountBalanceUpdater(); clientBalanceUpdater.attach(this); }
    clientBalanceUpdater.applyBalance("C",original.getInteger("CLIENTE"),importe); }

  /** Indica si hay registros en COBROSIVA. */
  private boolean loadColumns()
    throws SQLException
    {
    if (vatCheckStatement==null)
      vatCheckStatement=prepare("SELECT COBRO FROM COBROSIVA WHERE COBRO=?");
    vatCheckStatement.setObject(1,getCurrentRow().get("CODIGO"));
    return vatCheckStatement.executeQuery().next();
    }

  @Override public void close()
    throws SQLException
    {
    super.close();
    closeQuietly(groupStatement); groupStatement=null;
    closeQuietly(ungroupStatement); ungroupStatement=null;
    closeQuietly(vatCheckStatement); vatCheckStatement=null;
    closeQuietly(clientBalanceUpdater);
    }

  }
