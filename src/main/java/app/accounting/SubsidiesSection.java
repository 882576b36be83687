package app.accounting;

/**
 * Section 11 of the notes: a single default text.
 */
class SubsidiesSection extends ScrollFormPanel {

    SubsidiesSection(final AnnualAccountsForm form) {
        super(form, "11. Subvenciones, donaciones y legados");
        addTextArea("Subvenciones", "Subvenciones, donaciones y legados", "La empresa no ha recibido subvenciones, donaciones ni legados durante el ejercicio.");
    }
}
