package app.accounting;

/**
 * Ventana principal del renumerador de asientos de IVA soportado.
 * 
 */
public class IvaRenumberWindow extends BaseAction {

	/**
	 * Configuración de la empresa activa.
	 */
	CompanySettings company;
	
	/**
	 * Año del registro sobre el que se aplicará la renumeración.
	 */
	IntegerField yearField = new IntegerField(4);

	/**
	 * Construir panel principal del renumerador de facturas de IVA soportado.
	 * 
	 * @param parent ventana principal de la aplicación
	 * @param company configuración de la empresa activa
	 */
	public IvaRenumberWindow(ApplicationWindow parent, CompanySettings company) {
		// The dialog is built here and keeps this window as its owner, so the year field and
		// company settings are shared with the task.
		super(parent, "Renumerador de IVA soportado");
		this.company = company;
		new IvaRenumberDialog(this);
	}
	
}
