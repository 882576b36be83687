/*
 * Collects the parameters of the yearly account evolution report: year, account or account group,
 * sign, comparison with the previous year, chart colours and title. Each widget is bound to a
 * column of the window's record, and the form is then laid out in a single grid. The type selector
 * ties the other fields together: choosing "Ingresos" or "Gastos" forces the account to "7" or "6"
 * and locks it, while "Cuenta" lets the user type any account.
 */
package app.accounting;

import java.awt.Color;

import javax.swing.event.ChangeEvent;

import lib.util.ValueHolder;

class AccountEvolutionDialog extends ReportWindow {

    private IntegerField year = new IntegerField(
        4, false);

    private ValidatedTextField account, accountName;
    private OptionGroup type;
    private ValidatedTextField title;
    private ObjectCheckBox negate, compare;
    private ColorField debitColor, creditColor;

    final AccountEvolutionReport report;

    public AccountEvolutionDialog(AccountEvolutionReport report) {
        super(report);
        this.report = report;
        account
            = new ValidatedTextField(report.fiscalCalendar.getMovementLevel());
        accountName = new ValidatedTextField(40);
        type = new OptionGroup(false);
        title = new ValidatedTextField(40);
        negate = new ObjectCheckBox("Negar saldos");
        compare = new ObjectCheckBox("Comparar con el ejercicio anterior");
        debitColor = new ColorField();
        creditColor = new ColorField();
        initFields();
        bindColumns();
        buildLayout();
    }

    private void initFields() {
        type.addItem("Ingresos", "7");
        type.addItem("Gastos", "6");
        // "Cuenta" carries a null value, which is what the change listener tests to unlock free
        // account entry.
        type.add("Cuenta", null);
        // A null value unlocks the account and negate fields. A group value locks them: for
        // example, "Gastos" writes "6" into the account and checks negate, while "Ingresos" writes
        // "7" and clears it. The foreign key links are then run so that fields tied to the account
        // follow the forced code. Errors go to handleError so that the listener never throws.
        type.addChangeListener((ChangeEvent ev) -> {
            String value = (String) type.getObject();
            if (value == null) {
                account.setEnabled(true);
                negate.setEnabled(true);
            } else {
                try {
                    account.setEnabled(false);
                    account.setObject(value);
                    negate.setEnabled(false);
                    negate.setSelected("6".equals(value));
                    runForeignKeyLinks();
                } catch (Exception ex) {
                    handleError(ex);
                }
            }
        });
    }

    private void bindColumns() {
        DataRow ds = getRecord();
        ds.setColumn("ANYO", year);
        ds.setColumn("CUENTA", account);
        ds.setColumn("NOMBRE", accountName);
        ds.setColumn("NEGAR", negate);
        ds.setColumn("ANTERIOR", compare);
        ds.setColumn("COLORSAL", debitColor);
        ds.setColumn("COLORANT", creditColor);
        ds.setColumn("TITULO", title);
        setDefaultValue(year, report.fiscalCalendar.getStartDays());
        addExtraValue(account);
        addExtraValue(accountName);
        // Links the account code to its name in the CUENTAS table, so that the name column follows
        // the entered code.
        addCodeLookupPair(account, accountName, "CUENTAS", "Cuenta");
        // Default chart colours are light blue (191, 223, 255) for the year's balance and light
        // orange (255, 223, 191) for the previous year.
        storeValue(debitColor, new Color(0xbf, 0xdf, 0xff)
            .getRGB());
        storeValue(creditColor, new Color(0xff, 0xdf, 0xbf)
            .getRGB());
        addExtraValue(debitColor);
        addExtraValue(creditColor);
        // The dialog starts on the "Ingresos" group, so the account begins locked to "7".
        storeValue(type, "7");
        // The report cannot run without an account, whether it was typed or forced by the type
        // selector.
        requireField(account, "Cuenta");
        setDefaultValue(title, report.getTitle());
    }

    private void buildLayout() {
        GridFormPanel fieldForm = new GridFormPanel();
        fieldForm.addFieldRow("A\u00f1o:", year);
        fieldForm.addLabeledComponent("  Color:", debitColor);
        fieldForm.addLabeledComponent("  Anterior:", creditColor);
        fieldForm.addVerticalSpace(4);
        fieldForm.addFieldRow("Tipo:", type);
        fieldForm.addVerticalSpace(4);
        fieldForm.addFieldWithExtra("Cuenta:", account, accountName);
        fieldForm.addVerticalSpace(4);
        fieldForm.addFieldRow("", negate);
        fieldForm.addFieldRow("", compare);
        fieldForm.addVerticalSpace(4);
        fieldForm.addFieldRow("T\u00edtulo:", title);
        fieldForm.addVerticalSpace(4);
        fieldForm.addFieldRow("Destino:", report.ensureDestinations(true));
        getContentPane().add(fieldForm);
    }
}
