/*
 * Collects the parameters for the trial balance report: an account range, a level, a date range, a
 * flag to compare with the year, and page options. All of them are bound by column name to the
 * window's record. Defaults come from the owner's settings and title, and the window also embeds a
 * panel built by the owner.
 */
package app.accounting;

import lib.util.XDate;

class TrialBalanceOptions extends ReportWindow {
    private ValidatedTextField titleField;
    private DateField footerDateField;
    private IntegerField pageNumberField;
    private IntegerField marginField;
    private ValidatedTextField startAccountField;
    private ValidatedTextField startAccountNameField;
    private ValidatedTextField endAccountField;
    private ValidatedTextField endAccountNameField;
    private IntegerField levelField;
    private DateField startDateField;
    private DateField endDateField;
    private ObjectCheckBox compareCheck;
    final TrialBalanceReport owner;

    TrialBalanceOptions(TrialBalanceReport owner) {
        super(owner);
        this.titleField = new ValidatedTextField(40);
        this.footerDateField = new DateField();
        this.pageNumberField = new IntegerField(5);
        this.marginField = new IntegerField(3);
        this.owner = owner;
        // The account bounds are numeric fields as wide as the movement level, and each shows its
        // name looked up in CUENTAS.
        this.startAccountField = new NumericField(owner.settings.getMovementLevel());
        this.startAccountNameField = new ValidatedTextField(40);
        this.endAccountField = new NumericField(owner.settings.getMovementLevel());
        this.endAccountNameField = new ValidatedTextField(40);
        this.levelField = new IntegerField(2);
        this.startDateField = new DateField();
        this.endDateField = new DateField();
        this.compareCheck = new ObjectCheckBox("Comparar periodo con ejercicio.");
        this.bindColumns();
        this.buildLayout();
    }

    private void bindColumns() {
        DataRow record = this.getRecord();
        record.setColumn("DESDE", this.startAccountField);
        record.setColumn("HASTA", this.endAccountField);
        record.setColumn("NIVEL", this.levelField);
        record.setColumn("FECHAINI", this.startDateField);
        record.setColumn("FECHAFIN", this.endDateField);
        record.setColumn("EJERCICIO", this.compareCheck);
        record.setColumn("TITULO", this.titleField);
        record.setColumn("FECHAINF", this.footerDateField);
        record.setColumn("PAGINI", this.pageNumberField);
        record.setColumn("MARGENIZQ", this.marginField);
        this.addCodeLookupPair(this.startAccountField, this.startAccountNameField, "CUENTAS");
        this.addCodeLookupPair(this.endAccountField, this.endAccountNameField, "CUENTAS");
        // Only the end date gets a default, the settings' default date. Both dates are handed to
        // the settings' date validator.
        this.storeValue(this.endDateField, owner.settings.getDefaultDate());
        owner.settings.bindDateValidator(this, this.startDateField);
        owner.settings.bindDateValidator(this, this.endDateField);
        // Defaults: comparison on, level equal to the movement level, title from the owner window,
        // footer date set to the current date, first page 1, and margin from getCounter.
        this.storeValue(this.compareCheck, true);
        this.storeValue(this.levelField, owner.settings.getMovementLevel());
        this.storeValue(this.titleField, owner.getTitle());
        this.storeValue(this.footerDateField, XDate.CURRENT);
        this.storeValue(this.pageNumberField, 1);
        this.storeValue(this.marginField, owner.settings.getCounter());
    }

    private void buildLayout() {
        GridFormPanel range = new GridFormPanel();
        range.setBorder(new LabeledBorder());
        range.addFieldWithExtra("Cuenta inicio:", this.startAccountField, this.startAccountNameField);
        range.addFieldWithExtra("Fin:", this.endAccountField, this.endAccountNameField);
        range.addFieldRow("Nivel:", this.levelField);
        range.addFieldWithText("Fecha inicio:", this.startDateField, "  Fin:");
        range.addComponent(this.endDateField);
        range.addFieldRow("", this.compareCheck);
        GridFormPanel options = new GridFormPanel();
        options.setBorder(new LabeledBorder("Opciones de página"));
        options.addFieldRow("Título:", this.titleField);
        options.addFieldWithText("Fecha:", this.footerDateField, "  Página inicio:");
        options.addComponent(this.pageNumberField);
        options.addFieldWithText("Margen:", this.marginField, "milímetros a la izquierda");
        LinearPanel container = new LinearPanel(true);
        container.add(range);
        container.add(options);
        // The owner's panel is added last, with weight 1.
        container.add(owner.createPanel(true), 1);
        this.getContentPane().add(container);
    }
}
