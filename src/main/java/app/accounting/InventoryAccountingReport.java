/*
 * Report job for the accounting inventory. It keeps the company settings so the dialog can read
 * its margin default, opens that dialog while it is being constructed, and builds an
 * InventoryAccountingModel named with getOwnerName().
 */
package app.accounting;

public class InventoryAccountingReport extends ReportJob {
    CompanySettings settings;
    
    public InventoryAccountingReport(ApplicationWindow window,CompanySettings settings) {
        super(window,"Inventario contable");
        this.settings = settings;      
         new InventoryAccountingDialog(this);                
    }
    
 
    
    @Override
    public ReportBuilder createLayout() {
        ReportBuilder model = new InventoryAccountingModel();
        model.setName(this.getOwnerName());
        return model;
    }    
}
