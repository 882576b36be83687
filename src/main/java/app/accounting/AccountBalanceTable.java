/*
 * Lays out the account balance listing as printed pages. The constructor builds a template of six
 * data columns, plus a full-width TEXTO line and a right-aligned TOTAL label over the name column,
 * then runs the query. Each pageAt call copies the template and continues from the shared cursor.
 * Pages after the first open with a carried-forward line, detail rows follow while four running
 * totals are kept, and the page closes with a subtotal or the grand total. Once the rows run out
 * and space allows, the selection block is printed, one time only.
 */
package app.accounting;

import client.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;

class AccountBalanceTable extends PageSource {

	private SQLQuery query;
    private TableLayout table;
    private ArrayList headers;
    
    private DataRow params;
    
    /**
     * These running totals are never reset. They accumulate over every pageAt call, so each
     * instance produces a single listing.
     */
    private BigDecimal totalDebit = DecimalConstants.zero;
    private BigDecimal totalSaldo = DecimalConstants.zero;
    private BigDecimal totalCredit = DecimalConstants.zero;
    private BigDecimal totalCurrent = DecimalConstants.zero;
     
    final AccountBalanceListing owner;
    
    AccountBalanceTable(AccountBalanceListing owner, Rectangle pageSize, Connection dbase, DataRow params)
    		throws SQLException{
    	
    	super(pageSize);
    	
        this.owner = owner;
        
    	// params must be assigned before buildColumns, because buildColumns reads FECHAFIN from
    	// it.
    	this.params = params;
    	
        buildColumns();

        query = owner.runQuery(dbase, params);
    	
    }
    
    private void buildColumns(){

        DecimalFormatter ed = new DecimalFormatter(12,2);	
        // The template is kept in the field, and pageAt copies it for each page.
        TableLayout table = this.table = new TableLayout(getSize(),FontStyle.HEADER);
 
        table.addText("CODIGO", "Código", new TextFormatter(owner.context.getMovementLevel()) );
        table.addNewColumnBlock();
        table.addNewColumnBlock();
        table.addTextOfWidth("NOMBRE","Nombre",-1);
        table.addNewColumnBlock();
        table.addText("DEBE","Debe",ed);
        table.addText("HABER","Haber",ed);
        table.addText("SALDO","Saldo",ed);
        table.addText("ACTUAL","Saldo actual",ed);
      
        // The names are captured before TEXTO and TOTAL are added. That way only the six data
        // columns are filled from the query and used as the group header.
        headers = table.getColumnNames();
        
        table.fitWidth();
        
        table.addColumn("TEXTO",FontStyle.ROW,-1);
        table.fitWidth();
                                                                                                                                                                            
        Rectangle nameWidth = table.getBounds("NOMBRE");
        // TOTAL takes the x position and width of NOMBRE, so the labels line up under the name
        // column.
        table.addColumn("TOTAL", nameWidth.x, nameWidth.width, HAlign.RIGHT);
        // Precondition: FECHAFIN must hold a date. The options window stores a default date in it.
        table.setValue("TEXTO", "Hasta  " + params.getDate("FECHAFIN").getDMY());
        table.updateLayout();
        
        table.updateLayout();
        
        table.layoutGroupDefault(headers);
    }
    
    
    @Override
    public InsetBox pageAt(int page){
    	
    	boolean detail = false;
        InsetBox pageinfo = newPage();
        // Each page works on a copy, so rows written here never reach the shared template.
        TableLayout group = new TableLayout(this.table);
        
        pageinfo.addChild(group);

        // Hacemos una entrada al subtotal en la página siguientes a la primera
        if(page>1 && query.hasNext()){
        	// The carried-forward line is only written when page is greater than 1 and rows
        	// remain. A page reached after the last row skips it.
        	group.setValue("TOTAL", "Suma anterior:");
       	
        	group.setValue("DEBE", totalDebit);
        	group.setValue("HABER", totalCredit);
        	group.setValue("SALDO", totalSaldo);
        	group.setValue("ACTUAL",totalCurrent);
        	group.updateLayout();
        	group.updateLayout();
        }
      
        // The loop stops while more than two lines are still free, which keeps room for the
        // closing subtotal line.
        while (group.getAvailableHeight() > 2 && query.hasNext())
        {
        	detail=true;

        	ReportJob.fillFromQuery(query,headers,group);
        	
        	totalDebit = totalDebit.add(query.getBigDecimal("DEBE"));
        	totalCredit = totalCredit.add(query.getBigDecimal("HABER"));
        	totalSaldo = totalSaldo.add(query.getBigDecimal("SALDO"));
        	totalCurrent = totalCurrent.add(query.getBigDecimal("ACTUAL"));
        	
            query.next();

            // Rows keep coming until exactly two lines are left or the rows run out. Either case
            // falls through to write the totals line. For example, a row that leaves two lines
            // free moves to a new line, which then carries "Suma y sigue:" and the four totals.
            if(group.getAvailableHeight() != 2 && query.hasNext())
            	continue;
            
            group.updateLayout();

            // The label depends on what remains: "Suma y sigue:" when rows remain, "TOTAL:" after
            // the last row.
            if(query.hasNext())
            	group.setValue("TOTAL", "Suma y sigue:");
            else
           		group.setValue("TOTAL", "TOTAL:");
        	
        	group.setValue("DEBE", totalDebit);
        	group.setValue("HABER", totalCredit);
        	group.setValue("SALDO", totalSaldo);
        	group.setValue("ACTUAL",totalCurrent);

            group.updateLayout();
          
        }
             
        // The selection block needs the query exhausted, at least nine free lines, and SELECCION
        // set. Setting SELECCION to false stops later pageAt calls from printing it again. If
        // there is too little room, it is tried on the next page.
        if(!query.hasNext() && group.getAvailableHeight() >= 9 && params.getBooleanByName("SELECCION") ){
        	detail = true;
        	
        	params.setValueByName("SELECCION", false);
        	
        	group.updateLayout();
        	group.setValue("TEXTO","SELECCION:");

            if(!params.isNullByName("DESDE"))
	        	group.setValue("TEXTO","              Cuenta inicio:  "+params.getValueByName("DESDE") + "  " + params.getValueByName("DESDE_NOM"));
      	
            if(!params.isNullByName("HASTA"))
	        	group.setValue("TEXTO","                 Cuenta fin:  "+params.getValueByName("HASTA") + "  " + params.getValueByName("HASTA_NOM"));

        	// The level line is always printed. The account and balance bounds appear only when
        	// they are non-null.
        	group.setValue("TEXTO","                      Nivel:  "+params.getValueByName("NIVEL"));
        	group.clearColumn("TEXTO");
        	
        	if(!params.isNullByName("SALDOINI"))
	        	group.setValue("TEXTO","               Saldo inicio:  " + params.getValueByName("SALDOINI"));
         	
        	if(!params.isNullByName("SALDOFIN"))
	        	group.setValue("TEXTO","                  Saldo fin:  " + params.getValueByName("SALDOFIN"));
           	
        	group.setText("TEXTO","Incluir cuentas con saldo 0:  ");

        	// SALDOCERO is shown as "Sí" or "No" after its label.
        	if(params.getBooleanByName("SALDOCERO"))
	        	group.setValue("TEXTO","Sí");
	        else
	        	group.setValue("TEXTO","No");
 
            group.updateLayout();
        }
        
        // A page with neither detail rows nor the selection block yields null.
        if(detail) return pageinfo;
        else return null;

    }



}
