package app.accounting;

/**
 * Form asking for a date and a bank whose risks are updated when the action runs.
 */
class BankRiskForm extends ActionFrame
{
final RiskUpdateFrame osp;

DateField iFecha = new DateField();
ValidatedTextField iBanco;
private ValidatedTextField iBancoNombre = new ValidatedTextField (40);

//---------------------------------------------------------------------------------
  
BankRiskForm (RiskUpdateFrame allDocumentsControl)
{
  super (allDocumentsControl);
  osp = allDocumentsControl;
  // The bank field width comes from the settings, so the controller must be set before this form
  // is built.
  iBanco = new IntegerField (osp.controller.getYearStartLevel());
  DataRow r = getParameters();
  r.bind ("FECHA", iFecha);
  r.bind ("BANCO", iBanco);

  r = new DataRow();
  // The row is shared: the lookup fills the bank name from CONTACTOS, and the same code is then
  // searched with the BancosRiesgos list.
  r.bind ("TIPO", new lib.util.ConstantValue ("B"));   // Banco
  r.bind ("CODIGO", iBanco);
  r.bind ("NOMBREF", iBancoNombre);
  addRelationPair("TIPO,CODIGO", r, "CONTACTOS", "Banco");
  
  showWarning ("CODIGO", r, "BancosRiesgos");
  
  setDefaultValue (iFecha, osp.controller.getDefaultDate());
  
  GridFormPanel df = new GridFormPanel();
  df.addLabeledField ("Fecha:", iFecha);
  df.addFieldWithName ("Banco:", iBanco, iBancoNombre);
  getContentPane().add (df);
 }

/** Sobrecargada para lanzar las actualización.
 */
@Override public void accept()
{
  // The dialog closes before the task starts, so the progress frame takes its place.
  closeWindow();
  new RiskRefreshTask (this);
}
} // end of BankRiskForm class
