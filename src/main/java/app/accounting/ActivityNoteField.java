package app.accounting;

/**
 * Texto de la actividad de la empresa (sección 1 de la memoria), guardado como TextoActividad y
 * propuesto con el nombre y la actividad de la empresa.
 */
class ActivityNoteField extends NoteField {

	ActivityNoteField(AnnualAccountsForm form) {
		// The proposed text is built once, at construction, from the company's name, address and
		// city.
		super(form, "Actividad de la empresa", "La empresa " + form.memoryItem.company.getName()
				+ " tiene su domicilio social en " + form.memoryItem.company.getAddress() + ", "
				+ form.memoryItem.company.getCity() + ".\n\nSu actividad principal es la indicada en los datos generales.");
		// The field is registered under TextoActividad, which is the key it is stored with.
		form.registrarCampo("TextoActividad", this);
	}
}
