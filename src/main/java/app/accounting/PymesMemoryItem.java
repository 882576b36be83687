package app.accounting;

/**
 * Edición de la memoria de PYMES: los valores se guardan con el procedimiento MEMORIA_PYMES y se
 * imprimen con el listado MemoriaPymes.
 */
public class PymesMemoryItem extends TitledPanel {

	public PymesMemoryItem(ApplicationWindow window, CompanySettings company) {
		this(window, company, "MEMORIA_PYMES", "MemoriaPymes", "Memoria de PYMES");
	}

	/**
	 * Subclasses pass another procedure, report and title but keep the same AnnualAccountsForm.
	 */
	protected PymesMemoryItem(ApplicationWindow window, CompanySettings company, String procedure, String report, String title) {
		super(window, company, procedure, report, title);
		new AnnualAccountsForm(this);
	}
}
