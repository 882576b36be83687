package app.accounting;

/** 
* Mantenimiento de una tabla de tipos de amortización.
*/
public class AmortizationTypesForm extends FormFrame {

//[attributes]----------------------------------------------------------------------------------

	/** Tamaño de los códigos de cuentas. */
	int codeLength;

//[public members]------------------------------------------------------------------------------

	/** Constructor. */
	public AmortizationTypesForm(ApplicationWindow bg, CompanySettings size) {
		// codeLength must be set before the panel is created, because the panel sizes its account
		// fields from it.
		super(bg);
		codeLength = size.getMovementLevel();
		new AmortizationTypePanel(this);
	}

	/** Ventana para consultar la tabla de tipos de amortización.*/
	public static QueryDialog createAmortTypesTable(ApplicationWindow bg) {
		// The MATERIAL column, one character wide under the header "M".
		QueryDialog table = new QueryDialog(bg, "Tipos de amortización", "AMORTIP", 2, 40);
		table.addFixedField("MATERIAL", "M");
		return table;
	}
	
	/** Ventana para consultar la tabla de métodos de amortización.*/
	public static QueryDialog createAmortMethodsTable(ApplicationWindow bg) {
		QueryDialog table = new QueryDialog(bg, "Métodos de amortización", "AMORMET", 1, 40);
		// Method 0 is hidden here, matching the validator in AmortizationTypePanel that rejects
		// it.
		table.setBaseFilter("CODIGO<>0");
		return table;
	}

}
