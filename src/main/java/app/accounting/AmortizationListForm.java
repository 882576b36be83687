package app.accounting;

import javax.swing.border.EmptyBorder;

import lib.util.XDate;

/**
 * Opciones del listado de amortizaciones: tipo, método, fechas de adquisición y situación de las
 * fichas, y los datos de la página.
 */
class AmortizationListForm extends ReportWindow {

	private IntegerField typeField = new IntegerField(2);
	private ValidatedTextField typeName = new ValidatedTextField(40);
	private IntegerField methodField = new IntegerField(1);
	private ValidatedTextField methodName = new ValidatedTextField(40);
	private DateField fromDate = new DateField();
	private DateField toDate = new DateField();
	/** Condición sobre AMORTIZ que recibe INF_AMORTIZ; sin ella, sólo las fichas en activo. */
	private OptionGroup situation = new OptionGroup(false);
	private ValidatedTextField title = new ValidatedTextField(40);
	private DateField reportDate = new DateField();
	private IntegerField startPage = new IntegerField(5);
	private IntegerField leftMargin = new IntegerField(3);

	final AmortizationReport report;

	AmortizationListForm(AmortizationReport owner) {
		super(owner);
		report = owner;
		// The first option carries no condition, and the field comment gives its effect. The other
		// two pass their condition text as the option value.
		situation.addItem("En activo", null);
		situation.addItem("De baja", "FECHABAJ<>NULL");
		situation.addItem("Todas", "CODIGO<>NULL");

		// These column names are the keys under which the report receives the options. Renaming
		// one changes the parameter the report reads.
		DataRow row = getRecord();
		row.setColumn("TIPO", typeField);
		row.setColumn("METODO", methodField);
		row.setColumn("FECHAINI", fromDate);
		row.setColumn("FECHAFIN", toDate);
		row.setColumn("SITUACION", situation);
		row.setColumn("TITULO", title);
		row.setColumn("FECHAINF", reportDate);
		row.setColumn("PAGINI", startPage);
		row.setColumn("MARGENIZQ", leftMargin);
		// Each code field is paired with the field beside it that shows its name, looked up in the
		// given table.
		addCodeLookupPair(typeField, typeName, "AMORTIP", "Tipo");
		addCodeLookupPair(methodField, methodName, "AMORMET", "Método");
		// Storing null selects the item whose value is null, so the form opens on "En activo".
		storeValue(situation, null);
		setDefaultValue(title, owner.getTitle());
		setDefaultValue(reportDate, XDate.CURRENT);
		setDefaultValue(startPage, 1);
		// The default left margin comes from the owner's configuration counter, not from a fixed
		// number.
		setDefaultValue(leftMargin, owner.config.getCounter());

		GridFormPanel panel = new GridFormPanel();
		panel.setBorder(new EmptyBorder(5, 5, 5, 5));
		panel.addFieldWithExtra("Tipo:", typeField, typeName);
		panel.addFieldWithExtra("Método:", methodField, methodName);
		panel.addFieldRow("Adquisición desde:", fromDate);
		panel.addFieldRow("Hasta:", toDate);
		panel.addFieldRow("Situación:", situation);
		panel.addVerticalSpace(4);
		panel.addFieldRow("Título:", title);
		panel.addFieldRow("Fecha:", reportDate);
		panel.addFieldRow("Página inicial:", startPage);
		panel.addFieldRow("Margen izquierdo:", leftMargin);
		panel.addFieldRow("Destino:", owner.ensureDestinations(true));
		getContentPane().add(panel);
	}
}
