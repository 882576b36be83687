/*
 * Lays out the monthly balance report as printed pages. Every account takes three lines: the
 * balance per period, a running accumulation, and each period's percentage of the annual balance.
 * Period sums are gathered across pageAt calls so that, once the last account is printed, the same
 * three lines can be given for all accounts together. After that, an optional selection summary
 * follows. Both of these end blocks wait for a later page when there is too little room.
 */
package app.accounting;

import client.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;

import lib.util.XDate;

class MonthlyBalanceTable extends PageSource {

	private SQLQuery query;
    private TableLayout table;
    private ArrayList headers;
    private DataRow params;
    
    /**
     * Each entry is the summed balance of one period over all printed accounts. The entries are
     * set to zero in the constructor.
     */
    private BigDecimal yearTotals[] = new BigDecimal[14];
    /**
     * Set once an account is printed and cleared after the total block, so the totals print only
     * once and the selection block can follow them.
     */
    private boolean hasRows = false;
     
    final MonthlyBalanceReport owner;
    
    MonthlyBalanceTable(MonthlyBalanceReport owner, Rectangle pageSize, Connection dbase, DataRow params)
    		throws SQLException{
    	
    	super(pageSize);
    	
        this.owner = owner;
        this.params = params;
        
        buildColumns();

        query = owner.runQuery(dbase, params);
        
        Arrays.fill(yearTotals, DecimalConstants.zero);
        
    }
    
