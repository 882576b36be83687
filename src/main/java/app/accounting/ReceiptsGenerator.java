package app.accounting;

import java.sql.PreparedStatement;

import lib.util.XDate;
import lombok.SneakyThrows;

/**
 * Form that generates receipts for one year and series over a number range by calling the
 * RECIBOS_GENERAR procedure; it stays open after running so it can be repeated.
 */
class ReceiptsGenerator extends ActionFrame
{
final ReceiptGenerationModule osp;

private ValidatedTextField
  iEjercicio = new IntegerField (4),
  iSerie = new ValidatedTextField (2),
  iSerieNombre = new ValidatedTextField (30),
  iNumeroInicial = new IntegerField (6),
  iNumeroFinal = new IntegerField (6);

//---------------------------------------------------------------------------------
  
ReceiptsGenerator (ReceiptGenerationModule allDocumentsControl)
{
  super (allDocumentsControl);
  osp = allDocumentsControl;
  setRepeatable (true);
  DataRow r = getParameters();
  r.bind ("ANYO", iEjercicio);
  r.bind ("SERIE", iSerie);
  r.bind ("NUMINI", iNumeroInicial);
  r.bind ("NUMFIN", iNumeroFinal);

  // Each search gets its own row so the start and end numbers are picked separately
  // from the IVAREP list with the same year and series.
  r = new DataRow();
  r.bind ("ANYO", iEjercicio);
  r.bind ("SERIE", iSerie);
  r.bind ("NUMERO", iNumeroInicial);
  showWarning ("ANYO,NUMERO", r, "IVAREP");
  r = new DataRow();
  r.bind ("ANYO", iEjercicio);
  r.bind ("SERIE", iSerie);
  r.bind ("NUMERO", iNumeroFinal);
  showWarning ("NUMERO", r, "IVAREP");

  addCodeLookupPair (iSerie, iSerieNombre, "IVASREP", "Serie");

  // The year defaults to the year of today's date, and the series must be filled in
  // before the action can run.
  setDefaultValue (iEjercicio, new XDate().getAnyo());
  requireField (iSerie, "Serie");
  
  GridFormPanel df = new GridFormPanel();
  df.addLabeledField ("Año:", iEjercicio);
  df.addFieldWithName ("Serie:", iSerie, iSerieNombre);
  df.addFieldWithSuffix ("Número inicio:", iNumeroInicial, "  Fin:");
  df.appendField (iNumeroFinal);
  getContentPane().add (df);
 }

@SneakyThrows
@Override public void calculateStep ()
{
  // Parameter order must match RECIBOS_GENERAR: year, series, start number, end number; empty
  // fields pass their object value unchanged.
  try (PreparedStatement sp = getConnection().prepareStatement ("CALL RECIBOS_GENERAR (?,?,?,?)"))
  {
    int idx = 1;
    sp.setObject (idx++, iEjercicio.getObject());
    sp.setObject (idx++, iSerie.getObject());
    sp.setObject (idx++, iNumeroInicial.getObject());
    sp.setObject (idx++, iNumeroFinal.getObject());
    sp.executeUpdate();
  }
 }
} // end of ReceiptsGenerator class
