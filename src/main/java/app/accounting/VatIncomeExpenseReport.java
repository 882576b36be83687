package app.accounting;

/**
 * Report job of the VAT-based income/expense report; owns the two VAT series filter panels the window
 * and builder share.
 */
public class VatIncomeExpenseReport extends ReportJob {
    
    CompanySettings settings;
    /**
     * Both selectors are read by VatIncomeExpenseBuilder.mapOf when the procedure parameters are
     * built.
     */
    FilterPanel outputVatSelector,inputVatSelector;
    
    public VatIncomeExpenseReport(ApplicationWindow context,CompanySettings settings) {
        super(context,"IVA - Ingresos y gastos");
        this.settings=settings;
        outputVatSelector=new FilterPanel(context,"Series de IVA repercutido\n",2,25,"Incluir","Excluir");
        outputVatSelector.setFilter("IVASREP");
        inputVatSelector=new FilterPanel(context,"Series de IVA soportado\n",2,25,"Incluir","Excluir");
        inputVatSelector.setFilter("IVASSOP");
        // The window registers itself with this dialog through its super constructor; the
        // reference isn't kept.
        new VatIncomeExpenseFrame(this);
    }
    
    @Override
    public ReportBuilder createLayout() {
        // The builder gets this report so that it can read the two selectors; it takes the owner's
        // name.
        ReportBuilder result=new VatIncomeExpenseBuilder(this);
        result.setName(getOwnerName());
        return result;
    }
    
}
