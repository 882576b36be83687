/*
 * Connects the income and expense report to its outputs. mapOf adds the two account filter
 * selections to the parameter map; buildResult and newResult give the printed pages and footer,
 * and buildReport gives the spreadsheet. loadMonthlyData runs one stored procedure with those
 * parameters and fills caller-supplied 13-slot arrays, which both outputs use.
 */
package app.accounting;

import client.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.GregorianCalendar;

import lib.util.XMap;

public class IncomeExpenseSpec extends ReportBuilder {
    
    private IncomeExpenseReport context;
    private CompanySettings settings;
    
    public IncomeExpenseSpec() {}
    
    public IncomeExpenseSpec(IncomeExpenseReport context) {
        this.context=context;
        settings=context.context;
    }
    
    @Override
    public XMap mapOf(DataRow row) {
        XMap map=super.mapOf(row);
        map.put("CTASINGRESOS_BOOLEAN",context.incomeAccounts.getSelected());
        map.put("CTASINGRESOS_CODIGOS",context.incomeAccounts.getValues());
        map.put("CTASGASTOS_BOOLEAN",context.expenseAccounts.getSelected());
        map.put("CTASGASTOS_CODIGOS",context.expenseAccounts.getValues());
        return map;
    }
    
    @Override
    public PageSource buildResult(Rectangle r,XMap map) throws SQLException {
        // The no-argument constructor leaves settings null, so it is loaded from the connection
        // before loadMonthlyData needs it.
        if(settings==null)
            settings=new CompanySettings(getConnection());
        return new IncomeExpenseGraphic(this,r,map);
    }

    @Override
    public PageSource newResult(Rectangle r,XMap map) {
        String title=map.getString("TITULO");
        // The footer text is the TITULO value, the word en and the ANYO value.
        return new PageFooter(r,getName(),title+" en "+map.get("ANYO"));
    }
    
    @Override
    public ReportRowWriter buildReport(XlsxWriter out,XMap map) throws IOException,SQLException {
        return new IncomeExpenseRows(this,out,map);
    }
    
    void loadMonthlyData(XMap p,int[] months,BigDecimal[] incomes,BigDecimal[] expenses) throws SQLException {
        GregorianCalendar calendar=new GregorianCalendar();
        try(SQLQuery query=createQuery("CALL INF_INGRESOS_GASTOS (?,?,?,?,?)")) {
            int i=1;
            // The five values are bound in the order of the procedure's placeholders.
            query.set(i++,p.get("ANYO"));
            query.set(i++,p.get("CTASINGRESOS_BOOLEAN"));
            query.set(i++,p.get("CTASINGRESOS_CODIGOS"));
            query.set(i++,p.get("CTASGASTOS_BOOLEAN"));
            query.set(i++,p.get("CTASGASTOS_CODIGOS"));
            query.run();
            while(query.hasNext()) {
                int month=query.getInt("PERIODO");
                // PERIODO serves both as the array slot and as the period passed to
                // settings.getDate; the calendar turns that date into a zero-based month, so rows
                // keep period order but carry the real month for labels.
                calendar.setTime(settings.getDate(month));
                months[month]=calendar.get(GregorianCalendar.MONTH);
                incomes[month]=query.getBigDecimal("INGRESOS");
                expenses[month]=query.getBigDecimal("GASTOS");
                query.next();
            }
        }
    }

}
