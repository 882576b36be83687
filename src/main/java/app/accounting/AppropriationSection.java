/*
 * Builds section 3 of the annual accounts form: a note on the proposed use of the year's result, a
 * two-column grid with the bases for distribution and their allocation, and a closing note on
 * dividend limits. Every amount row pairs a current-year field with its prior-year counterpart
 * from the shared form. Each block's total is registered with the form through addSumatorio, once
 * per column. The created note components are written back into fields of the form, so the form
 * holds them only after this constructor has run.
 */
package app.accounting;

class AppropriationSection extends ScrollFormPanel {

    private final AnnualAccountsForm document;
    AppropriationSection(final AnnualAccountsForm form) {
        super(form, "3. Aplicación de resultados");
        this.document = form;
        // The note gets an identifier, a heading and preset text, and its component is stored in
        // the form's employeesPanel field before being added as a row.
        addRow(form.employeesPanel = form.crearCampoNota("AplicacionResultados", "Aplicación de resultados", "La propuesta de aplicación del resultado del ejercicio formulada por los administradores de la sociedad y que se someterá a la aprobación de la junta general de accionistas es la siguiente, según los criterios contables aplicados en relación con las diferentes partidas."));

        final GridFormPanel panel = createGrid();

        addAmountSection(panel, "Bases de reparto");
        addRangeSection(panel, "Saldo de la cuenta de pérdidas y ganancias:", form.profitLossBalance, form.priorProfitLossBalance);
        addRangeSection(panel, "Remanente:", form.retainedEarnings, form.priorRetainedEarnings);
        addRangeSection(panel, "Reservas voluntarias:", form.voluntaryReserves, form.priorVoluntaryReserves);
        addRangeSection(panel, "Otras reservas de libre disposición:", form.otherReserves, form.priorOtherReserves);
        addRangeSection(panel, "TOTAL:", form.totalDistributable, form.priorTotalDistributable);
        // Group for the current-year bases column: the first entry is the field on the TOTAL row
        // and the rest are the four rows above it. The prior-year group below mirrors it with the
        // prior fields, so the two columns never share a group.
        form.addSumatorio(new DecimalField[]{
                form.totalDistributable, form.profitLossBalance, form.retainedEarnings, form.voluntaryReserves, form.otherReserves
        });
        form.addSumatorio(new DecimalField[]{
                form.priorTotalDistributable, form.priorProfitLossBalance, form.priorRetainedEarnings, form.priorVoluntaryReserves, form.priorOtherReserves
        });
        addSpacerRow(panel, 3);

        addAmountSection(panel, "Aplicación");
        addRangeSection(panel, "A reserva legal:", form.legalReserveAllocation, form.priorLegalReserveAllocation);
        addRangeSection(panel, "A reservas especiales:", form.specialReservesAllocation, form.priorSpecialReservesAllocation);
        addRangeSection(panel, "A reservas voluntarias:", form.voluntaryReservesAllocation, form.priorVoluntaryReservesAllocation);
        addRangeSection(panel, "A dividendos:", form.dividendsAllocation, form.priorDividendsAllocation);
        addRangeSection(panel, "A remanente y otros:", form.otherRetainedAllocation, form.priorOtherRetainedAllocation);
        addRangeSection(panel, "A compensación de pérdidas de años anteriores:", form.lossCompensationAllocation, form.priorLossCompensationAllocation);
        addRangeSection(panel, "TOTAL:", form.totalAllocation, form.priorTotalAllocation);
        // The allocation groups follow the same layout: the total first, then six component rows
        // in grid order.
        form.addSumatorio(new DecimalField[]{
                form.totalAllocation,
                form.legalReserveAllocation, form.specialReservesAllocation, form.voluntaryReservesAllocation,
                form.dividendsAllocation, form.otherRetainedAllocation, form.lossCompensationAllocation
        });
        form.addSumatorio(new DecimalField[]{
                form.priorTotalAllocation,
                form.priorLegalReserveAllocation, form.priorSpecialReservesAllocation, form.priorVoluntaryReservesAllocation,
                form.priorDividendsAllocation, form.priorOtherRetainedAllocation, form.priorLossCompensationAllocation
        });

        addWidgetRow(panel);

        addRow(form.notesPanel = form.crearCampoNota("LimitacionesDividendos",  "Limitaciones a la distribución de dividendos", "No existen limitaciones a la distribución de dividendos.\n\nNo existen dividendos a cuenta entregados en el ejercicio."));
    }
}
