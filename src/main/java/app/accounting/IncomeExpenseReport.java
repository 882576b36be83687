package app.accounting;

/**
 * Report job for incomes and expenses by period; owns the two account filter panels the window
 * and builder share.
 */
public class IncomeExpenseReport extends ReportJob {

    /**
     * IncomeExpenseSpec reads these settings to map periods to dates.
     */
    CompanySettings context;
    FilterPanel incomeAccounts,expenseAccounts;

    public IncomeExpenseReport(ApplicationWindow owner,CompanySettings context) {
        super(owner,"Ingresos y gastos");
        this.context=context;
        // The procedure totals group 7 for incomes and group 6 for expenses; the filters offer the
        // level 3 accounts of each group.
        incomeAccounts=new FilterPanel(owner,"Cuentas de ingresos\n",2,25,"Incluir","Excluir");
        incomeAccounts.setFilter("CUENTAS WHERE NIVEL=3 AND CODIGO>='7' AND CODIGO<'8'");
        expenseAccounts=new FilterPanel(owner,"Cuentas de gastos\n",2,25,"Incluir","Excluir");
        expenseAccounts.setFilter("CUENTAS WHERE NIVEL=3 AND CODIGO>='6' AND CODIGO<'7'");
        // The frame is created last, once the context and both filter panels are set.
        new IncomeExpenseFrame(this);
    }

    @Override
    public ReportBuilder createLayout() {
        ReportBuilder result=new IncomeExpenseSpec(this);
        // IncomeExpenseSpec.newResult puts this name in the page footer.
        result.setName(getOwnerName());
        return result;
    }

}
