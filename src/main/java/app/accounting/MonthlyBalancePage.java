/*
 * Writes the monthly balance report as spreadsheet rows. The constructor runs the owner's query
 * and writes sixteen header titles. Each advance call writes the code, the name and fourteen
 * period balances for the current account, then moves the cursor, returning false when no rows
 * remain.
 */
package app.accounting;

import client.jdbc.SQLQuery;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import lib.util.XDate;

class MonthlyBalancePage extends ReportRowWriter {

	private SQLQuery query;
	
	final MonthlyBalanceReport owner;
	
	MonthlyBalancePage(MonthlyBalanceReport owner, XlsxWriter cursor, Connection database, DataRow params)
			throws IOException,SQLException { 
		
		super(cursor);
		
		this.owner = owner;
		
		query = owner.runQuery(database,params);
		
		write("Código");
		write("Nombre");
		write("Apertura");
		
		// XDate.getMes is called with 0 to 11, placing twelve month titles between "Apertura" and
		// "Sig. ejercicio".
		for(int i=0;i<12;i++)
			write(XDate.getMes(i));
		
		write("Sig. ejercicio");
		
		endRow();
        
	}

    @Override
	public boolean advance() throws IOException {

        if (!query.hasNext())
            return false;

        int i;
        
        write(query.get("CODIGO"));
        write(query.get("NOMBRE"));
        
        // Periods 0 to 13 match the fourteen titles after the name. Each cell is debit minus
        // credit; for example, DEBE3 = 500 and HABER3 = 200 give 300.
        for (i=0;i<14;i++)
            write(query.getBigDecimal("DEBE"+i).subtract(query.getBigDecimal("HABER"+i)));

        endRow();
        
        query.next();
        
        return true;
      
    }


}
