package app.accounting;

/**
 * Mantenimiento de inventario: una ficha por cuenta (INVENCAB) con sus partidas (INVENLIN) y el
 * total valorado de la cuenta.
 */
public class InventoryWindow extends FormFrame {

	final CompanySettings settings;
	final InventoryHeaderForm headerForm;
	final InventoryLinesForm linesForm;

	public InventoryWindow(ApplicationWindow owner, CompanySettings settings) {
		super(owner);
		this.settings = settings;
		// The header form is built first because the lines form takes it as its parent; the layout
		// needs both.
		headerForm = new InventoryHeaderForm(this);
		linesForm = new InventoryLinesForm(this);
		headerForm.buildLayout();
		setResizable(true);
	}

	/** Búsqueda de cuentas de inventario. */
	public static QueryDialog createReport(ApplicationWindow owner, CompanySettings settings) {
		QueryDialog dialog = new QueryDialog(owner, "Inventario", "INVENCAB", "CUENTA", 0, true);
		// The account column follows the company's movement level.
		dialog.addEditableColumn("CUENTA", "Cuenta", settings.getMovementLevel(), "CUENTA");
		dialog.addNumericColumn("TOTAL", "Total", 12, 2);
		return dialog;
	}
}
