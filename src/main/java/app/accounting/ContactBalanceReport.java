/*
 * Lays out a supplier or creditor balance report as printed pages. buildTable reads the contact
 * type from CONTIP to title the name column, then defines columns for code, name and three
 * amounts. The owner's buildQuery supplies the rows. Each pageAt call copies the template and
 * writes every result row through columnMap into the table, underlining each row, until the page
 * has too little room or the rows are used up.
 */
package app.accounting;

import client.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;

class ContactBalanceReport extends PageSource {

	private SQLQuery query;
    private TableLayout table;
    
    /**
     * Each pair is a table column followed by a query column. PENDIENTES, EMITIDOS and TOTAL
     * appear twice each, so each of them is set twice in a row, first from the C. column and then
     * from the S. column.
     */
    private final String columnMap[][] = {
    		{"CODIGO","CODIGO"},
    		{"NOMBRE","NOMBRE"},
    		{"PENDIENTES","C.PENDIENTES"},
    		{"PENDIENTES","S.PENDIENTES"},
    		{"EMITIDOS","C.EMITIDOS"},
    		{"EMITIDOS","S.EMITIDOS"},
    		{"TOTAL","C.TOTAL"},
    		{"TOTAL","S.TOTAL"}
    	};
     
    final PaymentsBalanceReport owner;

    ContactBalanceReport(PaymentsBalanceReport owner, Rectangle pageSize, Connection dbase, DataRow params)
    		throws SQLException{
    	
    	super(pageSize);
    	
        this.owner = owner;
        
        buildTable(params);

        query = owner.buildQuery(dbase, params);
    	
    }
    
    private void buildTable(DataRow params){

    	// CONTIP must be "P" or "A". Any other value, including null, throws AssertionError;
    	// because the literal's equals is called, a null value gets no NullPointerException.
    	String contip =  params.getStringByName("CONTIP");
    	String typestr;
    	if("P".equals(contip))
    		typestr = "Proveedor";
    	else
    		if("A".equals(contip))
    			typestr = "Acreedor";
    		else
    			throw new AssertionError();

        DecimalFormatter ed = new DecimalFormatter(12,2);
        TableLayout table = this.table = new TableLayout(getSize(),FontStyle.PLAIN);
    
        //  Primera fila: títulos de las columnas y encabezados de grupo

        table.addText("CODIGO", "", new IntegerFormatter(owner.settings.getYearStartLevel()));
        table.addNewColumnBlock();
        table.addText("NOMBRE",typestr);
        table.addNewColumnBlock();
        
        table.addText("PENDIENTES","Pendientes",ed);
        table.addNewColumnBlock();
        
        table.addText("EMITIDOS","Emitidos",ed);
        table.addNewColumnBlock();
        
        table.addText("TOTAL","Total",ed);
       
        // The names are captured before fitWidth and then passed to layoutGroupDefault as the
        // group header.
        ArrayList columnNames = table.getColumnNames();

        table.fitWidth();
        
        table.layoutGroupDefault(columnNames);
    }
    
    
    @Override
    public InsetBox pageAt(int page){
    	
        InsetBox pageinfo = newPage();
        TableLayout group = new TableLayout(this.table);
        
        // The starting height is recorded so the method can tell whether anything was written. If
        // the height is unchanged at the end, the method returns null.
        int lastAvail = group.getAvailableHeight();

        pageinfo.addChild(group);
        
        // Each row needs at least two free lines.
        while (query.hasNext() && group.getAvailableHeight() >= 2)
        {
        	for(String mapping[]:columnMap){
        		
        		// This check only runs when Java assertions are enabled.
        		assert mapping.length==2;
        		
        		group.setValue(mapping[0],query.get(mapping[1]));
        	}
        	
        	group.underlineKeys();

            query.next();
        }
           
        if(group.getAvailableHeight() < lastAvail) return pageinfo;
        else return null;

    }


}
