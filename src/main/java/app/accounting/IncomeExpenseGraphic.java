/*
 * Lays out the printed income and expense report as pages of one column table. The constructor
 * builds the column template, turns the account filters into note lines, reads the three colours
 * and loads twelve months of amounts through the parent. pageAt starts each page from the
 * template. Only page 1 gets the monthly rows, a totals row, the colour markers and both charts,
 * and every page then takes as many note lines as fit until none remain.
 */
package app.accounting;

import java.awt.Color;
import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;

import lib.util.XDate;
import lib.util.XMap;

class IncomeExpenseGraphic extends PageSource {

    private TableLayout table;
    /**
     * Holds the note lines that describe the account filters; fillNotes removes them as pages use
     * them, so this state carries across pageAt calls.
     */
    private SummaryBuilder filter=new SummaryBuilder();
    private Color incomeColor,expenseColor,resultColor;
    private int[] months=new int[13]; // De 1 a 12...
    private BigDecimal[] incomes=new BigDecimal[13];
    private BigDecimal[] expenses=new BigDecimal[13]; // De 1 a 12...
    
    final IncomeExpenseSpec parent;

    IncomeExpenseGraphic(IncomeExpenseSpec parent,Rectangle r,XMap p) throws SQLException {
        super(r);
        this.parent=parent;
        buildColumns(); // Layout inicial con los mismos valores de la tabla del cuerpo...
        loadFilters(p); // Descripcion y notas aclaratorias...
        incomeColor=new Color(p.getInteger("INGRESOS"));
        expenseColor=new Color(p.getInteger("GASTOS"));
        resultColor=new Color(p.getInteger("RESULTADO"));
        parent.loadMonthlyData(p,months,incomes,expenses);
    }
    
    private void buildColumns() {
        TableLayout layout;
        ArrayList groups;
        Rectangle r;
        DecimalFormatter nf=new DecimalFormatter(12,2);
        table=new TableLayout(getSize(),FontStyle.body);
        layout=table; // Alias de conveniencia...
        layout.addSpacer(-1);
        layout.addText("MES","",new IntegerFormatter(2));
        layout.addNewColumnBlock();
        layout.addText("NOMBRE","Mes");
        layout.addNewColumnBlock();
        layout.addText("INGRESOS","Ingresos",nf);
        layout.addNewColumnBlock();
        layout.addText("GASTOS","Gastos",nf);
        layout.addNewColumnBlock();
        layout.addText("RESULTADO","Resultado",nf);
        layout.addNewColumnBlock();
        layout.addText("ACUMULADO","Acumulado",nf);
        layout.addSpacer(-1);
        // The names are captured before TOTAL and TEXTO are added, so the grouping at the end
        // covers only the earlier columns.
        groups=layout.getColumnNames();
        layout.fitWidth();
        r=layout.getBounds("NOMBRE");
        // TOTAL reuses the x and width of NOMBRE and aligns right, so the Total: label sits under
        // the month names.
        layout.addColumn("TOTAL",r.x,r.width,HAlign.RIGHT);
        layout.addColumn("TEXTO", FontStyle.note);
        layout.fitWidth();
        layout.layoutGroupDefault(groups);
     }
    
    private void loadFilters(XMap p) {
        addFilter(p,"CTASINGRESOS","ingresos");
        addFilter(p,"CTASGASTOS","gastos");
    }
    
    private void addFilter(XMap p,String name,String suffix) {
        String include="Incluir cuentas de "+suffix;
        String except="Excluir cuentas de "+suffix;
        // Passes the flag, the code list and both wordings, using the keys that
        // IncomeExpenseSpec.mapOf adds.
        filter.addChoice(p.getBoolean(name+"_BOOLEAN"),p.getArray(name+"_CODIGOS"),include,except);
    }

    private void fillRows(TableLayout layout) {
        // Example: income 100 and expense 40 give a result of 60 and a running total of 60; a next
        // month of 50 and 80 gives -30 and a running total of 30.
        BigDecimal result,rows=DecimalConstants.zero; // Acumulados mensuales...
        BigDecimal subtotalIncome=DecimalConstants.zero,subtotalExpense=DecimalConstants.zero;
        for(int i=1;i<13;i++) {
            result=incomes[i].subtract(expenses[i]); // Resultado del mes...
            rows=rows.add(result); // Acumulado mensual...
            subtotalIncome=subtotalIncome.add(incomes[i]);
            subtotalExpense=subtotalExpense.add(expenses[i]);
            // months holds zero-based calendar months, so MES shows 1 to 12 while getMes receives
            // the zero-based value.
            layout.setValue("MES",months[i]+1); // Entero...
            layout.setValue("NOMBRE",XDate.getMes(months[i]));
            layout.setValue("INGRESOS",incomes[i]);
            layout.setValue("GASTOS",expenses[i]);
            layout.setValue("RESULTADO",result);
            layout.setValue("ACUMULADO",rows);
            layout.updateAndUnderline("MES","ACUMULADO"); // Actualiza y subraya...
        }
        layout.updateLayout();
        layout.setValue("TOTAL","Total:");
        layout.setValue("INGRESOS",subtotalIncome);
        layout.setValue("GASTOS",subtotalExpense);
        layout.setValue("RESULTADO",subtotalIncome.subtract(subtotalExpense));
        layout.updateLayout();
    }
    