    private void buildColumns(){

        // Nine digits with two decimals keeps the sixteen columns narrower than the account
        // balance listing's twelve.
        DecimalFormatter ed = new DecimalFormatter(9,2);
        TableLayout table = this.table = new TableLayout(getSize(),FontStyle.varSize9Narrow80);
 
        table.addText("CODIGO", "Código", new TextFormatter(owner.context.getMovementLevel()) );
        table.addNewColumnBlock();
        table.addTextOfWidth("NOMBRE","Nombre",-1);
        table.addSpacer(4);
        table.addText("SALDO0","Apertura",ed);
        table.addSpacer(4);
        
        for(int i=1;i<=12;i++){
            table.addText("SALDO"+i,XDate.getMes(i-1),ed);
            table.addSpacer(4);
        }
        
        table.addText("SALDO13","Sig. ejercicio",ed);
                                                                                                                                                                            

        // Only the data columns are captured, before TEXTO, SUBTOTAL and TOTAL are added, so only
        // these names form the group header.
        headers = table.getColumnNames();
        
        table.fitWidth();
        
        table.addColumn("TEXTO",FontStyle.ROW,-1);
        table.fitWidth();
                                                                                                                                                                            
        Rectangle nameWidth = table.getBounds("NOMBRE");
        // SUBTOTAL and TOTAL take the x position and width of NOMBRE, so their labels sit under
        // the name column.
        table.addColumn("SUBTOTAL", nameWidth.x, nameWidth.width, HAlign.RIGHT);

        table.fitWidth();
        
        table.addColumn("TOTAL", FontStyle.TOTAL, nameWidth.x, nameWidth.width, HAlign.RIGHT);

    }
    
    
    @Override
    public InsetBox pageAt(int page){
    	
    	int i;
    	boolean detail = false;
        InsetBox pageinfo = newPage();
        TableLayout group = new TableLayout(this.table);
        // Unlike AccountBalanceTable, the group header layout is applied to each page's copy.
        group.layoutGroupDefault(headers);
        pageinfo.addChild(group);
      
        // An account needs more than two free lines, because it prints three.
        while (query.hasNext() && group.getAvailableHeight() > 2)
        {
        	BigDecimal annuallyBalance, monthlyBalance;
        	annuallyBalance=monthlyBalance=DecimalConstants.zero;
            BigDecimal balances[] = new BigDecimal[14];
            
            Arrays.fill(balances, DecimalConstants.zero);
            
            for(i=0;i<14;i++){
                // Each period balance is debit minus credit, and it is also added into the shared
                // annual sums.
                balances[i] = query.getBigDecimal("DEBE"+i).subtract(query.getBigDecimal("HABER"+i));
                yearTotals[i] = yearTotals[i].add(balances[i]); 
            }
            
            group.setValue("CODIGO", (query.getString("CODIGO")));
            group.setValue("NOMBRE", (query.getString("NOMBRE")));
            
 
            // Imprimir el saldo de cada columna:
            for(i=0;i<14;i++){
            	group.setValue("SALDO"+i,balances[i]);
            }
            
            group.updateLayout();

            
            group.setValue("SUBTOTAL","Acumulado:");      

            // Ahora los saldos acumulados para cada columna:
            for(i=0;i<14;i++){
            	// The running sum builds up column by column; for example, balances 100, -30 and
            	// 50 accumulate to 100, 70 and 120. After period 13 it holds the account's full
            	// annual balance.
            	monthlyBalance = monthlyBalance.add(balances[i]);
            	if(i==13)
            		annuallyBalance=monthlyBalance;
            	group.setValue("SALDO"+i,monthlyBalance);
            }
            
			// Porcentajes sobre el total anual:
			
            group.updateLayout();
            
            group.setValue("SUBTOTAL","% sobre total anual:");      

            // Porcentajes sobre el total anual:

            for(i=0;i<13;i++){
            
            	BigDecimal percentage=DecimalConstants.zero;
            	
            	// The percentage is rounded HALF_UP to two decimals; for example, 70 × 100 / 280
            	// gives 25.00. It stays zero when the balance or the annual total is zero, so
            	// there is never a division by zero. Period 13 gets no percentage, because the
            	// loop stops at 12.
            	if(balances[i].signum()!=0 && annuallyBalance.signum()!=0)
                	percentage = balances[i].multiply(DecimalConstants.HUNDRED).divide(annuallyBalance,2,RoundingMode.HALF_UP);
            	
            	group.setValue("SALDO"+i,percentage);
            
            }
  
			// The underline runs from CODIGO through SALDO13.
			group.updateAndUnderline("CODIGO", "SALDO13");
      
            hasRows=true;
            detail=true;

            query.next();
                   
        }
        
        
        // Línea TOTAL
        
        if(hasRows && !query.hasNext() && group.getAvailableHeight() > 2){
        	// The total block runs only after the last account and only with more than two free
        	// lines. Otherwise hasRows stays true, and the next pageAt call, whose loop has no
        	// rows left, prints it there.
        	BigDecimal monthlyBalance, annuallyBalance;
        	monthlyBalance=annuallyBalance=DecimalConstants.zero;

            group.setValue("TOTAL", "Total:");
         	
            for(i=0;i<14;i++){
            	group.setValue("SALDO"+i,yearTotals[i]);
            } 
         
            group.updateLayout();
            
            group.setValue("TOTAL", "Acumulado:");      

            // Ahora los saldos acumulados para cada columna de la última línea:
            for(i=0;i<14;i++){
                monthlyBalance = monthlyBalance.add(yearTotals[i]);
                if(i==13)
                	annuallyBalance=monthlyBalance;
                group.setValue("SALDO"+i,monthlyBalance);
            }
            
            group.updateLayout();
            
            group.setValue("TOTAL", "% sobre total anual: ");      

            for(i=0;i<13;i++){
            	BigDecimal percentage=DecimalConstants.zero;
            	
            	if(yearTotals[i].signum()!=0 && annuallyBalance.signum()!=0)
            		percentage = yearTotals[i].multiply(DecimalConstants.HUNDRED).divide(annuallyBalance,2,RoundingMode.HALF_UP);
            	group.setValue("SALDO"+i,percentage);
            }
            
            // Clearing hasRows allows the selection block to print in this same call.
            hasRows=false;
            detail=true;
        }
        
        if(!hasRows && !query.hasNext() && params.getBooleanByName("SELECCION") ){
        	
        	// Línea de parámetros seleccionados en el formulario:
        	
        	int nRow=3;
        	// Three lines are needed, plus one for each account bound present. With both DESDE and
        	// HASTA set, five lines are needed. If they don't fit, SELECCION stays true and the
        	// block is tried on the next page.
        	if(!params.isNullByName("DESDE"))
        		nRow++;
        	if(!params.isNullByName("HASTA"))
        		nRow++;
            if(group.getAvailableHeight()>=nRow){
            	
            	group.updateLayout();  
            	group.setValue("TEXTO", "SELECCION:");

            	if(!params.isNullByName("DESDE"))
            		group.setValue("TEXTO","Cuenta inicio: "+params.getValueByName("DESDE") + "  " + params.getValueByName("DESDE_NOM"));
         	
            	if(!params.isNullByName("HASTA"))
            		group.setValue("TEXTO","   Cuenta fin: "+params.getValueByName("HASTA") + "  " + params.getValueByName("HASTA_NOM"));
            
            	group.setValue("TEXTO","        Nivel: "+params.getValueByName("NIVEL"));

            	detail=true;
            	params.setValueByName("SELECCION", false);
            }
        	
        }
        
        // A call that printed no account, totals or selection returns null.
        if(detail) return pageinfo;
        else return null;

    }


}
