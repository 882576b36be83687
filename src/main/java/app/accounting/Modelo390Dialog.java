package app.accounting;

import javax.swing.border.EmptyBorder;

/**
 * The fields are bound to record columns by the same names the report query reads.
 */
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
		// Binding must follow field creation, and the layout needs owner, so owner is set first.
		bindFields();
		buildLayout();
	}

	private void bindFields() {
		DataRow datarow = getRecord();
		datarow.setValueByName("FECHAINI", startDate);
		datarow.setValueByName("FECHAFIN", endDate);
		datarow.setValueByName("REPRESENTANTE", representative);
		datarow.setValueByName("REPNIF", nif);
		datarow.setValueByName("REPFECHAPODER", powerDate);
		datarow.setValueByName("REPNOTARIA", notary);
		datarow.setValueByName("L390ACTIVIDAD", activity);
		datarow.setValueByName("L390CODIGO", activityCode);
		datarow.setValueByName("L390EPIGRAFE", epigraph);
		requireField(activity, "Actividad");
		requireField(activityCode, "Código");
		requireField(epigraph, "Epígrafe");
		PresetVatRegisterReport.initDateRange(this, startDate, endDate);
		fillFromSettings();
	}

	private void buildLayout() {
		owner.setFileDestination("TXT", "txt");
		FormPanel2 formpanel2 = new FormPanel2();
		formpanel2.setBorder(new EmptyBorder(8, 8, 8, 8));
		formpanel2.addFieldWithText("Fecha inicio:", startDate, "  Fin:");
		formpanel2.addComponent(endDate);
		formpanel2.addVerticalSpace(4);
		formpanel2.addFieldRow("Representante:", representative);
		formpanel2.addFieldRow("NIF:", nif);
		formpanel2.addLabeledComponent("  Fecha poder:", powerDate);
		formpanel2.addFieldRow("Notaría:", notary);
		formpanel2.addVerticalSpace(4);
		formpanel2.addFieldRow("Actividad:", activity);
		formpanel2.addFieldRow("Código:", activityCode);
		formpanel2.addLabeledComponent("  Epígrafe:", epigraph);
		formpanel2.addVerticalSpace(4);
		formpanel2.addFieldRow("Destino:", owner.reconnect());
		getContentPane().add(formpanel2);
	}

	@Override
	public void loadValues() {
		super.loadValues();
		fillFromSettings();
	}

	private void fillFromSettings() {
		VatSettings vatsettings = owner.context.getVatSettings();
		representative.setObject(vatsettings.getRepresentative());
		nif.setObject(vatsettings.getRepNif());
		powerDate.setObject(vatsettings.getPowerDate());
		notary.setObject(vatsettings.getNotary());
		activity.setObject(vatsettings.getActivity());
		activityCode.setObject(vatsettings.getL390Code());
		epigraph.setObject(vatsettings.getL390Epigraph());
	}
}
