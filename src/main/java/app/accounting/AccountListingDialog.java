package app.accounting;

/** 
* Parámetros de listados de cuentas.
*/
class AccountListingDialog extends ReportWindow {

	/** Cuenta de inicio. */
	private ValidatedTextField fromCode;

	/** Nombre de cuenta de inicio. */
	private ValidatedTextField fromName;

	/** Cuenta final. */
	private ValidatedTextField toCode;

	/** Nombre de cuenta final. */
	private ValidatedTextField toName;

	/** Nivel de cuentas. */
	private ValidatedTextField levelField;

	/** "Orden alfabético". */
	private ObjectCheckBox alphabeticFlag;
	
	/** "Grupo por páginas". */
	private ObjectCheckBox groupPagesFlag;

	/** Referencia ampliada al formulario. */
	final AccountListingForm owner;
	
	/**
	 * The fields are created before the layout and the bindings, which both reference them.
	 */
	AccountListingDialog(AccountListingForm owner) {

		super(owner);
		this.owner = owner;

		// Crea los componentes:

		fromCode = new NumericField(owner.codeLength);
		fromName = new ValidatedTextField(40);
		toCode = new NumericField(owner.codeLength);
		toName = new ValidatedTextField(40);
		levelField = new IntegerField(2);
		alphabeticFlag = new ObjectCheckBox("Listado alfabético");
		groupPagesFlag= new ObjectCheckBox("Separar páginas por grupo");

		// Completa el formulario base:

		buildLayout();
		bindColumns();

	}
	
	/**
	* Organiza los cuadros interiores de la ventana de parámetros.
	*/
	private void buildLayout() {

		// Se crean los componentes:

		GridFormPanel f = new GridFormPanel();
		f.addFieldWithExtra("Inicio:", fromCode, fromName);
		f.addFieldWithExtra("Fin:", toCode, toName);
		f.addFieldRow("Nivel:", levelField);
		f.addVerticalSpace(4);
		// Blank labels keep the check boxes aligned with the field column.
		f.addFieldRow("", alphabeticFlag);
		f.addFieldRow("", groupPagesFlag);
		f.addVerticalSpace(4);
		// The destination selector is provided by the report job that owns this dialog.
		f.addFieldRow("Destino:", owner.ensureDestinations(true));

		// Se hacen visibles:

		getContentPane().add(f);

	}

	/** 
	* Define las columnas utilizadas.
	*/
	private void bindColumns() {

		// Se establecen las columnas:

		DataRow row = getRecord();
		// These column names are the parameter names read by buildQuery and AccountListingPages.
		row.setValueByName("DESDE", fromCode);
		row.setValueByName("HASTA", toCode);
		row.setValueByName("NIVEL", levelField);
		row.setValueByName("ALFABETICO", alphabeticFlag);
		row.setValueByName("GRUPOPAG", groupPagesFlag);
		// Only the code fields are bound to columns. Names are filled through the CUENTAS lookup.
		addCodeLookupPair(fromCode, fromName, "CUENTAS");
		addCodeLookupPair(toCode, toName, "CUENTAS");

	}

}
