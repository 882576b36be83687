package app.accounting;

/**
 *
 * Ventana de imputaciones
 *
**/

public class AllocationFrame extends FormFrame {

	// ----
	// Atributos:

	int ledgerId;

	/**
	 * Both panels take this frame; only listPanel builds the title.
	 */
	AllocationMaintenance listPanel;
	AccountMaintenance detailPanel;



	// --------
	// Constructor y parte no visual:

	public AllocationFrame(ApplicationWindow parent, CompanySettings settings)
	{
		super(parent);
		// Stores the company's movement level.
		ledgerId = settings.getMovementLevel();

		listPanel = new AllocationMaintenance(this);
		detailPanel = new AccountMaintenance(this);

		// Título
		listPanel.buildLayout();

		// La ventana se puede expandir
		setResizable(true);
	}


	// Descriptor de la consulta:

	public static QueryDialog createDescriptor(ApplicationWindow parent)
	{
		// The -4 is passed as given.
		return new QueryDialog(parent, "Imputaciones", "IMPUTACIONES", -4, 30);
	}
}
