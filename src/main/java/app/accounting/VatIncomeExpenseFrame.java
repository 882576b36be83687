/*
 * Builds the parameter window of the VAT income and expense report. It binds a year, a
 * VAT-included flag, three colours and a title to record columns, and places the report job's
 * output and input VAT series panels beneath them.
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

/**
 * Same form as the plain report plus a VAT-included checkbox; the field names are the keys
 * VatIncomeExpenseBuilder reads.
 */
class VatIncomeExpenseFrame extends ReportWindow {
    
    private IntegerField yearField=new IntegerField(4,false);
    private ObjectCheckBox vatIncludedField=new ObjectCheckBox("IVA incluido");
    private ColorField incomeField=new ColorField(),expenseField=new ColorField(),resultField=new ColorField();
    private ValidatedTextField titleField=new ValidatedTextField(40);
    
    final VatIncomeExpenseReport parent;
    
    VatIncomeExpenseFrame(VatIncomeExpenseReport parent) {
        super(parent);
        this.parent=parent;
        setResizable(true);
        bindFields();
        buildLayout();
    }
    
    private void bindFields() {
        DataRow row=getRecord();
        row.setValueByName("ANYO",yearField);
        // IVAINCL is the key that VatIncomeExpenseBuilder binds as the second procedure parameter.
        row.setValueByName("IVAINCL",vatIncludedField);
        row.setValueByName("INGRESOS",incomeField);
        row.setValueByName("GASTOS",expenseField);
        row.setValueByName("RESULTADO",resultField);
        row.setValueByName("TITULO",titleField);
        // The year starts from the settings value, and the colours default to the same light blue,
        // orange and purple as the plain report.
        storeValue(yearField,parent.settings.getStartDays());
        setDefaultValue(incomeField,new Color(191,223,255).getRGB());
        setDefaultValue(expenseField,new Color(255,223,191).getRGB());
        setDefaultValue(resultField,new Color(223,191,223).getRGB());
        storeValue(titleField,"IVA - Ingresos y gastos");
        // Only the colour fields go through addExtraValue; the year, flag and title do not.
        addExtraValue(incomeField);
        addExtraValue(expenseField);
        addExtraValue(resultField);
    }

    private void buildLayout() {
        GridFormPanel fv=new GridFormPanel();
        fv.setBorder(new LabeledBorder());
        fv.addFieldRow("Año:",yearField);
        // The checkbox row has a blank label, and the checkbox shows its own text.
        fv.addLabeledComponent("  ",vatIncludedField);
        fv.addLabeledComponent("  Ingresos:",incomeField);
        fv.addLabeledComponent("  Gastos:",expenseField);
        fv.addLabeledComponent("  Resultado:",resultField);
        fv.addVerticalSpace(4);
        fv.addFieldRow("Titulo:",titleField);
        LinearPanel fo=new LinearPanel(false);
        // The panels belong to the report job, whose builder reads their selections in mapOf.
        fo.add(parent.outputVatSelector,1);
        fo.add(parent.inputVatSelector,1);
        getContentPane().add(fv,BorderLayout.NORTH);
        getContentPane().add(fo,BorderLayout.CENTER);
        getContentPane().add(parent.createPanel(true),BorderLayout.SOUTH);
    }

    /**
     * Both VAT series filters are reset after the base resetRecord.
     */
    @Override
    public void resetRecord() throws SQLException,EOFException,FileNotFoundException,InterruptedIOException,UnsupportedEncodingException,SocketException {
        super.resetRecord();
        parent.outputVatSelector.reset();
        parent.inputVatSelector.reset();
    }

}
