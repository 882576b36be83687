/*
 * Builds the options form for the accounting inventory report. It binds four input fields to the
 * record columns TITULO, FECHAINF, PAGINI and MARGENIZQ, which are the keys
 * InventoryAccountingModel.newResult reads. It then fills in defaults (the owner's title, the
 * current date, page 1 and a margin taken from the company settings counter) and lays the fields
 * out in a grid panel.
 */
package app.accounting;

import lib.util.ValueHolder;
import lib.util.XDate;

class InventoryAccountingDialog extends ReportWindow {
    private ValidatedTextField title = new ValidatedTextField(40);
    private DateField date = new DateField();
    private IntegerField pageNumber = new IntegerField(5);
    private IntegerField margin = new IntegerField(3);
    final InventoryAccountingReport owner;
 
    InventoryAccountingDialog(InventoryAccountingReport owner) {
        super(owner);
        this.owner = owner;  
        // The columns must be bound before storeValue runs, so that each default lands in the
        // record column the model reads later.
        DataRow r = this.getRecord();
        r.setColumn("TITULO",this.title);
        r.setColumn("FECHAINF",this.date);
        r.setColumn("PAGINI",this.pageNumber);
        r.setColumn("MARGENIZQ",this.margin);
        this.storeValue(this.title,owner.getTitle());
        this.storeValue(this.date, XDate.CURRENT);
        this.storeValue(this.pageNumber,Integer.valueOf(1));
        this.storeValue(this.margin,Integer.valueOf(owner.settings.getCounter()));
        GridFormPanel panel = new GridFormPanel();
        panel.addLabelSpanned("Opciones de página",2);
        panel.newRow();                
        panel.addFieldRow("Título:",this.title);
        panel.addFieldWithText("Fecha:",this.date,"  Página inicio:");
        panel.addComponent(this.pageNumber);
        panel.addFieldWithText("Margen:",this.margin,"milímetros a la izquierda");
        this.getContentPane().add(panel);
    }
}
