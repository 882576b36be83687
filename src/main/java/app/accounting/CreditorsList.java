package app.accounting;

/** Mantenimiento de una tabla de acreedores. */
public class CreditorsList extends SupplierPanel {

/** Formulario propietario. */
final CreditorsForm creditorsForm;

//[lifecycle]-----------------------------------------------------------------------------------

	/**
	* Constructor
	* @param flag cierto por defecto. Si es falso no se configura la consulta.
	*/
	protected CreditorsList(CreditorsForm owner, boolean flag) {

		// The query is configured only when flag is true, so callers that pass false must
		// configure it themselves.
		super(owner, "ACREEDORES", "ACREEDOR", "Acreedores", false);
		creditorsForm = owner;
		setKeepAfterSave(true);
		if(flag) configureQuery();
		
	}

	/**
	* Abre la ficha de consulta del acreedor si la clave está completa y no es un alta.
	*/
	@Override
	public void beforeSave() {
		// A record with an incomplete key or a new record does not open the consultation form.
		if(!isKeyIncomplete() && !isNewRecord())
			getContext().openForm("AcreedoresConsulta", getKeyData());
	}

}
