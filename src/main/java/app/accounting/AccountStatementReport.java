/*
 * Runs the account statement report: the constructor keeps the company settings and opens the
 * parameter dialog, and createLayout builds an AccountStatementSpec from those settings, named
 * after the owner.
 */
package app.accounting;

public class AccountStatementReport extends ReportJob {

    CompanySettings fiscalCalendar;

    public AccountStatementReport(ApplicationWindow mainWindow,
        CompanySettings company) {
        super(mainWindow, "Extracto de cuentas");
        this.fiscalCalendar = company;
        new AccountStatementDialog(this);
    }

    @Override
    public ReportBuilder createLayout() {
        ReportBuilder builder = new AccountStatementSpec(fiscalCalendar);
        builder.setName(getOwnerName());
        return builder;
    }
}
