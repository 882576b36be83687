package app.accounting;

/**
 * Listado del registro de IVA repercutido o soportado (menús IVAREP e IVASOP): el registro de IVA
 * con el tipo de registro ya elegido según el proceso.
 */
public class PresetVatRegisterReport extends VatRegisterReport {

	public PresetVatRegisterReport(ApplicationWindow owner, CompanySettings settings, String processName, String kind) {
		super(owner, settings);
		setTitle("Listado de IVA " + kind);
		// The register option is preset to the process: IVAREP lists issued, IVASOP received invoices.
		if (window != null) {
			window.getRecord().getCellByName("REGISTRO").setObject(processName.equals("IVAREP") ? "Facturas expedidas" : "Facturas recibidas");
		}
	}

	/**
	 * Rango de fechas de un informe: por defecto desde el inicio del ejercicio hasta hoy (dentro del
	 * ejercicio); ambas fechas deben estar en el ejercicio y la de inicio no ser posterior a la de fin.
	 */
	static void initDateRange(ReportWindow dialog, DateField startDate, DateField endDate) {
		CompanySettings settings = dialog.job.getOwner().getSettings();
		dialog.setDefaultValue(startDate, settings.getDate(0));
		dialog.setDefaultValue(endDate, settings.getDefaultDate());
		settings.bindDateValidator(dialog, startDate);
		settings.bindDateValidator(dialog, endDate);
		// The range check comes on top of the per-field year checks; the start date may not be
		// after the end date.
		settings.bindRangeValidator(dialog, startDate, endDate);
	}
}
