/*
 * Builds section 10 on income and expenses: three text areas, each followed by its own grid of
 * current-year and prior-year amounts for net turnover, supplies and social charges. The text
 * components are stored in the form's taxPanelA, taxPanelB and taxPanelC fields. The turnover and
 * supplies grids each register a total group per column with addSumatorio. The social-charges grid
 * has a single row and registers none.
 */
package app.accounting;

class IncomeExpenseSection extends ScrollFormPanel {

    private final AnnualAccountsForm document;
    IncomeExpenseSection(final AnnualAccountsForm form) {
        super(form, "10. Ingresos y gastos");
        this.document = form;
        form.taxPanelA = addTextArea("CifraNegocios",  "10.1. Cifra de negocios", "la distribución del importe neto de la cifra de negocios correspondiente al ejercicio\u00a0actual y al anterior distribuida por categorías de actividades es la siguiente.");

        final GridFormPanel panel = createGrid();

        addAmountSection(panel,  "Cifra de negocios");
        addRangeSection(panel,  "Ventas de mercaderías:", form.salesMerchandise, form.priorSalesMerchandise);
        addRangeSection(panel,  "Prestación de servicios:", form.serviceProvision, form.priorServiceProvision);
        addRangeSection(panel,  "Total:", form.netTurnoverTotal, form.priorNetTurnoverTotal);

        // Turnover group: netTurnoverTotal first, then the two activity rows; the prior group
        // mirrors it.
        form.addSumatorio(new DecimalField[]{
                form.netTurnoverTotal,
                form.salesMerchandise, form.serviceProvision
        });
        form.addSumatorio(new DecimalField[]{
                form.priorNetTurnoverTotal,
                form.priorSalesMerchandise, form.priorServiceProvision
        });

        addWidgetRow(panel);

        form.taxPanelB = addTextArea("Aprovisionamientos",  "10.2. Aprovisionamientos", "El desglose de las partidas de aprovisionamiento, distinguiendo entre compras y variación de existencias, es el siguiente.");

        // Each table has its own grid, created right after the text area that introduces it.
        final GridFormPanel purchasesGrid = createGrid();

        addAmountSection(purchasesGrid,  "Aprovisionamientos");
        addRangeSection(purchasesGrid,  "Compras de mercaderías:", form.merchandisePurchases, form.priorMerchandisePurchases);
        addRangeSection(purchasesGrid,  "Compras de otros aprovisionamientos:", form.otherSupplyPurchases, form.priorOtherSupplyPurchases);
        addRangeSection(purchasesGrid,  "Variación de existencias:", form.stockVariation, form.priorStockVariation);
        addRangeSection(purchasesGrid,  "Trabajos realizados por otras empresas:", form.workForOtherCompanies, form.priorWorkForOtherCompanies);
        addRangeSection(purchasesGrid,  "Total:", form.supplyTotal, form.priorSupplyTotal);

        addWidgetRow(purchasesGrid);

        // Supplies group: supplyTotal first, then the four rows above it, including
        // stockVariation.
        form.addSumatorio(new DecimalField[]{
                form.supplyTotal,
                form.merchandisePurchases, form.otherSupplyPurchases, form.stockVariation, form.workForOtherCompanies
        });
        form.addSumatorio(new DecimalField[]{
                form.priorSupplyTotal,
                form.priorMerchandisePurchases, form.priorOtherSupplyPurchases, form.priorStockVariation, form.priorWorkForOtherCompanies
        });


        form.taxPanelC = addTextArea("CargasSociales",  "10.3. Cargas sociales", "El saldo de la cuenta \"cargas sociales\" presenta la siguiente composición.");

        // One-row grid for social security charges; it has no total row, so it registers no
        // addSumatorio group.
        final GridFormPanel socialGrid = createGrid();

        addAmountSection(socialGrid,  "Cargas sociales");
        addRangeSection(socialGrid,  "Seguridad social a cargo de la empresa:", form.socialSecurityExpense, form.priorSocialSecurityExpense);

        addWidgetRow(socialGrid);

    }
}
