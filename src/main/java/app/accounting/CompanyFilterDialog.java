/*
 * Company filter window opened from a CreateExerciseDialog. The constructor binds fields to record
 * columns and then lays them out. The owner's editable flag chooses the form. One form has the
 * movement level plus opening and maximum dates. The other has only a required year, preset to the
 * current one. Executing checks the opening date through the owner's static helper. It then
 * creates a FilterAction for this dialog and closes the window.
 */
package app.accounting;

import java.awt.BorderLayout;
import java.util.Calendar;
import java.util.GregorianCalendar;

class CompanyFilterDialog extends ActionFrame {
    ValidatedTextField companyCode = new IntegerField(4);
    private ValidatedTextField companyName = new ValidatedTextField(40);
    IntegerField movementLevel = new IntegerField(2), year = new IntegerField(4);
    DateField openDate = new DateField(), maxDate = new DateField();
    private lib.util.DateHelper dateHelper = new lib.util.DateHelper();
    final CreateExerciseDialog owner;

    CompanyFilterDialog(CreateExerciseDialog owner) {
        super(owner);
        this.owner = owner;
        bindFields();
        buildLayout();
    }

    private void bindFields() {
        // companyCode is shared by the dialog's record and a related EMPRESAS row keyed by CODIGO,
        // where NOMBRE is bound to companyName.
        DataRow row = getRecord();
        row.setColumn("EMPRESA", companyCode);
        row.setColumn("NIVMOV", movementLevel);
        row.setColumn("FECHAINI", openDate);
        row.setColumn("FECHAFIN", maxDate);
        DataRow relatedRow = new DataRow();
        relatedRow.setColumn("CODIGO", companyCode);
        relatedRow.setColumn("NOMBRE", companyName);
        addRelationPair("CODIGO", relatedRow, "EMPRESAS", "Empresa");
        requireField(companyCode, "Empresa");
        // Stores 10 in the movement level field as its starting value.
        storeValue(movementLevel, 10);
        if (owner.editable) {
            CreateExerciseDialog.configureDates(this, openDate, maxDate, dateHelper);
            CreateExerciseDialog.configureLevel(this, movementLevel);
        } else {
            GregorianCalendar calendar = new GregorianCalendar();
            // Non-editable form: the year is required and preset to the current calendar year.
            setRequired(year, calendar.get(Calendar.YEAR), "Año");
        }
    }

    private void buildLayout() {
        GridFormPanel northPanel = new GridFormPanel();
        northPanel.setBorder(new LabeledBorder());
        northPanel.addFieldWithExtra("Empresa:", companyCode, companyName);
        getContentPane().add(northPanel, BorderLayout.NORTH);
        if (owner.editable) {
            GridFormPanel westPanel = new GridFormPanel();
            westPanel.setBorder(new LabeledBorder());
            westPanel.addFieldRow("Nivel de movimiento:", movementLevel);
            GridFormPanel centerPanel = new GridFormPanel();
            centerPanel.setBorder(new LabeledBorder());
            centerPanel.addFieldRow("Fecha de apertura:", openDate);
            centerPanel.addFieldRow("Fecha máxima:", maxDate);
            getContentPane().add(centerPanel, BorderLayout.CENTER);
            getContentPane().add(westPanel, BorderLayout.WEST);
        } else {
            northPanel.addFieldRow("Año:", year);
        }
    }

    public void execute() {
        // The filter runs and the window closes only when the opening date passes the check.
        // Otherwise the dialog stays open.
        if (CreateExerciseDialog.checkOpeningDate(this, 
                openDate.parseDate())) {
            new FilterAction(this);
            closeWindow();
        }
    }
}
