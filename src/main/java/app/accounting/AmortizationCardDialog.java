package app.accounting;

import javax.swing.border.EmptyBorder;

/**
 * Opciones del listado de fichas de amortización: una ficha (tipo y código) o las fichas
 * adquiridas entre dos fechas en la situación elegida.
 */
class AmortizationCardDialog extends ReportWindow {

	private IntegerField typeField = new IntegerField(2);
	private ValidatedTextField typeName = new ValidatedTextField(40);
	private IntegerField codeField;
	private DateField fromDate = new DateField();
	private DateField toDate = new DateField();
	/** Condición sobre AMORTIZ que recibe INF_AMORTIZ_FICHAS; sin ella, sólo las fichas en activo. */
	private OptionGroup situation = new OptionGroup(false);

	AmortizationCardDialog(AmortizationCardReport owner) {
		super(owner);
		// The width of the code field is taken from config.getYearStartLevel().
		codeField = new IntegerField(owner.config.getYearStartLevel());
		// The null condition selects only the assets still in service.
		situation.addItem("En activo", null);
		situation.addItem("De baja", "FECHABAJ<>NULL");
		situation.addItem("Todas", "CODIGO<>NULL");

		// TIPO and CODIGO go first: AssetCardView binds the columns in this order.
		DataRow row = getRecord();
		row.setColumn("TIPO", typeField);
		row.setColumn("CODIGO", codeField);
		row.setColumn("FECHAINI", fromDate);
		row.setColumn("FECHAFIN", toDate);
		row.setColumn("SITUACION", situation);
		addCodeLookupPair(typeField, typeName, "AMORTIP", "Tipo");
		// The dialog starts on "En activo", the option whose value is null.
		storeValue(situation, null);

		GridFormPanel panel = new GridFormPanel();
		panel.setBorder(new EmptyBorder(5, 5, 5, 5));
		panel.addFieldWithExtra("Tipo:", typeField, typeName);
		panel.addFieldRow("Código:", codeField);
		panel.addFieldRow("Adquisición desde:", fromDate);
		panel.addFieldRow("Hasta:", toDate);
		panel.addFieldRow("Situación:", situation);
		panel.addVerticalSpace(4);
		panel.addFieldRow("Destino:", owner.ensureDestinations(true));
		getContentPane().add(panel);
	}
}
