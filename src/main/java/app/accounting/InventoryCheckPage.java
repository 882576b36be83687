/*
 * Lists INVENLIN item rows account by account, looking up each account's name in CUENTAS. Each
 * pageAt call continues from the shared query cursor. It prints a header row for each account,
 * item lines with quantity × price, and an account total when the account changes; accountTotal
 * and grandTotal carry over between pages. A page that ends in the middle of an account gets a
 * "Suma y sigue" line, and the next page opens with "Suma anterior" carrying the same sum. The
 * grand total is printed once after the last row.
 */
package app.accounting;

import client.jdbc.SQLQuery;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

class InventoryCheckPage extends PageSource {
    private SQLQuery query;
    private PreparedStatement accountNameStatement;
    private TableLayout table;
    private String currentAccount = "";
    private BigDecimal accountTotal = DecimalConstants.zero;
    private BigDecimal grandTotal = DecimalConstants.zero;
    final InventoryCheckReport owner;
    
    InventoryCheckPage(InventoryCheckReport owner,Rectangle bounds,Connection con) throws SQLException {
        super(bounds);
        this.owner = owner; 
        this.buildTable();
        // The ORDER BY on CUENTA is required: pageAt starts a new account whenever a row's CUENTA
        // differs from currentAccount, so unsorted rows would split one account into several.
        this.query = new SQLQuery(con,"SELECT CUENTA,NOMBRE,CANTIDAD,PRECIO FROM INVENLIN ORDER BY CUENTA,NOMBRE,LINEA");
        // Prepared once and reused for every account header, with only the parameter changing.
        this.accountNameStatement = con.prepareStatement("SELECT NOMBRE FROM CUENTAS WHERE CODIGO=?");
        this.query.run();                
    }
    
        private void buildTable() {
            DecimalFormatter amountFormat = new DecimalFormatter(12,2);
            DecimalFormatter priceFormat = new DecimalFormatter(10);
            Dimension size = this.getSize();
            TableLayout table = this.table = new TableLayout(size,FontStyle.body);
            table.addText("CUENTA","Cuenta",new TextFormatter(owner.settings.getMovementLevel()));
            table.addNewColumnBlock();
            table.addNewColumnBlock();            
            table.addTextOfWidth("NOMBRE","Nombre",-1);            
            table.addNewColumnBlock();            
            table.addText("CANTIDAD","Cantidad",amountFormat);  
            table.addNewColumnBlock();            
            table.addText("PRECIO","Precio",priceFormat);
            table.addNewColumnBlock();            
            table.addText("TOTAL","Total",amountFormat);
            var header = table.getColumnNames();
            table.fitWidth();
            var nb = table.getBounds("CUENTA");
            var tb = table.getBounds("TOTAL");
            // OBSERV runs from the left edge of CUENTA to the left edge of TOTAL and is
            // right-aligned, so labels such as "Total cuenta: " end just before the amount.
            table.addColumn("OBSERV",nb.x,tb.x-nb.x,HAlign.RIGHT);            
            table.layoutGroupDefault(header);            
        }

    
    @Override    
    public InsetBox pageAt(int current) throws SQLException {
        boolean updated = false;
        InsetBox page = this.newPage();
        TableLayout tb = new TableLayout(this.table);
        page.addChild(tb);
        while(tb.getAvailableHeight()>2 && this.query.hasNext()) {
            Object account = this.query.get("CUENTA");                
            // A row whose CUENTA differs from currentAccount goes to the else branch and opens a
            // new account header.
            if (currentAccount.equals(account)) {
                // Only on a page that continues an account does the first item line come after a
                // brought-forward line with the sum so far.
                if (updated==false) {
                    tb.setValue("OBSERV","Cuenta "+" "+this.currentAccount+".  Suma anterior: ");
                    tb.setValue("TOTAL",this.accountTotal);
                    tb.updateLayout();                    
                    tb.updateLayout();
                }
                BigDecimal a = this.query.getBigDecimal("CANTIDAD"); 
                BigDecimal p = this.query.getBigDecimal("PRECIO");        
                BigDecimal t = a.multiply(p);
                // Each line total goes into both the account sum and the grand total; for example
                // 3 × 12.50 adds 37.50 to each.
                this.accountTotal = this.accountTotal.add(t);
                this.grandTotal = this.grandTotal.add(t);        
                tb.setValue("NOMBRE",this.query.get("NOMBRE"));
                tb.setValue("CANTIDAD",a);
                tb.setValue("PRECIO",p);
                tb.setValue("TOTAL",t);
                tb.updateAndUnderline("NOMBRE","TOTAL");
                updated = true;
                this.query.next();
                // After moving the cursor on, the account total is printed when the data ends or
                // when the next row belongs to another account.
                boolean continua = this.query.hasNext();
                if (!continua || !this.currentAccount.equals(this.query.get("CUENTA"))) {
                    tb.setValue("OBSERV","Total cuenta: ");
                    tb.setValue("TOTAL",this.accountTotal);
                    tb.updateLayout();
                }
            } else {                            
                // A new account needs at least four free lines, or the page ends and the account
                // starts on the next page.
                if (tb.getAvailableHeight()<4) break;
                this.currentAccount = this.query.getString("CUENTA");                
                this.accountTotal = DecimalConstants.ZERO;
                this.accountNameStatement.setObject(1,this.currentAccount);
                ResultSet rsAccount = this.accountNameStatement.executeQuery();
                // The name is taken from the first matching CUENTAS row.
                rsAccount.next();
                // When the page already has rows, an empty line separates the new account from
                // them.
                if (updated==true) tb.updateLayout();
                tb.setValue("CUENTA",this.currentAccount);
                tb.setValue("NOMBRE",rsAccount.getObject(1)); 
                tb.updateAndUnderline("CUENTA","TOTAL");
                updated = true;
            }     
        }
        // Setting grandTotal to null afterwards makes this branch run at most once, on the first
        // page where the data has ended and more than two lines are free.
        if (this.grandTotal!=null && !query.hasNext() && tb.getAvailableHeight()>2)  {
            tb.updateLayout();        
            tb.setValue("OBSERV","Total inventario: ");
            tb.setValue("TOTAL",this.grandTotal);
            tb.updateLayout();
            this.grandTotal = null;
            updated = true;            
        } else if (tb.getAvailableHeight()>1 && query.hasNext() && this.currentAccount.equals(query.get("CUENTA"))) {
            tb.setValue("OBSERV","Suma y sigue: ");
            tb.setValue("TOTAL",this.accountTotal);
            tb.updateLayout();            
        }    
        return updated ? page : null;        
    }
    
}
