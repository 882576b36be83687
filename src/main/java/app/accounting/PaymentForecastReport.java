/*
 * Report job for the payment forecast listing: constructing it builds its filter dialog, and each
 * run creates a PrepaidPaymentsReport task from the chosen parameters.
 */
package app.accounting;

public class PaymentForecastReport extends ReportJob {

	CompanySettings context;

	public PaymentForecastReport(ApplicationWindow window, CompanySettings
			context)
	{
		super(window, "Listado de previsiones de pagos");
		this.context = context;
		new ForecastFilterPanel(this);
	}

	@Override
	public ReportTask createTask(DataRow parameters) {
		return new PrepaidPaymentsReport(this, parameters);
	}

}
