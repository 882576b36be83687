/*
 * Supplies the pages of the accounting inventory report. buildResult creates an
 * InventoryAccountingPage, which calls runQuery for its rows, and newResult builds the page footer
 * from the settings keys that the dialog fills in.
 */
package app.accounting;

import client.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.sql.SQLException;

import lib.util.XMap;

public class InventoryAccountingModel extends ReportBuilder {
 
    @Override
    public PageSource buildResult(Rectangle bounds,XMap settings) throws SQLException {
        return new InventoryAccountingPage(this,bounds);
    }
    
    @Override
    public PageSource newResult(Rectangle bounds,XMap settings) {
        String name = this.getName();
        String title = settings.getString("TITULO");
        var date = settings.getDate("FECHAINF");
        int start = settings.getInteger("PAGINI");
        int margin = settings.getInteger("MARGENIZQ");
        return new PageFooter(bounds,name,title,date,start,margin);
    } 
    
    /**
     * Returns the query already executed, so the page can read its cursor row by row straight
     * away.
     */
    final SQLQuery runQuery() throws SQLException {
        SQLQuery query = this.createQuery("CALL INF_INVENTARIO_CONTABLE");
        query.run();
        return query;         
    }  
}
