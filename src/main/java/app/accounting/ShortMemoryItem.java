package app.accounting;

/**
 * Edición de la memoria abreviada: el mismo formulario que la de PYMES, guardado con el
 * procedimiento MEMORIA_ABREVIADA e impreso con el listado MemoriaAbreviada.
 */
public class ShortMemoryItem extends PymesMemoryItem {

	public ShortMemoryItem(ApplicationWindow window, CompanySettings company) {
		// Only the save procedure, the report and the label differ; the form itself comes from
		// PymesMemoryItem.
		super(window, company, "MEMORIA_ABREVIADA", "MemoriaAbreviada", "Memoria abreviada");
	}
}
