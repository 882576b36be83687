package app.accounting;

/**
 * Ventana de las series de IVA repercutido (IVASREP) o soportado (IVASSOP).
 */
public class IvaRegistryDialog extends FormFrame {

	/** Tabla de series: "IVASREP" o "IVASSOP". */
	final String code;
	final String title;
	final CompanySettings source;
	/** Diálogo de envío SII de una serie; se crea la primera vez que se necesita. */
	SiiSendDialog siiDialog;

	public IvaRegistryDialog(ApplicationWindow parent, CompanySettings settings, String process, String title) {
		super(parent);
		setFrameIcon(IconRegistry.frameIcon);
		// The process name is the series table, IVASREP or IVASSOP.
		this.code = process;
		this.title = title;
		this.source = settings;
		// The form is bound to the record before its layout is built.
		InvoiceSeriesForm form = new InvoiceSeriesForm(this);
		form.bindRecord();
		form.buildLayout();
	}

	/**
	 * Búsqueda de series de IVA por código y nombre.
	 */
	public static QueryDialog createSelector(ApplicationWindow parent, String process, String title) {
		// Rows are keyed on CODIGO. The series code column is 2 characters wide.
		QueryDialog qd = new QueryDialog(parent, title, process, "CODIGO");
		qd.addEditableColumn("CODIGO", "Serie", 2, "CODIGO");
		qd.addLookupColumn("NOMBRE", "Nombre", 30, "NOMBRE,CODIGO");
		return qd;
	}
}
