/*
 * Splits the rows of the inventory stored procedure into pages of a grouped table. The TIPO column
 * of each row selects how it is handled: G opens a group, C writes a bold line whose VALOR is
 * added to the group total, M blanks the NOMBRE text before writing, and L writes an item line
 * with quantity, price and a computed total. buildTable defines a header layout and an item layout
 * in one table, and pageAt switches between them. The query cursor, the current group name and
 * groupTotal persist from one pageAt call to the next; groupTotal becomes null once the group
 * total has been written.
 */
package app.accounting;

import client.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;

class InventoryAccountingPage extends PageSource {
    private SQLQuery query;
    private TableLayout table;
    private ArrayList groupLines;
    private String currentGroup;
    private BigDecimal groupTotal;
    final InventoryAccountingModel owner;
    
    InventoryAccountingPage(InventoryAccountingModel owner,Rectangle bounds) throws SQLException {
        super(bounds);
        this.owner = owner; 
        this.buildTable();
        this.query = owner.runQuery();
        owner.setQuery(this.query);
        this.advanceGroup();               
    }
    
        private void buildTable() {
            DecimalFormatter amountFormat = new DecimalFormatter(12,2);
            DecimalFormatter quantityFormat = new DecimalFormatter(9,2);
            DecimalFormatter priceFormat = new DecimalFormatter(7);
            // The B-prefixed and TOTGRUPO columns reuse the x position and width of NOMBRE or
            // SALDO, so bold lines and the "Total:" label print in the same place as the plain
            // columns.
            TableLayout tb = this.table = new TableLayout(this.getSize(),FontStyle.title);
            tb.addColumn("GRUPO",FontStyle.header,-1,HAlign.CENTER);
            tb.fitWidth();
            tb.addTextOfWidth("NOMBRE","Nombre",-1);
            tb.addNewColumnBlock();
            tb.addText("SALDO","Saldo",amountFormat);
            // The columns defined up to here form the header layout that each page starts with.
            var header = tb.getColumnNames();
            tb.fitWidth();
            var nb = tb.getBounds("NOMBRE");
            // b+"SALDO" gives BSALDO, the column that writeGroupTotal fills.
            String b = "B";
            tb.addColumn(b+"NOMBRE",FontStyle.bold,nb.x,nb.width);            
            tb.addColumn("TOTGRUPO",FontStyle.bold,nb.x,nb.width,HAlign.RIGHT);
            var sb = tb.getBounds("SALDO");
            tb.addColumn(b+"SALDO",FontStyle.bold,sb.x,sb.width,HAlign.RIGHT);
            tb.setValueIfPresent(b+"SALDO",amountFormat);
            tb.fitWidth();
            tb.addSpacer(sb.width);
            tb.addTextOfWidth("LINEA","Nombre",-1);            
            tb.addNewColumnBlock();            
            tb.addText("CANTIDAD","Cantidad",quantityFormat);  
            tb.addNewColumnBlock();            
            tb.addText("PRECIO","Precio",priceFormat);
            tb.addNewColumnBlock();            
            tb.addText("TOTAL","Total",amountFormat);
            tb.addSpacer(sb.width);
            // The item columns and both spacers are captured as groupLines; pageAt switches to
            // them when the first L row of a run arrives.
            this.groupLines = tb.getColumnNames(); 
            tb.fitWidth();
            tb.layoutGroupDefault(header);            
        }

    private void advanceGroup() {
        // Acts only when the cursor is on a G row: it consumes that row and resets the total to
        // zero. Otherwise currentGroup and groupTotal stay as they were.
        if (this.query.hasNext() && this.query.getString("TIPO").equals("G")) {    
            this.currentGroup = this.query.getString("NOMBRE");
            this.query.next();
            this.groupTotal = DecimalConstants.zero;
         
        }    
    }    
    
    private void writeGroupTotal(TableLayout tb) {
        tb.updateLayout();        
        tb.setValue("TOTGRUPO","Total:");
        tb.setValue("BSALDO",this.groupTotal);
        tb.updateAndUnderline("BSALDO","BSALDO");    
        // Null marks the total as written, so the end-of-data check in pageAt cannot write it a
        // second time.
        this.groupTotal = null;
    }
    
    @Override    
    public InsetBox pageAt(int current)  {
        boolean updated = false;
        boolean total = false;
        InsetBox page = this.newPage();
        // Each page works on a copy of the template table, so every page starts again with the
        // header layout.
        TableLayout tb = new TableLayout(this.table);
        page.addChild(tb);
        tb.updateLayout();        
        // The current group name is repeated at the top of every page, including pages that
        // continue a group.
        tb.setValue("GRUPO",this.currentGroup);
        tb.updateLayout();
        tb.updateLayout();        
        while(tb.getAvailableHeight()>0 && this.query.hasNext()) {
            String type = this.query.getString("TIPO");            
            if (type.equals("G")) {
                // A G row always ends the page. With more than one line free, the previous group's
                // total is written and the next group is opened; otherwise the row stays unread
                // and the next page handles it. Either way each group starts on a new page.
                if (tb.getAvailableHeight()>1) {
                    updated = true;
                    writeGroupTotal(tb);
                    this.advanceGroup();
                }
                break;
            }
            String p = "";
            if (type.equals("C")) p = "B";
            else if (type.equals("M"))   
                tb.setText("NOMBRE","            ");                        
            if (type.equals("L")) {
                // The total flag records that the item layout is active. The first L row of a run
                // needs more than three free lines, or the page ends; every non-L row clears the
                // flag so the next L run switches layout again.
                if (total==false) {
                    if (tb.getAvailableHeight()<=3) break;
                    total = true;
                    if (updated) tb.updateLayout();
                    tb.layoutGroupDefault(this.groupLines);
                } 
                BigDecimal cantidad = this.query.getBigDecimal("CANTIDAD"); 
                BigDecimal precio = this.query.getBigDecimal("VALOR");        
                // The line total is quantity × price with the scales added; for example 2.50 ×
                // 4.00 gives 10.0000, which the two-decimal formatter prints.
                BigDecimal total2 = cantidad.multiply(precio); 
                tb.setValue("LINEA",this.query.get("NOMBRE"));
                tb.setValue("CANTIDAD",cantidad);
                tb.setValue("PRECIO",precio);
                tb.setValue("TOTAL",total2); 
                tb.updateAndUnderline("LINEA","TOTAL");  
            } else {
                total = false;
                BigDecimal valor = this.query.getBigDecimal("VALOR");            
                tb.setValue(p+"NOMBRE",this.query.get("NOMBRE"));
                tb.setValue(p+"SALDO",valor);
                tb.updateAndUnderline("NOMBRE","SALDO");
                // Only C rows add to the group total; plain and M rows are printed but not summed.
                if (type.equals("C")) this.groupTotal = this.groupTotal.add(valor);                                  
            }                 
            updated = true;
            this.query.next(); 
        }    
        var available = tb.getAvailableHeight(); 
        // After the last row, the open group's total is written if more than one line is free. The
        // null check stops a later call from repeating it.
        if (available>1 && !query.hasNext() && this.groupTotal!=null)  {
            updated = true;
            this.writeGroupTotal(tb);        
         } 
         // A page with nothing written returns null.
         return updated ? page : null;        
    }
}
