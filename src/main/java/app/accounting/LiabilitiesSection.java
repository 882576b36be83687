package app.accounting;

/**
 * Section 7 of the notes: the maturity of the debts by year (columns 1 to 6, the sixth being
 * "more than 5") with the total in index 0 of each category, and two texts.
 */
class LiabilitiesSection extends ScrollFormPanel {

    LiabilitiesSection(final AnnualAccountsForm form) {
        super(form, "7. Pasivos financieros");
        form.debtSectionPanel = addTextArea("VencimientoDeudas", "7.1. Vencimiento de las deudas", "El importe de las deudas que vencen en cada uno de los cinco años siguientes al cierre del ejercicio y del resto hasta su último vencimiento se detalla en el siguiente cuadro:");

        final GridFormPanel panel = createGrid();
        addDefaultCaption(panel, "Vencimiento en años");
        for (int i = 1; i <= 5; i++)
            addDefaultCaption(panel, Integer.toString(i));
        addDefaultCaption(panel, "Más de 5");
        // Eight header cells: one over the labels, six years, then the total.
        addDefaultCaption(panel, "TOTAL");
        panel.newRow();
        // names and rows are paired by position and must keep the same length; the last pair is
        // the TOTAL row.
        final String[] names = {"Deudas con entidades de crédito:", "Acreedores por arrendamiento financiero:", "Otras deudas:",
                "Deudas con empresas del grupo y asociadas:", "Deudas a corto plazo:", "Proveedores:", "Otros acreedores:", "TOTAL:"};
        final DecimalField[][] rows = {form.creditEntitiesDebts, form.leasingCreditors, form.otherDebts, form.groupCompanyDebts,
                form.shortTermDebts, form.suppliers, form.otherCreditors, form.totalDebts};
        for (int r = 0; r < rows.length; r++) {
            addLabelCell(panel, names[r]);
            for (int i = 1; i <= 6; i++)
                addComponent(panel, rows[r][i]);
            // Index 0 holds the category total and goes in the last column, after years 1 to 6.
            addComponent(panel, rows[r][0]);
            panel.newRow();
        }
        addWidgetRow(panel);

        // Index 0 of each category is the sum of its six years, and each column of the TOTAL row is
        // the sum of that column over the seven categories.
        for (int r = 0; r < rows.length; r++)
            form.addSumatorio(rows[r]);
        for (int i = 1; i <= 6; i++) {
            final DecimalField[] column = new DecimalField[rows.length];
            // Element 0 takes the sum. The loop stops before the TOTAL row so its own cell is not
            // an addend: for year 2, totalDebts[2] is the sum of the seven categories' index 2.
            column[0] = form.totalDebts[i];
            for (int r = 0; r < rows.length - 1; r++)
                column[r + 1] = rows[r][i];
            form.addSumatorio(column);
        }

        form.debtNotesPanel = addTextArea("DeudasGarantiaReal", "7.2. Deudas con garantía real", "No existen deudas con garantía real.");
        form.debtTablePanel = addTextArea("ImpagosPrestamos", "7.3. Impagos de préstamos", "No se ha producido ningún impago del principal o intereses de los préstamos pendientes de pago.");
    }
}
