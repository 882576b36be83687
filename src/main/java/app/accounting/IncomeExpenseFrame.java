/*
 * Builds the parameter window of the income and expense report: a year, three colours and a title
 * bound to record columns, with the report's two account filter panels and button panel below
 * them. The column names are the keys read later: ANYO and TITULO for the query and footer, and
 * INGRESOS, GASTOS and RESULTADO as the chart colours.
 */
package app.accounting;
import java.sql.SQLException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;

class IncomeExpenseFrame extends ReportWindow {
   
    private IntegerField yearField=new IntegerField(4,false);
    private ColorField incomeField=new ColorField(),expenseField=new ColorField(),resultField=new ColorField();
    private ValidatedTextField titleField=new ValidatedTextField(40);
    
    final IncomeExpenseReport context;
    
    public IncomeExpenseFrame(IncomeExpenseReport context) {
        super(context);
        this.context=context;
        setResizable(true);
        bindColumns();
        buildLayout();
    }
    
    private void bindColumns() {
        DataRow row=getRecord();
        row.setValueByName("ANYO",yearField);
        row.setValueByName("INGRESOS",incomeField);
        row.setValueByName("GASTOS",expenseField);
        row.setValueByName("RESULTADO",resultField);
        row.setValueByName("TITULO",titleField);
        // The year starts from the company settings value, and the colours default to light blue,
        // orange and purple given as packed RGB ints.
        storeValue(yearField,context.context.getStartDays());
        setDefaultValue(incomeField,new Color(191,223,255).getRGB());
        setDefaultValue(expenseField,new Color(255,223,191).getRGB());
        setDefaultValue(resultField,new Color(223,191,223).getRGB());
        storeValue(titleField,"Ingresos y gastos");
        // Only the three colour fields are registered through addExtraValue.
        addExtraValue(incomeField);
        addExtraValue(expenseField);
        addExtraValue(resultField);
    }

    private void buildLayout() {
        GridFormPanel fv=new GridFormPanel();
        fv.setBorder(new LabeledBorder());
        fv.addFieldRow("Año:",yearField);
        fv.addLabeledComponent("  Ingresos:",incomeField);
        fv.addLabeledComponent("  Gastos:",expenseField);
        fv.addLabeledComponent("  Resultado:",resultField);
        fv.addVerticalSpace(4);
        fv.addFieldRow("Titulo:",titleField);
        LinearPanel fo=new LinearPanel(false);
        // The panels are taken from the report job itself, so IncomeExpenseSpec.mapOf reads the
        // same selections shown here.
        fo.add(context.incomeAccounts,1);
        fo.add(context.expenseAccounts,1);
        getContentPane().add(fv,BorderLayout.NORTH);
        getContentPane().add(fo,BorderLayout.CENTER);
        getContentPane().add(context.createPanel(true),BorderLayout.SOUTH);
    }

    /**
     * After the base resetRecord, both account filters are reset so each run starts from their initial
     * selection.
     */
    @Override
    public void resetRecord() throws SQLException,EOFException,FileNotFoundException,InterruptedIOException,UnsupportedEncodingException,SocketException {
        super.resetRecord();
        context.incomeAccounts.reset();
        context.expenseAccounts.reset();
    }
    
}
