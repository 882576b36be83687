/*
 * Builds section 8 on equity: four text areas for the authorised-capital, own-share,
 * revaluation-reserve and equity-movement notes, followed by a grid listing each equity item for
 * the current and prior year. The four text components are stored in fields of the shared form.
 * The grid's totals are registered with the form through addSumatorio, with one group per column.
 */
package app.accounting;

class EquityFundsSection extends ScrollFormPanel {

    private final AnnualAccountsForm document;
    EquityFundsSection(final AnnualAccountsForm form) {
        super(form, "8. Fondos propios");
        this.document = form;

        // Each text area takes an identifier, a heading and preset text, and the returned
        // component goes straight into a form field.
        form.debtSummaryPanel = addTextArea("CapitalAutorizado",  "8.1. Importe del capital autorizado por la junta de accionistas", "No existen otros instrumentos de patrimonio distintos del capital de la sociedad.\n\nNo existen circunstancias específicas que restrinjan la disponibilidad de las reservas.");
        form.debtDetailPanel = addTextArea("AccionesPropias",  "8.2. Acciones propias", "No existen acciones propias.");
        form.debtHeaderPanel = addTextArea("ReservaRevalorizacion",  "8.3. Reserva de revalorización", "No se ha realizado ningún movimiento de la reserva de revalorización durante el ejercicio.");

        form.debtFooterPanel = addTextArea("MovimientoFondosPropios",  "8.4. Movimiento en las cuentas de fondos propios", "El movimiento habido en las cuentas de fondos propios durante el ejercicio ha sido el siguiente:");

        final GridFormPanel panel = createGrid();

        addAmountSection(panel, "Fondos propios");
        addRangeSection(panel, "Capital:", form.equityCapital, form.priorEquityCapital);
        addRangeSection(panel, "Prima de emisión:", form.sharePremium, form.priorSharePremium);
        addRangeSection(panel, "Reservas:", form.equityReserves, form.priorEquityReserves);
        addRangeSection(panel,  "Acciones y participaciones en patrimonio propias:", form.equityTotal, form.priorEquityTotal);
        addRangeSection(panel,  "Resultados de ejercicios anteriores:", form.retainedResultsPrevious, form.priorRetainedResultsPrevious);
        addRangeSection(panel,  "Otras aportaciones de socios:", form.otherContributions, form.priorOtherContributions);
        addRangeSection(panel,  "Resultado del ejercicio:", form.yearResult, form.priorYearResult);
        addRangeSection(panel,  "Dividendo a cuenta:", form.interimDividend, form.priorInterimDividend);
        addRangeSection(panel,  "TOTAL:", form.equityGrandTotal, form.priorEquityGrandTotal);

        addWidgetRow(panel);

        // The current-year group lists the field on the TOTAL row first, then the eight item rows
        // in grid order, including equityTotal from the own-shares row. The prior-year group that
        // follows mirrors it with the prior fields.
        form.addSumatorio(new DecimalField[]{
                form.equityGrandTotal,
                form.equityCapital, form.sharePremium, form.equityReserves, form.equityTotal, form.retainedResultsPrevious, form.otherContributions, form.yearResult, form.interimDividend
        });
        form.addSumatorio(new DecimalField[]{
                form.priorEquityGrandTotal,
                form.priorEquityCapital, form.priorSharePremium, form.priorEquityReserves, form.priorEquityTotal, form.priorRetainedResultsPrevious, form.priorOtherContributions, form.priorYearResult, form.priorInterimDividend
        });
    }
}
