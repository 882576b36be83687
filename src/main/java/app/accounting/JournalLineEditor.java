package app.accounting;

import client.jdbc.SQLRow;
import client.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import lib.util.XArray;

/** Gestiona los apuntes de los asientos contables.
Cada alta, cambio o baja de un apunte se lleva a los acumulados, sumando el
importe nuevo y restando el anterior.*/
public class JournalLineEditor
  extends TableForm
  {
  /** La orden para renumerar los apuntes siguientes. */
  private PreparedStatement renumberStatement;
  /** La orden para leer el total actualizado de la cabecera del asiento. */
  private PreparedStatement totalsStatement;
  /** La orden para leer la imputación de una cuenta. */
  private PreparedStatement imputationStatement;
  /** El atendedor de asientos contables. */
  private EntryAccumulator ledgerPoster;

  /** Abre el formulario y carga los totales del asiento. */
  @Override public void processArray(XArray t)
    throws SQLException
    {
    // The header totals are loaded for the entry named by the operation passed as the first
    // argument.
    super.processArray(t);
    loadLinkColumns((String)t.get(0));
    }

  @Override protected void addStateColumns(SQLRowType type)
    {
    super.addStateColumns(type);
    type.add("DEBETOT",Types.DECIMAL);
    type.add("HABERTOT",Types.DECIMAL);
    }

  @Override public void clearState()
    throws SQLException
    {
    configureSimple("APUNTES","ASIENTO,LINEA");
    }

  @Override public void insert()
    throws SQLException
    {
    final SQLRow r=getCurrentRow();
    setDefaultValue("REPASO",Boolean.valueOf(false));
    // Runs before the insert, so the row is stored with a positive amount and with debit and
    // credit already swapped where needed.
    this.checkCurrentLine();
    super.insert();
    // The balances are posted only after the row has been inserted.
    postToLedger(r,true);
    Boolean documenta=(Boolean)getUserData();
    if (documenta!=null && documenta)
      { // Se ha pedido el apunte de contrapartida.
      // The same row is reused for the counterpart: the two accounts are swapped, the side is
      // flipped and the amount is kept, so the entry stays balanced.
      final String cuenta=r.getString("CUENTA");
      final String contrap=r.getString("CONTRAP");
      r.set("CUENTA",contrap);
      r.set("CONTRAP",cuenta);
      r.set("ESDEBE",!r.getBoolean("ESDEBE"));
      // The counterpart takes the imputation of its own account; an unknown account throws before
      // the second insert.
      r.set("IMPUTACION",applyOperation(contrap));
      // Without a line number the counterpart takes the next one of the entry.
      r.setNull("LINEA");
      super.insert();
      postToLedger(r,true);
      } }

  public void refreshImputation()
    throws SQLException
    {
    final SQLRow r=getCurrentRow();
    r.set("IMPUTACION",applyOperation(r.getString("CUENTA")));
    insert();
    }

  @Override public void update()
    throws SQLException
    {
    checkCurrentLine();
    super.update();
    // The old values are subtracted and the new ones added, so changes of account, side or amount
    // all move the balances correctly.
    postToLedger(getOriginalRow(),false);
    postToLedger(getCurrentRow(),true);
    }

  @Override public void delete()
    throws SQLException
    { renumberLines(true); }

  /** Borra el apunte original.
  Si se pide, renumera los apuntes siguientes del mismo asiento para cerrar el
  hueco de la línea borrada. */
  public void renumberLines(boolean update)
    throws SQLException
    { // Recordar la llave del apunte que se va a borrar.
    // The key is read before super.delete.
    final SQLRow borrado=getOriginalRow();
    final Integer codigo=(Integer)borrado.get("ASIENTO");
    final Integer linea=(Integer)borrado.get("LINEA");
    super.delete();
    // Recalcular los importes en los saldos.
    postToLedger(getOriginalRow(),false);
    if (update)
      { // Renumerar los apuntes siguientes del mismo asiento contable.
      // Each UPDATE moves line l+1 to l; the loop stops at the first missing line. For example,
      // deleting line 3 moves 4 to 3 and 5 to 4, and stops when no line 6 is found.
      if (renumberStatement==null) renumberStatement=
        prepare("UPDATE APUNTES SET LINEA=? WHERE ASIENTO=? AND LINEA=?");
      int l=linea.intValue();
      // The entry number stays the same on every pass, so it is bound once.
      renumberStatement.setObject(2,codigo);
      do
        { renumberStatement.setObject(1,Integer.valueOf(l));
        renumberStatement.setObject(3,Integer.valueOf(l+1));
        l++;
        } while (renumberStatement.executeUpdate()==1); } }

  /** Revisa el apunte actual.
  Rechaza el importe nulo. Si el importe es negativo y no hay datos de usuario,
  da la vuelta a debe/haber y cambia el signo. Corta DOCUM a 20 caracteres.*/
  private void checkCurrentLine()
    throws SQLException
    {
    final SQLRow r=getCurrentRow();
    final boolean esDebe=r.getBoolean("ESDEBE");
    final BigDecimal importe=r.getBigDecimal("VALOR");
    final String docum=r.getString("DOCUM");
    // Sign flipping only happens when no user data is set; otherwise a negative amount is kept as
    // it is.
    final boolean insertar=getUserData()==null;
    switch (importe.signum())
      {
      case 0: throw new SQLException("No se puede insertar un apunte nulo.");
      // For example, a debit of -50 becomes a credit of 50.
      case -1: if (insertar)
        { r.set("ESDEBE",!esDebe);
        r.set("VALOR",importe.negate()); }
      }
    // The text is trimmed after cutting, so the stored value can end up shorter than 20
    // characters.
    if (docum!=null && docum.length()>20) r.set("DOCUM",docum.substring(0,20).trim());
    }

  private void postToLedger(SQLRow tuple, boolean increment)
    throws SQLException
    {
    if (ledgerPoster==null)
      {
      ledgerPoster=new EntryAccumulator();
      ledgerPoster.attach(this);
      }
    BigDecimal valor=tuple.getBigDecimal("VALOR");
    // Negation undoes an earlier posting of the same row.
    if (!increment) valor=valor.negate();
    ledgerPoster.accumulate(
      (Integer)tuple.get("ASIENTO"),
      tuple.getDate("FECHA"),
      tuple.getString("CUENTA"),
      (Integer)tuple.get("CONCEP"),
      tuple.getBoolean("ESDEBE"),valor,
      tuple.getBoolean("REPASO"),
      tuple==getCurrentRow());
    }

  private void loadLinkColumns(String operation)
    throws SQLException
    {
    if (totalsStatement==null)
      totalsStatement=prepare("SELECT DEBE,HABER FROM ASIENTOS WHERE CODIGO=?");
    totalsStatement.setObject(1,getAsientoKey(operation));
    final ResultSet r=totalsStatement.executeQuery();
    r.next();
    getStateRow().set("DEBETOT",r,"DEBE");
    getStateRow().set("HABERTOT",r,"HABER");
    }

  /**
   * INSERT and UPDATE take the entry from the current row and DELETE from the original row; any
   * other operation throws AssertionError.
   */
  private Object getAsientoKey(String operation)
    {
    if (operation.equals("INSERT") || operation.equals("UPDATE"))
      return getCurrentRow().get("ASIENTO");
    else if (operation.equals("DELETE"))
      return getOriginalRow().get("ASIENTO");
    else throw new AssertionError();
    }

  /** Lee la imputación de la cuenta indicada. */
  public String applyOperation(String cuenta)
    throws SQLException
    {
    if (imputationStatement==null)
      imputationStatement=prepare("SELECT IMPUTACION FROM CUENTAS WHERE CODIGO=?");
    imputationStatement.setObject(1,cuenta);
    final ResultSet r=imputationStatement.executeQuery();
    // An unknown account is an error rather than a null imputation.
    if (!r.next()) throw new SQLException("No existe la cuenta: "+cuenta);
    return r.getString(1);
    }

  @Override public void close()
    throws SQLException
    {
    super.close();
    closeQuietly(renumberStatement); renumberStatement=null;
    closeQuietly(totalsStatement); totalsStatement=null;
    closeQuietly(imputationStatement); imputationStatement=null;
    closeQuietly(ledgerPoster);
    }
  }
