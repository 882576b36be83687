/*
 * Builds the Swing form that collects the period, representative and activity details for the
 * Modelo 390 VAT return and binds each field to a record column read later by
 * Modelo390Report.createQuery. The constructor creates all fields before bindFields and
 * buildLayout, since both reference them. Representative and activity values are prefilled from
 * the company's VatSettings both at construction and after every loadValues, so stored settings
 * override whatever the base class restored. createQuery writes those settings back after each
 * run.
 */
package app.accounting;

import javax.swing.border.EmptyBorder;

class Modelo390Dialog extends ReportWindow {

	private DateField startDate;
	private DateField endDate;
	private ValidatedTextField representative;
	private ValidatedTextField nif;
	private DateField powerDate;
	private ValidatedTextField notary;
	private ValidatedTextField activity;
	private ValidatedTextField activityCode;
	private ValidatedTextField epigraph;

	final Modelo390Report owner;

	Modelo390Dialog(Modelo390Report report) {
		super(report);
		startDate = new DateField();
		endDate = new DateField();
		representative = new ValidatedTextField(40);
		nif = new ValidatedTextField(9);
		powerDate = new DateField();
		notary = new ValidatedTextField(12);
		activity = new ValidatedTextField(40);
		activityCode = new ValidatedTextField(3);
		epigraph = new ValidatedTextField(4);
		owner = report;
		bindFields();
		buildLayout();
	}

	private void bindFields() {
		DataRow row = getRecord();
		row.setValueByName("FECHAINI", startDate);
		row.setValueByName("FECHAFIN", endDate);
		row.setValueByName("REPRESENTANTE", representative);
		row.setValueByName("REPNIF", nif);
		row.setValueByName("REPFECHAPODER", powerDate);
		row.setValueByName("REPNOTARIA", notary);
		row.setValueByName("L390ACTIVIDAD", activity);
		row.setValueByName("L390CODIGO", activityCode);
		row.setValueByName("L390EPIGRAFE", epigraph);
		// Activity, code and epigraph are passed to requireField with their display labels; the
		// representative fields are not.
		requireField(activity, "Actividad");
		requireField(activityCode, "Código");
		requireField(epigraph, "Epígrafe");
		// The default date range comes from PresetVatRegisterReport.initDateRange, shared with
		// that report.
		PresetVatRegisterReport.initDateRange(this, startDate, endDate);
		fillFromSettings();
	}

	private void buildLayout() {
		// The destination is set to a TXT file before owner.reconnect() supplies the component for
		// the Destino row.
		owner.setFileDestination("TXT", "txt");
		GridFormPanel form = new GridFormPanel();
		form.setBorder(new EmptyBorder(8, 8, 8, 8));
		form.addFieldWithText("Fecha inicio:", startDate, "  Fin:");
		form.addComponent(endDate);
		form.addVerticalSpace(4);
		form.addFieldRow("Representante:", representative);
		form.addFieldRow("NIF:", nif);
		form.addLabeledComponent("  Fecha poder:", powerDate);
		form.addFieldRow("Notaría:", notary);
		form.addVerticalSpace(4);
		form.addFieldRow("Actividad:", activity);
		form.addFieldRow("Código:", activityCode);
		form.addLabeledComponent("  Epígrafe:", epigraph);
		form.addVerticalSpace(4);
		form.addFieldRow("Destino:", owner.reconnect());
		getContentPane().add(form);
	}

	@Override
	public void loadValues() {
		// super.loadValues runs first so the VAT settings are applied last and take precedence.
		super.loadValues();
		fillFromSettings();
	}

	private void fillFromSettings() {
		VatSettings vatSettings = owner.context.getVatSettings();
		representative.setObject(vatSettings.getRepresentative());
		nif.setObject(vatSettings.getRepNif());
		powerDate.setObject(vatSettings.getPowerDate());
		notary.setObject(vatSettings.getNotary());
		activity.setObject(vatSettings.getActivity());
		activityCode.setObject(vatSettings.getL390Code());
		epigraph.setObject(vatSettings.getL390Epigraph());
	}
}
