/*
 * Builds the options window for the official balance report. The constructor creates the balance
 * name field, then binds every control to a named parameter in the window's record, and finally
 * lays out the panels. The parameter names are the keys later read by OfficialBalanceSpec, the
 * page footer and both output writers. The window also sets the fixed values EJERCICIO and
 * FECHA12, which fiscalYear compares to pick the year.
 */
package app.accounting;

import java.sql.SQLException;

import lib.util.ConstantValue;
import lib.util.XDate;

/******************************************************************************
 * This options window for official balance reports is presented to the
 * user before running the report.
 *
******************************************************************************/

class OfficialBalanceOptions
   extends ReportWindow
{
   private ValidatedTextField balanceField = new IntegerField(4);
   /**
    * Created in the constructor because TitleField needs this window; each value set on it is also
    * copied into titleField.
    */
   private ValidatedTextField balanceListField;
   private ValidatedTextField accountField = new ValidatedTextField(4);
   private ValidatedTextField accountNameField = new ValidatedTextField(30);
   private ValidatedTextField dateStartField = new DateField();
   private ValidatedTextField dateEndField = new DateField();
   private ValidatedTextField breakdownLevelField = new IntegerField(2, false);
   private ObjectCheckBox amortizationCheck = new ObjectCheckBox("Calcular amortización");
   private ObjectCheckBox consolidateCheck = new ObjectCheckBox("Consolidar empresas del grupo");
   private ObjectCheckBox previousYearsCheck = new ObjectCheckBox("Ejercicios anteriores");

   /**
    * Package-visible because TitleField writes into it.
    */
   ValidatedTextField titleField = new ValidatedTextField(40);
   private DateField pageDateField = new DateField();
   private IntegerField pageStartField = new IntegerField(5);
   private IntegerField leftMarginField = new IntegerField(3);

   final OfficialBalanceReport report;

   /**************************************************************************
    * Creates the options window for the given report.
    *
    * @param owner
    *   The report these options belong to.
    *
    *************************************************************************/

   OfficialBalanceOptions(OfficialBalanceReport owner)
   {
      super(owner);

      this.report = owner;

      // This must come before bindColumns, which pairs this field with balanceField for the
      // lookup.
      balanceListField = new TitleField(this, 40, owner);
      bindColumns();
      buildLayout();
   }

   /**************************************************************************
    * Binds the controls to the report parameters and sets up lookups,
    * default values and validation.
    *
    *************************************************************************/

   private void bindColumns()
   {
      DataRow params = getRecord();

      // These names must match the keys read by runQuery, fiscalYear and the page footer; renaming
      // one here breaks the reader that uses it.
      params.setColumn("BALANCE", balanceField);
      params.setColumn("IMPUTACION", accountField);
      params.setColumn("I.NOMBRE", accountNameField);
      params.setColumn("FECHAINI", dateStartField);
      params.setColumn("FECHAFIN", dateEndField);
      params.setColumn("DESGLOSE", breakdownLevelField);
      params.setColumn("AMORTIZ", amortizationCheck);
      params.setColumn("CONSOLIDAR", consolidateCheck);
      params.setColumn("ANTERIORES", previousYearsCheck);
      params.setColumn("TITULO", titleField);
      params.setColumn("FECHAINF", pageDateField);
      params.setColumn("PAGINI", pageStartField);
      params.setColumn("MARGENIZQ", leftMarginField);

      //
      // Fixed values, lookups, defaults and validation.
      //
      params.setValueByName("EJERCICIO", new ConstantValue(Integer.valueOf(report.settings.getStartDays())));
      params.setValueByName("FECHA12", new ConstantValue(report.settings.getDate(12)));
      // Each lookup pairs a code field with the field that shows its name.
      addCodeLookupPair(balanceField, balanceListField, "BALANCES", "Balance");
      addCodeLookupPair(accountField, accountNameField, "IMPUTACIONES", "Imputación");
      requireField(balanceField, "Balance");
      // The date range defaults to getDate(0) through getDate(12).
      setDefaultValue(dateStartField, report.settings.getDate(0));
      setDefaultValue(dateEndField, report.settings.getDate(12));
      // Checked by default, so the prior-year columns appear for years from 2009 unless the report
      // is consolidated.
      storeValue(previousYearsCheck, Boolean.TRUE);
      report.settings.bindDateValidator(this, dateStartField);
      report.settings.bindDateValidator(this, dateEndField);
      // Besides checking each date on its own, the range validator checks the start and end dates
      // against each other.
      report.settings.bindRangeValidator(this, dateStartField, dateEndField);

      requireField(titleField, "Título");
 
      setDefaultValue(pageDateField, XDate.CURRENT);
      setDefaultValue(pageStartField, Integer.valueOf(1));
      setDefaultValue(leftMarginField, Integer.valueOf(report.settings.getCounter()));
      // An empty level passes. A level above the movement level is rejected with an SQLException:
      // with movement level 4, the value 5 fails and 4 passes.
      handleTransfer(breakdownLevelField,
               () -> {
                         Integer level = (Integer)breakdownLevelField.getObject();

                         //
                         // The breakdown level can not be higher in number
                         // than the level for movements.
                         //
                         int min = report.settings.getMovementLevel();

                         if (level != null && level.intValue() > min)
                         {
                            throw new SQLException("El nivel de desglose debe ser menor o igual a " + min + ".");
                         }
      });
   }

   /**************************************************************************
    * Builds the panels that lay out the controls of the window.
    *
    *************************************************************************/

   private void buildLayout()
   {
      GridFormPanel balanceParams, optionPanel, pageSetupPanel;

      // Balance parameters.
      balanceParams = new GridFormPanel();
      balanceParams.setBorder(new LabeledBorder());
      balanceParams.addFieldWithExtra("Balance:", balanceField, balanceListField);
      balanceParams.addFieldWithExtra("Imputación:", accountField, accountNameField);

      // Range specifications.
      optionPanel = new GridFormPanel();
      optionPanel.setBorder(new LabeledBorder());
      optionPanel.addFieldRow("Fecha inicio:", dateStartField);
      optionPanel.addFieldRow("Fin:", dateEndField);

      GridFormPanel temp = new GridFormPanel();
      temp.setBorder(new LabeledBorder());
      temp.addFieldRow("Nivel de desglose:", breakdownLevelField);
      temp.addVerticalSpace(2);
      temp.addSpanned(amortizationCheck, 2);
      temp.newRow();
      temp.addSpanned(consolidateCheck, 2);
      temp.newRow();
      temp.addSpanned(previousYearsCheck, 2);

      // The range panel and the level/check panel sit side by side with equal weight.
      LinearPanel optionLine = new LinearPanel(false);
      optionLine.add(optionPanel, 1);
      optionLine.add(temp, 1);

      // Output parameters.
      pageSetupPanel = new GridFormPanel();
      pageSetupPanel.setBorder(new LabeledBorder("Opciones de página"));
      pageSetupPanel.addFieldRow("Título:", titleField);
      pageSetupPanel.addFieldWithText("Fecha:", pageDateField, "  Página inicio:");
      pageSetupPanel.addComponent(pageStartField);
      pageSetupPanel.addFieldWithText("Margen:", leftMarginField, "milímetros a la izquierda");

      //
      // Layout preparation with received options and report
      // commands.
      //
      LinearPanel mainPanel = new LinearPanel(true);
      mainPanel.add(balanceParams);
      mainPanel.add(optionLine);
      mainPanel.add(pageSetupPanel);
      // The report's own command panel goes last, below the parameter panels.
      mainPanel.add(report.createPanel(true));
      getContentPane().add(mainPanel);
   }
}
