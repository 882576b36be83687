/*
 * Collects the filters for the imputation sums report: imputation, a start and end account, level,
 * and a date range. Each code field is paired with a name field through lookups on IMPUTACIONES or
 * CUENTAS. The constructor creates the fields, then lays them out, then binds them to record
 * columns, so the fields must exist before either step. ImputationSumsQuery reads the bound column
 * values as the parameters of INF_IMPUTACIONES.
 */
package app.accounting;

/**
 * Panel de datos de entrada para el listado de sumas de imputaciones.
 */
@SuppressWarnings("serial")
class ImputationSumsPanel
    extends ReportWindow
{
    final ImputationSumsReport owner;

    private ValidatedTextField imputationField = new ValidatedTextField(4);
    private ValidatedTextField imputationNameField = new ValidatedTextField(30);
    private ValidatedTextField startAccountField;
    private ValidatedTextField startAccountNameField;
    private ValidatedTextField endAccountField;
    private ValidatedTextField endAccountNameField;
    private IntegerField levelField;
    private DateField startDateField;
    private DateField endDateField;

    ImputationSumsPanel(final ImputationSumsReport owner)
    {
        super(owner);
        this.owner = owner;
        // The account fields are sized from the exercise's movement level, so they accept codes as
        // long as that level.
        startAccountField = new NumericField(owner.exercise.getMovementLevel());
        startAccountNameField = new ValidatedTextField(40);
        endAccountField = new NumericField(owner.exercise.getMovementLevel());
        endAccountNameField = new ValidatedTextField(40);
        levelField = new IntegerField(2);
        startDateField = new DateField();
        endDateField = new DateField();
        buildLayout();
        bindColumns();
    }

    /**
     * Construir formulario.
     */
    private void buildLayout()
    {
        GridFormPanel panel = new GridFormPanel();
        panel.addFieldWithExtra("Imputación:", imputationField,
            imputationNameField);
        panel.addFieldWithExtra("Cuenta inicio:", startAccountField,
            startAccountNameField);
        panel.addFieldWithExtra("Fin:", endAccountField,
            endAccountNameField);
        panel.addFieldRow("Nivel:", levelField);
        panel.addFieldRow("Fecha inicio:", startDateField);
        panel.addLabel(" Fin:");
        panel.addComponent(endDateField);
        panel.addFieldRow("Destino:", owner.ensureDestinations(true));
        getContentPane().add(panel);
    }

    /**
     * Conectar campos, validadores y valores por defecto.
     */
    private void bindColumns()
    {
        // These column names are the ones ImputationSumsQuery.createQuery reads by name, and it
        // passes their values as the parameter array in the same order they are bound here.
        DataRow data = getRecord();
        data.setColumn("IMPUTACION", imputationField);
        data.setColumn("CUENTAINI", startAccountField);
        data.setColumn("CUENTAFIN", endAccountField);
        data.setColumn("NIVEL", levelField);
        data.setColumn("FECHAINI", startDateField);
        data.setColumn("FECHAFIN", endDateField);

        addCodeLookupPair(imputationField, imputationNameField, "IMPUTACIONES", "Imputación");
        addCodeLookupPair(startAccountField, startAccountNameField, "CUENTAS");
        addCodeLookupPair(endAccountField, endAccountNameField, "CUENTAS");
        // Only the level and the end date get defaults; the start date stays empty, and then the
        // printed report omits its "Desde" text.
        setDefaultValue(levelField, owner.exercise.getMovementLevel());
        setDefaultValue(endDateField, owner.exercise.getDefaultDate());

        // Both dates are checked by the exercise's own date validator.
        owner.exercise.bindDateValidator(this, startDateField);
        owner.exercise.bindDateValidator(this, endDateField);
    }
}