    private void addCharts(InsetBox area,TableLayout table) {
        Axis a1=addIncomeExpenseBars(area,table); // Ingresos y gastos
        Axis a2=addNetBars(area,table); // Resultado, positivo o negativo...
        // Both charts take the wider of their two label widths so their plot areas line up.
        int w=Math.max(a1.getLabelWidth(),a2.getLabelWidth());
        a1.setLabelWidth(w); // Mismos margenes...
        a2.setLabelWidth(w);
    }

    private Axis addIncomeExpenseBars(InsetBox area,TableLayout table) {
        Rectangle r=table.getBounds();
        // The chart sits one and a half body lines below the value returned for TEXTO, is 14 lines
        // tall and leaves 100 pixels on each side; setRowHeight then reserves that space in the
        // table.
        int y1=table.getColumnCount("TEXTO")+FontStyle.body.getLineHeight()*3/2;
        int x=r.x+100,y=r.y+y1,w=r.width-200,h=FontStyle.body.getLineHeight()*14;
        IncomeExpenseBarChart chart=new IncomeExpenseBarChart(x,y,w,h,months,incomeColor,incomes,expenseColor,expenses);
        area.addChild(chart);
        table.setRowHeight(y1+h);
        return chart;
    }
    
    private Axis addNetBars(InsetBox area,TableLayout table) {
        Rectangle r=table.getBounds();
        int y1=table.getColumnCount("TEXTO")+FontStyle.body.getLineHeight()*3/2;
        int x=r.x+100,y=r.y+y1,w=r.width-200,h=FontStyle.body.getLineHeight()*14;
        // NetBarChart derives the monthly results from these arrays itself.
        NetBarChart chart=new NetBarChart(x,y,w,h,months,resultColor,incomes,expenses);
        area.addChild(chart);
        table.setRowHeight(y1+h);
        return chart; // Necesitamos su ancho...
    }
    
    private void addMarkers(InsetBox area,TableLayout table) {
        // Each marker spans its column's width, is 6 units tall and is offset by half the gap
        // between line height and ascent.
        int y=table.getColumnCount("TEXTO")+(FontStyle.body.getLineHeight()-FontStyle.body.getAscent())/2;
        Rectangle r1=table.getBounds("INGRESOS");
        Rectangle r2=table.getBounds("GASTOS");
        Rectangle r3=table.getBounds("RESULTADO");
        BorderedRectangle market1=new BorderedRectangle(r1.x,y,r1.width,6,incomeColor,Color.black);
        BorderedRectangle market2=new BorderedRectangle(r2.x,y,r2.width,6,expenseColor,Color.black);
        BorderedRectangle market3=new BorderedRectangle(r3.x,y,r3.width,6,resultColor,Color.black);
        market1.setStrokeWidth(.5f);
        market2.setStrokeWidth(.5f);
        market3.setStrokeWidth(.5f);
        area.addChild(market1);
        area.addChild(market2);
        area.addChild(market3);
        table.updateLayout();
    }

    private void addChartSection(InsetBox area,TableLayout table) {
        // Rows are filled first, so markers and charts are placed from the table's state after
        // filling.
        fillRows(table);
        addMarkers(area,table);
        addCharts(area,table);
        table.updateLayout();
    }
    
    private void fillNotes(int index,TableLayout table) {
        if(index==1) { // La primera vez en el cuerpo...
            // Rows are advanced until the available height is no more than the number of note
            // lines, which leaves room for the notes on the first page.
            while(table.getAvailableHeight()>filter.size())
                table.updateLayout(); // Hasta que sobre el espacio para la leyenda...
        }
        // Each remaining note line takes one row until the page is full, and leftover lines stay
        // in filter for the next page.
        while(!filter.isEmpty()&&table.getAvailableHeight()>0) {
            table.setValue("TEXTO",filter.removeFirstLine());
            table.updateLayout();
        }
    }

    @Override
    public InsetBox pageAt(int index) {
        InsetBox result=newPage();
        TableLayout layout=new TableLayout(table);
        // The height before filling is kept so the method can tell whether the page received
        // anything.
        int available=layout.getAvailableHeight();
        result.addChild(layout);
        if(index==1) // Solo el la primera pagina...
            addChartSection(result,layout);
        fillNotes(index,layout); // Desconocida, puede ser para varias paginas...
        // Returns null when the table used no height, so a page with no rows or notes is not
        // handed out.
        return available==layout.getAvailableHeight()?null:result;
    }

}
