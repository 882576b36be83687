/*
 * Collects the options for the sums and balances report. It builds the input fields, binds each
 * one to a named column of the dialog record and fills defaults from the owner's company settings.
 * The fields are laid out in an account and date form and a page-options form, placed above the
 * owner's panel. Choosing a type in typeCombo overrides the end date and the title. The
 * constructor creates the fields before initFields, bindColumns and buildLayout, because all three
 * use them.
 */
package app.accounting;

import javax.swing.event.ChangeListener;

import lib.util.XDate;

/**
 * Diálogo de opcions para o balance de sumas e saldos.
 *
 */
class BalanceOptionsDialog extends ReportWindow {

    final SumsAndBalancesReport owner;

    private ValidatedTextField title = new ValidatedTextField(45);
    private DateField date = new DateField();
    private IntegerField pageNumber = new IntegerField(5);
    private IntegerField leftMargin = new IntegerField(3);

    private ValidatedTextField startAccount;
    private ValidatedTextField startAccountName;
    private ValidatedTextField endAccount;
    private ValidatedTextField endAccountName;
    private ValidatedTextField level;
    private DateField endDate;
    private ObjectCheckBox consolidate;
    private OptionGroup typeCombo;

    BalanceOptionsDialog(SumsAndBalancesReport owner) {
        super(owner);
        this.owner = owner;

        startAccount = new NumericField(owner.host.getMovementLevel());
        startAccountName = new ValidatedTextField(40);

        endAccount = new NumericField(owner.host.getMovementLevel());
        endAccountName = new ValidatedTextField(40);

        level = new IntegerField(2);
        endDate = new DateField();
        consolidate = new ObjectCheckBox("Consolidar empresas del grupo");

        typeCombo  = new OptionGroup(false);

        initFields();

        bindColumns();
        buildLayout();
    }

    private void initFields() {
        typeCombo.addItem("Apertura", 1);
        typeCombo.addItem("Regularización", 2);
        typeCombo.addItem("Cierre", 3);

        // Picking a type disables the end date and sets it from the host, getDate(0) for 1 and
        // getDate(12) for 2 and 3, and appends the type name to the report title. Clearing the
        // choice re-enables the date and empties both the date and the title.
        typeCombo.addChangeListener((ChangeListener)(event -> {
            Integer op = (Integer)typeCombo.getObject();

            endDate.setEnabled(op == null);

            if (op == null) {
                endDate.setObject(null);
                title.setObject(null);
                return;
            }
            switch (op) {
            case 1:
                endDate.setDate(owner.host.getDate(0));
                title.setObject(owner.getTitle() + " - Apertura");
                break;
            case 2:
                endDate.setDate(owner.host.getDate(12));
                title.setObject(owner.getTitle() + " - Regularización");
                break;
            case 3:
                endDate.setDate(owner.host.getDate(12));
                title.setObject(owner.getTitle() + " - Cierre");
                break;
            // Only the values 1 to 3 are added above, so any other value is treated as impossible.
            default:
                throw new AssertionError();
            }
        }));
    }

    private void bindColumns() {
        // These column names are the keys that SumsAndBalancesSpec and BalanceSumasPage read from
        // params, so renaming one here breaks the lookup there.
        DataRow row = getRecord();
        row.setColumn("DESDE",     startAccount);
        row.setColumn("HASTA",     endAccount);
        row.setColumn("NIVEL",     level);
        row.setColumn("FECHAFIN",  endDate);
        row.setColumn("CONCEPTO",  typeCombo);
        row.setColumn("CONSOLIDAR", consolidate);
        row.setColumn("TITULO",    title);
        row.setColumn("FECHAINF",  date);
        row.setColumn("PAGINI",    pageNumber);
        row.setColumn("MARGENIZQ", leftMargin);

        // NIVMOV is bound to a method reference instead of an input field, so its value comes from
        // the company settings rather than from the user.
        row.setColumn("NIVMOV", owner.host::getMovementLevel);

        // Each account code is paired with its name field using the CUENTAS lookup key.
        addCodeLookupPair(startAccount, startAccountName, "CUENTAS");
        addCodeLookupPair(endAccount, endAccountName, "CUENTAS");

        // The default is stored before bindDateValidator attaches the host's date validation to
        // the field.
        storeValue(endDate, owner.host.getDefaultDate());
        owner.host.bindDateValidator(this, endDate);

        // Defaults: the level is the movement level, the title is the report title, the report
        // date is the current date, numbering starts at 1 and the margin comes from
        // host.getCounter().
        storeValue(level, owner.host.getMovementLevel());

        storeValue(title, owner.getTitle());
        storeValue(date,    XDate.CURRENT);
        storeValue(pageNumber, 1);

        storeValue(leftMargin, owner.host.getCounter());
    }

    private void buildLayout() {
        GridFormPanel form1 = new GridFormPanel();
        form1.setBorder(new LabeledBorder());
        form1.addFieldWithExtra("Cuenta inicio:", startAccount, startAccountName);
        form1.addFieldWithExtra("Fin:", endAccount, endAccountName);
        form1.addFieldRow("Nivel:", level);
        form1.addFieldRow("Fecha fin:", endDate);
        form1.addVerticalSpace(4);
        form1.addFieldRow("Tipo:", typeCombo);
        form1.addVerticalSpace(4);
        form1.addFieldRow("", consolidate);

        GridFormPanel form2 = new GridFormPanel();
        form2.setBorder(new LabeledBorder("Opciones de página"));
        form2.addFieldRow("Título:", title);
        form2.addFieldWithText("Fecha:", date, "  Página inicio:");
        form2.addComponent(pageNumber);
        form2.addFieldWithText("Margen:", leftMargin, "milímetros a la izquierda");

        LinearPanel panel = new LinearPanel(true);
        panel.add(form1);
        panel.add(form2);
        panel.add(owner.createPanel(true), 1);
        getContentPane().add(panel);
    }
}
