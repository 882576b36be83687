/*
 * Action titled Actualización de riesgos that holds the company settings and opens a BankRiskForm.
 */
package app.accounting;

public class RiskUpdateFrame extends BaseAction
{
CompanySettings controller;

public RiskUpdateFrame (ApplicationWindow mainWindow, CompanySettings controller)
{
  super (mainWindow, "Actualización de riesgos");
  // This must be assigned before the form is built, because the form reads its year start level
  // and default date.
  this.controller = controller;
  new BankRiskForm (this);
 }
} // end of RiskUpdateFrame class
