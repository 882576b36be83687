package app.accounting;

import client.jdbc.SQLRow;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

import lib.util.XArray;
import lib.util.XDate;

/** Gestiona las cabeceras de los asientos contables.
Controla que la fecha del asiento esté dentro del periodo y no bloqueada,
numera los documentos si se pide, lleva los cambios de fecha a los apuntes y
borra los apuntes junto con la cabecera. Con DUPLICAR clona un asiento.*/
public class JournalEntryEditor
  extends TableForm
  {
  /** La orden para leer los apuntes de un asiento. */
  private PreparedStatement lineQueryStatement;
  /** Una orden que sólo se cierra al cerrar el gestor. */
  private PreparedStatement dateStatement;
  /** El gestor de apuntes contables. */
  private JournalLineEditor lineEditor;
  /** El gestor que se usa al borrar la cabecera. */
  private FileTableRow lineLoader;
  /** El calendario de periodizaciones de contabilidad. */
  private PeriodCalendar periodRange;
  /** El numerador de documentos. */
  private NumberSequence numberGenerator;
  /** El calendario para convertir la fecha. */
  private GregorianCalendar calendar;

  /** Con DUPLICAR clona el asiento indicado. */
  @Override public void processArray(XArray t)
    throws SQLException
    {
    // DUPLICAR skips super.processArray and instead clones the entry given as the second argument.
    if (((String)t.get(0)).equals("DUPLICAR")) duplicateEntry(t);
    else super.processArray(t);
    }

  @Override public void clearState()
    throws SQLException
    { configureGenerated("ASIENTOS","CODIGO",true); }

  /** Devuelve el índice del numerador si se numeran los documentos. */
  @Override protected String[] getIndexes()
    { return isNumberingRequested()? new String[]{"DOCANYO,DOCNUMERO"}:null; }

  @Override public void insert()
    throws SQLException
    {
    // The date is checked before a document number is taken, so no number is used up for a
    // rejected entry.
    checkDateRange(getCurrentRow());
    assignDocumentNumber(false);
    setDefaultValue("DIARIO",Integer.valueOf(1));
    setDefaultValue("DEBE",DecimalConstants.ZERO);
    setDefaultValue("HABER",DecimalConstants.ZERO);
    super.insert();
    }

  @Override public void update()
    throws SQLException
    {
    // Both the old and the new date must lie in the open period, so an entry can be moved neither
    // out of nor into the locked range.
    checkDateRange(getOriginalRow());
    checkDateRange(getCurrentRow());
    assignDocumentNumber(true);
    // The new date is copied to the lines before the header itself is updated.
    propagateDateToLines();
    super.update();
    }

  @Override public void delete()
    throws SQLException
    {
    checkDateRange(getOriginalRow());
    if (lineEditor==null) { lineEditor=new JournalLineEditor(); lineEditor.attach(this); }
    // Recordar la llave de esta cabecera.
    final Integer codigo=(Integer)getOriginalRow().get("CODIGO");
    // Ejecutar el borrado de cada apunte del asiento contable, uno por uno.
    ResultSet rs=queryLines(codigo);
    // Lines are deleted one by one so that each line's amount is taken out of the balances.
    lineEditor.clearState();
    while (rs.next())
      { lineEditor.getOriginalRow().set(rs);
      lineEditor.renumberLines(false); }
    // The list is obtained before the header is deleted and handed to lineLoader afterwards.
    final List t=deleteLines(codigo);
    super.delete();
    lineLoader.deleteFiles(t);
    }

  /** Indica si se pide numerar el documento del asiento. */
  private boolean isNumberingRequested()
    {
    final Boolean t=(Boolean)getUserData();
    return t!=null && t.booleanValue();
    }

  private void assignDocumentNumber(boolean update)
    throws SQLException
    {
    final SQLRow atual=getCurrentRow();
    // Without numbering requested, both document columns are cleared.
    if (!isNumberingRequested()) { atual.setNull("DOCANYO"); atual.setNull("DOCNUMERO"); return; }
    final SQLRow original=getOriginalRow();
    final Integer anyo=entryYear(atual);
    Integer numero=atual.getInteger("DOCNUMERO");
    if (numero!=null)
      { // Un número 0, o el mismo número con otro año, se vuelve a asignar.
      // A number of 0, or an unchanged number whose year has changed, is reassigned: on update it
      // takes the next value for the new year, and on insert it is left null.
      if (numero.intValue()==0
        || numero.equals(original.getInteger("DOCNUMERO")) && !anyo.equals(entryYear(original)))
        numero=update? nextDocumentNumber(anyo): null; }
    atual.set("DOCANYO",anyo);
    atual.set("DOCNUMERO",numero); }

  /** Devuelve el año de la fecha del asiento. */
  private int entryYear(SQLRow r)
    {
    if (calendar==null) calendar=new GregorianCalendar();
    calendar.setTime(r.getDate("FECHA"));
    return calendar.get(GregorianCalendar.YEAR); }

  private Integer nextDocumentNumber(Integer anyo)
    throws SQLException
    {
    if (numberGenerator==null)
      { numberGenerator=new NumberSequence(); numberGenerator.attach(this); }
    final XArray t=new XArray(1);
    t.add(anyo);
    return numberGenerator.nextValueInScope(true,"ASIENTOS","DOCANYO,DOCNUMERO",t); }

  /** Obtiene la lista que se entrega al gestor tras borrar la cabecera. */
  private List deleteLines(Integer codigo)
    throws SQLException
    {
    if (lineLoader==null)
      {
      lineLoader=new FileTableRow();
      lineLoader.attach(this);
      }
    return lineLoader.deleteByIndex("ASIENTOS","CODIGO",new Object[]{codigo});
    }

  /** Si cambia la fecha del asiento, la lleva a todos sus apuntes. */
  private void propagateDateToLines()
    throws SQLException
    {
    if (!equalValues(getCurrentRow().get("FECHA"),getOriginalRow().get("FECHA")))
      { // Actualizar también la FECHA en todos sus apuntes.
      if (lineEditor==null)
        {
        lineEditor=new JournalLineEditor();
        lineEditor.attach(this);
        }
      ResultSet rs=queryLines((Integer)getCurrentRow().get("CODIGO"));
      lineEditor.clearState();
      while (rs.next())
        { final SQLRow current=lineEditor.getCurrentRow();
        final SQLRow original=lineEditor.getOriginalRow();
        original.set(rs);
        current.set(original);
        current.set("FECHA",getCurrentRow().get("FECHA"));
        lineEditor.update(); }
      } }

  private ResultSet queryLines(Integer codigo) throws SQLException
    {
    if (lineQueryStatement==null)
      lineQueryStatement=
        prepare("SELECT EXCLUSIVE * FROM APUNTES ORDER BY ASIENTO DESC,LINEA DESC INDEX ASIENTO=?");
    lineQueryStatement.setObject(1,codigo);
    return lineQueryStatement.executeQuery(); }

  private void checkDateRange(SQLRow r)
    throws SQLException
    {
    if (periodRange==null)
      {
      periodRange=new PeriodCalendar();
      periodRange.attach(this);
      }
    XDate fecha=r.getDate("FECHA");
    XDate desde=periodRange.getPeriodDate(0);
    // The valid range runs from period 0 to period 13, both ends included.
    XDate hasta=periodRange.getPeriodDate(13);
    final XDate cierre=periodRange.getLockDate();
    if (fecha.compareTo(desde)<0 || fecha.compareTo(hasta)>0)
      throw new SQLException("La fecha del asiento '"+fecha.getDMY()+"' no es válida.\n"+
        "Sólo se pueden introducir asientos entre las fechas '"+desde.getDMY()+"' y '"+hasta.getDMY()+"'.");
    // The lock date is inclusive: an entry dated on the lock date itself is also rejected.
    if (cierre!=null && fecha.compareTo(cierre)<=0)
      throw new SQLException("Los asientos están bloqueados hasta '"+cierre.getDMY()+"'."); }

  /** Duplica un asiento con todos sus apuntes. */
  private void duplicateEntry(XArray t)
    throws SQLException
    {
    final Iterator i=t.iterator();
    String op=(String)i.next();
    assert op.equals("DUPLICAR");
    final Integer parentKey=(Integer)i.next();
    assert !i.hasNext();
    // Leer el asiento original.
    clearState();
    fetchByKey(new Object[]{parentKey});
    // Forzar a insertar un clon.
    final SQLRow r=getCurrentRow();
    // A null CODIGO makes the insert generate a new key; the totals start at zero because each
    // inserted line adds its own amount again.
    r.setNull("CODIGO");
    r.set("DEBE",DecimalConstants.ZERO);
    r.set("HABER",DecimalConstants.ZERO);
    insert();
    // Duplicar también los apuntes.
    Integer newCode=r.getInteger("CODIGO");
    ResultSet rs=queryLines(parentKey);
    if (lineEditor==null)
      { lineEditor=new JournalLineEditor(); lineEditor.attach(this); }
    lineEditor.clearState();
    SQLRow apunte=lineEditor.getCurrentRow();
    while (rs.next())
      { apunte.set(rs);
      // Every copied line keeps its original line number and moves to the new entry.
      apunte.set("ASIENTO",newCode);
      lineEditor.insert(); }
    markModified(); }

  @Override public void close()
    throws SQLException
    {
    super.close();
    closeQuietly(lineQueryStatement); lineQueryStatement=null;
    closeQuietly(dateStatement); dateStatement=null;
    closeQuietly(lineEditor);
    closeQuietly(lineLoader);
    closeQuietly(periodRange);
    closeQuietly(numberGenerator);
    }
  }
