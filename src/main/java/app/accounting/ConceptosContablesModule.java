/*
 * Frame for accounting concepts. The constructor creates its single form, and the static factory
 * builds the CONCONT search dialog.
 */
package app.accounting;

public class ConceptosContablesModule extends FormFrame {

    public ConceptosContablesModule(ApplicationWindow bg) {
        super(bg);
        new ConceptosContablesForm(this);
    }

    public static QueryDialog createConceptosDefinition(ApplicationWindow bg) {
        return new QueryDialog(bg, "Conceptos contables", "CONCONT", 5, 20);
    }
}
