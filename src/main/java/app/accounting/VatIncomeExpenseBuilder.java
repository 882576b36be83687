/*
 * Builds the VAT-based income and expense report. mapOf adds the output and input VAT series
 * selections to the parameter map, and the result methods give the printed pages, footer and
 * spreadsheet. loadMonthlyData fills monthly amounts from a stored procedure.
 */
package app.accounting;

import client.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.SQLException;

import lib.util.XMap;

public class VatIncomeExpenseBuilder extends ReportBuilder {
    
    private VatIncomeExpenseReport parent;
    
    public VatIncomeExpenseBuilder() {}
    
    public VatIncomeExpenseBuilder(VatIncomeExpenseReport parent) {
        this.parent=parent;
    }
    
    @Override
    public XMap mapOf(DataRow row) {
        XMap map=super.mapOf(row);
        // These keys are the ones loadMonthlyData binds as procedure parameters.
        map.put("IVASREP_BOOLEAN",parent.outputVatSelector.getSelected());
        map.put("IVASREP_CODIGOS",parent.outputVatSelector.getValues());
        map.put("IVASSOP_BOOLEAN",parent.inputVatSelector.getSelected());
        map.put("IVASSOP_CODIGOS",parent.inputVatSelector.getValues());
        return map;
    }
    
    @Override
    public PageSource buildResult(Rectangle r,XMap map) throws SQLException {
        // The printed pages come from MonthlyResultPage, not from IncomeExpenseGraphic.
        return new MonthlyResultPage(this,r,map);
    }

    @Override
    public PageSource newResult(Rectangle r,XMap map) {
        String title=map.getString("TITULO");
        return new PageFooter(r,getName(),title+" en "+map.get("ANYO"));
    }
    
    @Override
    public ReportRowWriter buildReport(XlsxWriter out,XMap map) throws IOException,SQLException {
        return new VatRows(this,out,map);
    }

    void loadMonthlyData(XMap p,BigDecimal[] incomes,BigDecimal[] expenses) throws SQLException {
        try(SQLQuery query=createQuery("CALL INF_INGRESOS_GASTOS_IVA (?,?,?,?,?,?)")) {
            int i=1;
            query.set(i++,p.get("ANYO"));
            // IVAINCL carries the VAT-included checkbox value, and the six values follow the
            // placeholders' order.
            query.set(i++,p.get("IVAINCL"));
            query.set(i++,p.get("IVASREP_BOOLEAN")); 
            query.set(i++,p.get("IVASREP_CODIGOS"));
            query.set(i++,p.get("IVASSOP_BOOLEAN"));
            query.set(i++,p.get("IVASSOP_CODIGOS"));
            query.run();
            while(query.hasNext()) {
                // MES is used directly as the array index with no month translation, so the
                // caller's arrays must be sized for the values it returns.
                int month=query.getInt("MES");
                incomes[month]=query.getBigDecimal("INGRESOS");
                expenses[month]=query.getBigDecimal("GASTOS");
                query.next();
            }
        }
    }
    
}
