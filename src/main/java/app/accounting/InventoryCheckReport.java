/*
 * Report job for the inventory check listing. It keeps the company settings, whose movement level
 * sets the width of the account column in InventoryCheckPage, and builds that page source from the
 * given connection.
 */
package app.accounting;

import java.awt.Rectangle;
import java.sql.Connection;
import java.sql.SQLException;

public class InventoryCheckReport extends ReportJob {
    CompanySettings settings;
    
    public InventoryCheckReport(ApplicationWindow window,CompanySettings settings) {
        super(window,"Listado de comprobación de inventario");
        this.settings = settings;        
    }
    
    @Override
    public PageSource createPage(Rectangle bounds,Connection con,DataRow options) throws SQLException {
        return new InventoryCheckPage(this,bounds,con);
    }          
}
