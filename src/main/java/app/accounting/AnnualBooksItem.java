package app.accounting;

/**
 * Libros anuales: abre, para imprimirlos o guardarlos, los informes que forman los libros del
 * ejercicio (el diario, el inventario contable, las sumas y saldos y los balances oficiales).
 */
public class AnnualBooksItem extends BaseAction {

	final CompanySettings settings;

	public AnnualBooksItem(ApplicationWindow window, CompanySettings settings) {
		super(window, "Libros anuales");
		this.settings = settings;
		// Building the item creates its window at once; this class keeps no field for it.
		new AnnualBooksPanel(this);
	}
}
