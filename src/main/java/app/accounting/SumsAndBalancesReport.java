/*
 * Report job for the sums and balances report. Constructing it opens the options dialog, and
 * createLayout returns a SumsAndBalancesSpec.
 */
package app.accounting;

public class SumsAndBalancesReport extends ReportJob {

    CompanySettings host;

    public SumsAndBalancesReport(ApplicationWindow owner, CompanySettings settings) {
        super(owner, "Balance de sumas y saldos");
        host = settings;

        // host must be set first, because the dialog reads it in its constructor.
        new BalanceOptionsDialog(this);
    }

    @Override
    public ReportBuilder createLayout() {
        ReportBuilder report = new SumsAndBalancesSpec();
        report.setName(getOwnerName());

        return report;
    }
}
