/*
 * A dialog that collects the remittance date, type, charge date and bank, plus the output options,
 * and on accept creates a RemittanceRealizationTask from itself. Its fields are bound by name into
 * the record. The bank code fills the bank name from CONTACTOS and fills the risk limit and
 * current risk from BANCOS into two listeners, each of which calls clickAccept to refresh the
 * available risk. Date checks use periods 0 and 13 of the remittance and the view's earliestDue.
 * showCentered reloads the record and copies the view's total into the dialog.
 */
package app.accounting;

import java.math.BigDecimal;
import java.sql.SQLException;

import javax.swing.event.ChangeListener;

import lib.util.XDate;

/** @see CollectAllRemittances
  */
class RemittanceRealizationDialog extends DataEntryDialog
{
 final RemittanceTask owner;
 /**
  * dateField is assigned in the constructor. Only chargeDateField is created here.
  */
 DateField dateField, chargeDateField = new DateField();
 /** El tipo de la remesa es un grupo de opciones.
   */
 OptionGroup typeField = new OptionGroup (false);
 ValidatedTextField bankField;
 private ValidatedTextField bankNameField;
 private DecimalField availableRiskField, totalField;
 ObjectCheckBox generateEntryButton, createFileButton, listButton;
 
 @Override
 public void accept()
 {
  SwingStyle.requestFocusSafely (owner.view.client);
  // The task reads this dialog's fields and owner.data.
  new RemittanceRealizationTask (this);
 }
 
 RemittanceRealizationDialog (RemittanceTask ra)
 {
  super (ra.getContext(), ra.getTitle());
  owner = ra;
  dateField = new DateField();
  bankField = new IntegerField (owner.remittance.getYearStartLevel());
  bankNameField = new ValidatedTextField (40);
  availableRiskField = new DecimalField (10, 2);
  totalField = new DecimalField (10, 2);
  generateEntryButton = new ObjectCheckBox ("Generar asiento");
  createFileButton = new ObjectCheckBox ("Crear archivo en disco");
  listButton = new ObjectCheckBox ("Listar remesa");
  // setupOptions must run before bindFields, because bindFields puts riskLimitListener and
  // currentRiskListener into a row and setupOptions is what creates them.
  setupOptions();
  bindFields();
  buildPanel();
 }
 
 private void setupOptions()
 {
  typeField.refresh();
  typeField.addItem ("Al cobro", "C");
  typeField.addItem ("Al descuento", "D");
  typeField.addChangeListener ((ChangeListener) e ->
  {
   XDate date = dateField.getDate();
   String type = (String) typeField.getObject();
   // A discount remittance has no charge date. If its date is empty or later than the first due
   // date, the date is pulled back to that due date, e.g. a date on the 20th with the first due
   // date on the 15th becomes the 15th.
   if (type.equals ("D"))
   {
    chargeDateField.setObject ((Object) null);
    chargeDateField.setEnabled (false);
    if (date == null || date.compareTo (owner.view.earliestDue) > 0)
    {
     dateField.setObject ((Object) owner.view.earliestDue);
     Dialogs.showMessage (this, owner.getTitle(), "Se ha ajustado la fecha de la remesa a la del primer vencimiento.", "Aceptar", Dialogs.INFORMATION);
    }
   }
   else
   {
    // Switching back to collection only re-enables the charge date and does not restore the
    // cleared value.
    assert type.equals ("C");
    chargeDateField.setEnabled (true);
   }
  });
  riskLimitListener = new RiskLimitListener (this);
  currentRiskListener = new CurrentRiskListener (this);
  // Available risk and total are display-only values, filled by clickAccept and showCentered.
  availableRiskField.setEnabled (false);
  totalField.setEnabled (false);
 }
 
