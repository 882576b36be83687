/*
 * Builds section 12 as a single note on related-party operations, created by crearCampoNota and
 * stored in the form's incomeSectionPanelB field before being added as a row.
 */
package app.accounting;

class RelatedPartiesSection extends ScrollFormPanel {

    private final AnnualAccountsForm document;
    RelatedPartiesSection(final AnnualAccountsForm form) {
        super(form, "12. Operaciones con partes vinculadas");
        this.document = form;
        addRow(form.incomeSectionPanelB = form.crearCampoNota("OperPartesVinculadas",  "Operaciones con partes vinculadas", "No existen operaciones con partes vinculadas distintas a las habituales de la empresa y valoradas a valor de mercado."));
    }
}
