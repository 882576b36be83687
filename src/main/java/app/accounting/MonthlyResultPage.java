/*
 * Builds the monthly result report. The constructor reads three colours and the VAT series
 * options, then has the owner load twelve monthly income and expense totals. Page 1 gets the month
 * table with a running cumulative result, coloured legend bars and two charts, income/expense and
 * result, set to the same label width. The option description lines follow and carry on to later
 * pages while any remain. A page that adds nothing returns null.
 */
package app.accounting;

import java.awt.Color;
import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.SQLException;

import lib.util.XDate;
import lib.util.XMap;

class MonthlyResultPage extends PageSource {
    private TableLayout table;
    /**
     * Holds the option description lines; addTextLines removes each one as it is printed, so they
     * are used up over successive pages.
     */
    private SummaryBuilder options = new SummaryBuilder();    
    private Color incomeColor, expenseColor, resultColor;    
    /**
     * Filled by loadMonthlyData and passed to the charts; IncomeExpenseChart keeps these arrays,
     * while ResultChart copies their differences when it is built.
     */
    private BigDecimal[] incomeValues = new BigDecimal[12];
    private BigDecimal[] expenseValues = new BigDecimal[12];
    final VatIncomeExpenseBuilder owner;
    
    MonthlyResultPage(VatIncomeExpenseBuilder owner,Rectangle bounds,XMap options) throws SQLException {
        super(bounds);
        this.owner = owner;
        this.buildTable();
        this.addVatOptions(options);
        // The three colours are stored in the options map as packed RGB integers.
        this.incomeColor = new Color(options.getInteger("INGRESOS"));
        this.expenseColor = new Color(options.getInteger("GASTOS"));
        this.resultColor = new Color(options.getInteger("RESULTADO"));
        this.owner.loadMonthlyData(options,this.incomeValues,this.expenseValues);
    }
    
        private void buildTable() {
            DecimalFormatter amountFormat = new DecimalFormatter(12,2);
            TableLayout tb = this.table = new TableLayout(this.getSize(),FontStyle.body);
            tb.addSpacer(-1);
            tb.addText("MES","",new IntegerFormatter(2));
            tb.addNewColumnBlock();
            tb.addText("NOMBRE","Mes");            
            tb.addNewColumnBlock();              
            tb.addText("INGRESOS","Ingresos",amountFormat);
            tb.addNewColumnBlock();              
            tb.addText("GASTOS","Gastos",amountFormat);
            tb.addNewColumnBlock();              
            tb.addText("RESULTADO","Resultado",amountFormat);
            tb.addNewColumnBlock();              
            tb.addText("ACUMULADO","Acumulado",amountFormat);
            tb.addSpacer(-1);
            var header = tb.getColumnNames();
            tb.fitWidth();
            var nb=tb.getBounds("NOMBRE");
            // TOTAL sits over NOMBRE and is right-aligned, so "Total:" in the totals row lines up
            // with the month names.
            tb.addColumn("TOTAL",nb.x,nb.width,HAlign.RIGHT);
            tb.addColumn("TEXTO",FontStyle.small);
            tb.fitWidth();
            tb.layoutGroupDefault(header);            
        }
    
        private void addVatOptions(XMap options) {
            this.addVatOption(options,"IVASREP","repercutido");
            this.addVatOption(options,"IVASSOP","soportado");           
        }
        
        /**
         * Option keys are derived from the prefix, so IVASREP reads IVASREP_BOOLEAN and
         * IVASREP_CODIGOS; the series class word completes both description texts.
         */
        private void addVatOption(XMap options,String name,String class_) {
            String include = "Incluir series de IVA "+class_;
            String excl = "Excluir series de IVA "+class_;
            this.options.addChoice(options.getBoolean(name+"_BOOLEAN"),options.getArray(name+"_CODIGOS"),include,excl);            
        }
    
    /**
     * ACUMULADO is the running sum of monthly results: for example income 1000 and expense 400 in
     * month 1, then 500 and 700 in month 2, show results 600 and -200 and cumulative values 600
     * and 400. The totals row's RESULTADO therefore equals the last cumulative value. Every array
     * entry must be non-null.
     */
    private void fillTable(TableLayout tb) {
        BigDecimal total = DecimalConstants.zero;
        BigDecimal income= DecimalConstants.zero;
        BigDecimal expense = DecimalConstants.zero;
        for (int m=0;m<12;m++) {
            BigDecimal result = incomeValues[m].subtract(expenseValues[m]);
            total = total.add(result);
            income = income.add(incomeValues[m]);
            expense = expense.add(expenseValues[m]);
            tb.setValue("MES",m+1);
            // XDate.getMes is given the 0-based index m, while the MES column shows m+1.
            tb.setValue("NOMBRE",XDate.getMes(m));
            tb.setValue("INGRESOS",incomeValues[m]);
            tb.setValue("GASTOS",expenseValues[m]);
            tb.setValue("RESULTADO",result);
            tb.setValue("ACUMULADO",total);
            tb.updateAndUnderline("MES","ACUMULADO");
        }
        tb.updateLayout();
        tb.setValue("TOTAL","Total:");
        tb.setValue("INGRESOS",income);
        tb.setValue("GASTOS",expense);
        tb.setValue("RESULTADO",income.subtract(expense));
        tb.updateLayout();        
    }
    
