package app.accounting;

/**
 * Section 9 of the notes: the corporate income tax computation and the balances with the tax
 * authorities for each year.
 */
class TaxSection extends ScrollFormPanel {

    TaxSection(final AnnualAccountsForm form) {
        super(form, "9. Situación fiscal");
        form.equityPanelA = addTextArea("ImpuestoBeneficios", "9.1. Impuestos sobre beneficios", "La conciliación del importe neto de ingresos y gastos del ejercicio con la base imponible del impuesto sobre beneficios es la siguiente:");

        final GridFormPanel panel = createGrid();
        addDefaultCaption(panel, "");
        addDefaultCaption(panel, "Importe");
        // The caption row puts a blank over the labels and "Importe" over the amounts.
        panel.newRow();
        addFieldSection(panel, "Resultado contable antes de impuestos:", form.taxResultBeforeTaxes);
        addFieldSection(panel, "(+/-) Diferencias permanentes:", form.permanentDifferences);
        addFieldSection(panel, "(+/-) Diferencias temporarias:", form.temporaryDifferences);
        addFieldSection(panel, "(+/-) Otros ajustes:", form.otherTaxAdjustments);
        addFieldSection(panel, "Base imponible (resultado fiscal):", form.taxBaseResult);
        addFieldSection(panel, "Compensación bases imponibles negativas periodos anteriores:", form.priorLossCompensation);
        addFieldSection(panel, "Base imponible (total):", form.taxBaseTotal);
        // No sumatorio covers the rate, quotas, deductions, withholdings or result; this section
        // derives none of them from the bases.
        addFieldSection(panel, "%:", form.taxRatePercentage);
        addFieldSection(panel, "Cuota íntegra:", form.grossTaxQuota);
        addFieldSection(panel, "Deducciones/bonificaciones:", form.taxDeductions);
        addFieldSection(panel, "Cuota líquida:", form.netTaxQuota);
        addFieldSection(panel, "Retenciones y pagos a cuenta:", form.taxWithholdings);
        addFieldSection(panel, "Cuota a ingresar/devolver:", form.taxResultQuota);
        addWidgetRow(panel);
        // Adjustments and the compensation are entered with their sign, so each base is a plain sum.
        form.addSumatorio(new DecimalField[]{
                form.taxBaseResult, form.taxResultBeforeTaxes, form.permanentDifferences, form.temporaryDifferences, form.otherTaxAdjustments
        });
        // Example: compensation −150 on a base of 1150 gives a total of 1000.
        form.addSumatorio(new DecimalField[]{form.taxBaseTotal, form.taxBaseResult, form.priorLossCompensation});

        form.equityPanelB = addTextArea("ImpuestoBeneficiosInfo", "Otra información", "No existen otras circunstancias de carácter sustantivo en relación con la situación fiscal.");
        form.equityPanelC = addTextArea("OtrosTributos", "9.2. Otros tributos", "Los saldos con las administraciones públicas al cierre del ejercicio son los siguientes:");

        final GridFormPanel balances = createGrid();
        addAmountSection(balances, "");
        // Each row holds the current year first and the prior year second.
        addRangeSection(balances, "Hacienda Pública deudora por IVA:", form.vatDebitBalance, form.priorVatDebitBalance);
        addRangeSection(balances, "Hacienda Pública deudora por subvenciones concedidas:", form.subsidyDebitBalance, form.priorSubsidyDebitBalance);
        addRangeSection(balances, "Hacienda Pública deudora por devolución de impuestos:", form.refundDebitBalance, form.priorRefundDebitBalance);
        addRangeSection(balances, "Hacienda Pública acreedora por IVA:", form.vatCreditBalance, form.priorVatCreditBalance);
        addRangeSection(balances, "Hacienda Pública acreedora por retenciones:", form.withholdingCreditBalance, form.priorWithholdingCreditBalance);
        addRangeSection(balances, "Hacienda Pública acreedora por impuesto de sociedades:", form.corporateTaxCreditBalance, form.priorCorporateTaxCreditBalance);
        addRangeSection(balances, "Hacienda Pública acreedora por subvenciones a reintegrar:", form.subsidyCreditBalance, form.priorSubsidyCreditBalance);
        addRangeSection(balances, "TOTAL:", form.taxBalanceTotal, form.priorTaxBalanceTotal);
        addWidgetRow(balances);
        // The current-year total adds all seven balances, debit and credit alike, as entered.
        form.addSumatorio(new DecimalField[]{
                form.taxBalanceTotal, form.vatDebitBalance, form.subsidyDebitBalance, form.refundDebitBalance,
                form.vatCreditBalance, form.withholdingCreditBalance, form.corporateTaxCreditBalance, form.subsidyCreditBalance
        });
        // The prior-year column is totalled on its own, so the two years never mix.
        form.addSumatorio(new DecimalField[]{
                form.priorTaxBalanceTotal, form.priorVatDebitBalance, form.priorSubsidyDebitBalance, form.priorRefundDebitBalance,
                form.priorVatCreditBalance, form.priorWithholdingCreditBalance, form.priorCorporateTaxCreditBalance, form.priorSubsidyCreditBalance
        });
    }
}
