/*
 * Writes the VAT report's spreadsheet in its constructor: a header row, then twelve month rows
 * with income, expense, result and running total, and no totals row.
 */
package app.accounting;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.SQLException;

import lib.util.XDate;
import lib.util.XMap;

class VatRows extends ReportRowWriter {
    
    final VatIncomeExpenseBuilder report;

    VatRows(VatIncomeExpenseBuilder report,XlsxWriter out,XMap p) throws IOException,SQLException {
        super(out);
        this.report=report;
        // Slots run 0 to 11 and loadMonthlyData stores each row at its MES value, so MES must fall
        // in that range and cover all twelve slots.
        BigDecimal[] incomes=new BigDecimal[12],expenses=new BigDecimal[12]; // De 0 a 11
        BigDecimal result,rows=DecimalConstants.zero; // Previos y acumulados
        report.loadMonthlyData(p,incomes,expenses); // Cargamos los ingresos y gastos mensuales...
        write("Mes");
        write("Ingresos");
        write("Gastos");
        write("Resultado");
        write("Acumulado");
        endRow();
        for(int i=0;i<12;i++) {
            result=incomes[i].subtract(expenses[i]); // Resultado del mes...
            rows=rows.add(result); // Acumulado mensual...
            // The month name uses the slot index directly, in calendar order.
            write(XDate.getMes(i));
            write(incomes[i]);
            write(expenses[i]);
            write(result);
            write(rows);
            endRow();
        }
    }
    
    @Override
    public boolean advance() {
        return false;
    }

}
