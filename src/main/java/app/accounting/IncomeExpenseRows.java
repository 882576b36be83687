/*
 * Writes the spreadsheet version of the report in its constructor: a header row, then one row for
 * each month 1 to 12 with income, expense, result and running total.
 */
package app.accounting;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.SQLException;

import lib.util.XDate;
import lib.util.XMap;

class IncomeExpenseRows extends ReportRowWriter {
    
    final IncomeExpenseSpec report;

    IncomeExpenseRows(IncomeExpenseSpec report,XlsxWriter out,XMap p) throws IOException,SQLException {
        super(out);
        this.report=report;
        int[] months=new int[13]; // De 1 a 12
        BigDecimal[] incomes=new BigDecimal[13],expenses=new BigDecimal[13]; // De 1 a 12
        BigDecimal result,rows=DecimalConstants.zero; // Previos y acumulados
        report.loadMonthlyData(p,months,incomes,expenses); // Cargamos los ingresos y gastos mensuales...
        write("Mes");
        write("Ingresos");
        write("Gastos");
        write("Resultado");
        write("Acumulado");
        endRow();
        for(int i=1;i<=12;i++) {
            // Every slot from 1 to 12 must have been filled by loadMonthlyData, since each one is
            // read here.
            result=incomes[i].subtract(expenses[i]); // Resultado del mes...
            rows=rows.add(result); // Acumulado mensual...
            write(XDate.getMes(months[i]));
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