 private void bindFields()
 {
  DataRow av = getRecord();
  av.setValueByName ("FECHA", dateField);
  av.setValueByName ("TIPO", typeField);
  av.setValueByName ("FCARGO", chargeDateField);
  av.setValueByName ("BANCO", bankField);
  av.setValueByName ("GENASIENTO", generateEntryButton);
  av.setValueByName ("GENFICHDISCO", createFileButton);
  av.setValueByName ("LISTREMESA", listButton);
  // Bank codes are looked up in CONTACTOS together with the constant type "B", and NOMBREF fills
  // the bank name.
  DataRow r1 = new DataRow();
  r1.setValueByName ("TIPO", new lib.util.ConstantValue ("B"));
  r1.setValueByName ("CODIGO", bankField);
  r1.setValueByName ("NOMBREF", bankNameField);
  showOptionMessage ("TIPO,CODIGO", r1, "CONTACTOS", "Banco");
  showWarning ("CODIGO", r1, "BancosRiesgos");
  DataRow r2 = new DataRow();
  r2.setValueByName ("CODIGO", bankField);
  // Loading BANCOS writes the limit and the current risk into the listeners, and each write
  // recomputes the available risk.
  r2.setValueByName ("RLIMITE", riskLimitListener);
  r2.setValueByName ("RACTUAL", currentRiskListener);
  showMessage ("CODIGO", r2, "BANCOS");
  // Por defecto, la fecha actual.
  setFieldValue (dateField, new XDate());
  // Marcar las alertas.
  requireField (dateField, "Fecha remesa");
  requireField (bankField, "Banco");
  // Ahora sugerir las opciones para remesar en función de lo que tengamos definido.
  if (CompanySettings.isEnabled()) setFieldValue (generateEntryButton, Boolean.TRUE);
  // Establecer los triggers.
  handleTransfer (dateField, () ->
  {
   try
   {
    String type = (String) typeField.getObject();
    // Periods 0 and 13 bound the allowed dates. A discount remittance must also not be later than
    // the earliest due date read in realizeAllCollections.
    XDate date = dateField.getDate(), earliest = owner.remittance.getDate (0), latest = owner.remittance.getDate (13), firstDue = owner.view.earliestDue;
    // The first-due-date check applies only to discount remittances and runs before the period
    // range check. Both errors are raised unchecked through sneakyThrow.
    if (type.equals ("D") && date.compareTo (firstDue) > 0) throw new SQLException ("La fecha de una remesa al descuento no debe ser posterior a ninguna fecha de vencimiento. Es decir, no debe superar '" + firstDue.getDMY() + "'.");
    if (date.compareTo (earliest) < 0 || date.compareTo (latest) > 0) throw new SQLException ("La fecha de la remesa debe estar entre '" + earliest.getDMY() + "' y '" + latest.getDMY() + "'.");
   }
   catch (Throwable t) { throw sneakyThrow (t); }
  });
  handleTransfer (chargeDateField, () ->
  {
   try
   {
    String type = (String) typeField.getObject();
    XDate date = dateField.getDate(), chargeDate = chargeDateField.getDate(), earliest = owner.remittance.getDate (0), latest = owner.remittance.getDate (13);
    if (chargeDate == null)
    {
     // An empty charge date defaults to the remittance date for a collection remittance and stays
     // empty for a discount remittance.
     if (type.equals ("C")) chargeDateField.setObject ((Object) date);
    }
    else if (chargeDate.compareTo (date) < 0) throw new SQLException ("La fecha de cargo debe ser igual o posterior a la de la remesa.");
    else if (chargeDate.compareTo (earliest) < 0 || chargeDate.compareTo (latest) > 0) throw new SQLException ("La fecha de cargo debe estar entre '" + earliest.getDMY() + "' y '" + latest.getDMY() + "'.");
   }
   catch (Throwable t) { throw sneakyThrow (t); }
  });
 }
 
 private lib.util.ValueHolder riskLimitListener;
 private lib.util.ValueHolder currentRiskListener;
 
 final void clickAccept()
 {
  // Actualiza el riesgo disponible a partir del riesgo máximo y el actual.
  BigDecimal newRiskLimit = (BigDecimal) riskLimitListener.getObject(), newCurrentRisk = (BigDecimal) currentRiskListener.getObject();
  if (newRiskLimit == null) newRiskLimit = DecimalConstants.zero;
  if (newCurrentRisk == null) newCurrentRisk = DecimalConstants.zero;
  availableRiskField.setDecimal (newRiskLimit.subtract (newCurrentRisk));
 }
 
 private void buildPanel()
 {
  GridFormPanel p = new GridFormPanel();
  p.setBorder (new LabeledBorder());
  p.addFieldRow ("Fecha de remesa:", dateField);
  p.addFieldRow ("Tipo de remesa:", typeField);
  p.addFieldRow ("Fecha de cargo:", chargeDateField);
  p.addVerticalSpace (4);
  p.addFieldWithExtra ("Banco:", bankField, bankNameField);
  p.addFieldRow ("Riesgo disponible:", availableRiskField);
  p.addFieldRow ("Total remesa:", totalField);
  p.addVerticalSpace (4);
  if (CompanySettings.isEnabled()) p.addFieldRow ("", generateEntryButton);
  p.addFieldRow ("", createFileButton);
  p.addFieldRow ("", listButton);
  getContentPane().add (p);
 }
 
 @Override
 public void showCentered()
 {
  // A failure loading totals is reported but does not stop the dialog; the total is then copied
  // from the view, which realizeAllCollections may have computed.
  try { resetRecord(); } catch (Exception e) { handleError (e); }
  totalField.setDecimal (owner.view.total.getDecimal());
  super.showCentered();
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
