package app.accounting;

import java.awt.BorderLayout;
import java.util.Calendar;
import java.util.GregorianCalendar;

import lib.util.DateHelper;
import lib.util.XDate;

/**
 * Datos de la nueva empresa y de su primer ejercicio; al aceptar se llama al procedimiento de
 * creación con ellos.
 */
class CompanyCreateFrame extends ActionFrame {

  private ValidatedTextField name = new ValidatedTextField(40);
  private ValidatedTextField taxId = new TaxIdField();
  private ValidatedTextField countryCode = new ValidatedTextField(2, true);
  private ValidatedTextField address1 = new ValidatedTextField(40);
  private ValidatedTextField address2 = new ValidatedTextField(40);
  private ValidatedTextField postalCode = new ValidatedTextField(8, true);
  private ValidatedTextField city = new ValidatedTextField(40);
  private ValidatedTextField province = new ValidatedTextField(40);
  private MultiLineField phones = new MultiLineField(2, 2);
  private IntegerField movementLevel = new IntegerField(2), year = new IntegerField(4);
  private DateField openDate = new DateField(), maxDate = new DateField();
  private DateHelper dateHelper = new DateHelper();
  final CreateCompanyDialog owner;

  CompanyCreateFrame(CreateCompanyDialog owner) {
    super(owner);
    this.owner = owner;
    requireField(name, "Nombre");
    // The country defaults to "ES" and the movement level to 10, the highest value checkLevel
    // accepts.
    storeValue(countryCode, "ES");
    storeValue(movementLevel, 10);
    // Editable mode asks for the level and both dates with their checks. Otherwise only the year
    // is asked for, defaulting to the current one.
    if (owner.editable) {
      CreateExerciseDialog.configureDates(this, openDate, maxDate, dateHelper);
      CreateExerciseDialog.configureLevel(this, movementLevel);
    } else {
      setRequired(year, new GregorianCalendar().get(Calendar.YEAR), "Año");
    }

    GridFormPanel companyPanel = new GridFormPanel();
    companyPanel.setBorder(new LabeledBorder());
    companyPanel.addFieldRow("Nombre:", name);
    companyPanel.addFieldRow("DNI o CIF:", taxId);
    companyPanel.addLabeledComponent(" País:", countryCode);
    companyPanel.addLabeledComponent(" C. postal:", postalCode);
    companyPanel.addFieldRow("Domicilio:", address1);
    companyPanel.addFieldRow("'' :", address2);
    companyPanel.addFieldRow("Población:", city);
    companyPanel.addFieldRow("Provincia:", province);
    companyPanel.addFieldRow("Teléfonos:", phones);
    getContentPane().add(companyPanel, BorderLayout.NORTH);

    GridFormPanel yearPanel = new GridFormPanel();
    yearPanel.setBorder(new LabeledBorder());
    if (owner.editable) {
      yearPanel.addFieldRow("Nivel de movimiento:", movementLevel);
      yearPanel.addFieldRow("Fecha de apertura:", openDate);
      yearPanel.addFieldRow("Fecha máxima:", maxDate);
    } else {
      yearPanel.addFieldRow("Año:", year);
    }
    getContentPane().add(yearPanel, BorderLayout.CENTER);
  }

  @Override
  public void execute() {
    // In year-only mode the opening is the first of January of that year.
    XDate opening = owner.editable ? openDate.getDate() : CreateExerciseDialog.firstDay(year.getValue());
    // Returning keeps the window open when the opening is rejected or the user declines to
    // continue.
    if (!CreateExerciseDialog.checkOpeningDate(this, opening)) {
      return;
    }
    // In year-only mode the maximum date is derived from the opening, just as configureDates does
    // by default.
    XDate max = owner.editable ? maxDate.getDate() : dateHelper.maxDate(opening);
    // Without the optional thirteenth argument no sample data (logo, books, contacts) is added.
    new ProcedureTask(owner, owner.procedure, name.getObject(), taxId.getObject(),
        countryCode.getObject(), address1.getObject(), address2.getObject(),
        postalCode.getObject(), city.getObject(), province.getObject(), phones.getObject(),
        movementLevel.getValue(), opening, max);
    // The window closes as soon as the task is created.
    closeWindow();
  }
}