    private void addCharts(InsetBox page,TableLayout tb) {
        Axis incomeChart = this.addIncomeExpenseChart(page,tb);     
        Axis resultChart = this.addResultChart(page,tb);
        
        // Both charts take the larger of their two label widths, so their value labels share one
        // width.
        int labelWidth1 = incomeChart.getLabelWidth();
        int labelWidth2 = resultChart.getLabelWidth();
        int labelWidth = Math.max(labelWidth1,labelWidth2);
                
        incomeChart.setLabelWidth(labelWidth);
        resultChart.setLabelWidth(labelWidth);        
    }
    
    /**
     * The chart is inset 100 px from each side of the table and is 14 body lines tall; its top is
     * getColumnCount("TEXTO") plus 1.5 lines. With a line height of 10 that is an offset of 15 and
     * a height of 140. setRowHeight then reserves the space in the table.
     */
    private Axis addIncomeExpenseChart(InsetBox page,TableLayout tb) {
        Rectangle area = tb.getBounds();
        int start = tb.getColumnCount("TEXTO")+FontStyle.body.getLineHeight()*3/2;
        int x = area.x + 100;
        int y = area.y + start; 
        int width = area.width-200;
        int height = FontStyle.body.getLineHeight()*14;
        IncomeExpenseChart chart = new IncomeExpenseChart(x,y,width,height,this.incomeColor,this.incomeValues,this.expenseColor,this.expenseValues);
        page.addChild(chart);
        tb.setRowHeight(start+height);
        return chart;        
    }
    
    /**
     * Uses the same geometry as the income chart, but reads the table bounds again after that
     * chart's setRowHeight has run.
     */
    private Axis addResultChart(InsetBox page,TableLayout tb) {
        Rectangle area = tb.getBounds();
        int start = tb.getColumnCount("TEXTO")+FontStyle.body.getLineHeight()*3/2;
        int x = area.x + 100;
        int y = area.y + start; 
        int width = area.width-200;
        int height = FontStyle.body.getLineHeight()*14;        
        ResultChart chart = new ResultChart(x,y,width,height,this.resultColor,this.incomeValues,this.expenseValues);
        page.addChild(chart);
        tb.setRowHeight(start+height);
        return chart;        
    }
    
    private void addResultLines(InsetBox page,TableLayout tb) {
        // The legend bars are 6 px tall, offset by half the gap between line height and ascent,
        // and each spans the width of its amount column.
        int y = tb.getColumnCount("TEXTO")+(FontStyle.body.getLineHeight()-FontStyle.body.getAscent())/2;
        Rectangle incomeCol = tb.getBounds("INGRESOS");
        Rectangle expenseCol = tb.getBounds("GASTOS");
        Rectangle resultCol = tb.getBounds("RESULTADO");
        BorderedRectangle incomeLine = new BorderedRectangle(incomeCol.x,y,incomeCol.width,6,this.incomeColor,Color.black);
        BorderedRectangle expenseLine = new BorderedRectangle(expenseCol.x,y,expenseCol.width,6,this.expenseColor,Color.black);        
        BorderedRectangle resultLine = new BorderedRectangle(resultCol.x,y,resultCol.width,6,this.resultColor,Color.black);
        incomeLine.setStrokeWidth(0.5f);
        expenseLine.setStrokeWidth(0.5f);
        resultLine.setStrokeWidth(0.5f); 
        page.addChild(incomeLine);
        page.addChild(expenseLine);
        page.addChild(resultLine);
        tb.updateLayout();        
    }
    
    private void addMonthSection(InsetBox page,TableLayout tb) {
        // The table comes first, then the legend bars, then the charts, each placed from the
        // table's layout as it stands after the step before.
        this.fillTable(tb);
        this.addResultLines(page,tb);
        this.addCharts(page,tb); 
        tb.updateLayout();        
    }
    
    private void addTextLines(int current,TableLayout tb) {
        // On page 1 the table is padded with empty rows until the free height equals the number of
        // option lines, so those lines sit at the bottom of the page.
        if (current==1) {
            while(tb.getAvailableHeight()>this.options.size()) tb.updateLayout();
        }
        while(!this.options.isEmpty() && tb.getAvailableHeight()>0) {
            tb.setValue("TEXTO",this.options.removeFirstLine());
            tb.updateLayout();
        }    
    }
    
    @Override    
    public InsetBox pageAt(int current) {
        InsetBox page = this.newPage();
        TableLayout tb = new TableLayout(this.table);
        int available = tb.getAvailableHeight();        
        page.addChild(tb);
        if (current==1) this.addMonthSection(page,tb);
        this.addTextLines(current,tb); 
        // If the free height is unchanged after the page is built, nothing was written and null is
        // returned.
        return available==tb.getAvailableHeight() ? null : page; 
    }            
}
