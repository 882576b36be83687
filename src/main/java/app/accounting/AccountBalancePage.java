/*
 * Writes the account balance listing as spreadsheet rows. The constructor runs the owner's query
 * and writes one header row of six titles. Each advance call then copies the current result row
 * into six cells in the same order, moves the cursor, and returns false once no rows remain.
 */
package app.accounting;

import client.jdbc.SQLQuery;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

class AccountBalancePage extends ReportRowWriter {

	private SQLQuery query;
	
	final AccountBalanceListing owner;

	AccountBalancePage(AccountBalanceListing owner, XlsxWriter cursor, Connection database, DataRow params)
			throws IOException,SQLException { 
		
		super(cursor);
		
		this.owner = owner;
		
		query = owner.runQuery(database,params);
		
		// The order of these titles must match the order of the writes in advance.
		write("Código");
		write("Nombre");
        write("Debe");
        write("Haber");
        write("Saldo");
        write("Saldo actual");
        
        endRow();
        
	}

    @Override
	public boolean advance() throws IOException {

        if (!query.hasNext())
            return false;

        write(query.get("CODIGO"));
        write(query.get("NOMBRE"));
        write(query.get("DEBE"));
        write(query.get("HABER"));
        write(query.get("SALDO"));
        write(query.get("ACTUAL"));
        endRow();
        
        // The cursor moves only after the row is written. On the next call, hasNext decides
        // whether another row is read.
        query.next();
        
        return true;
      
    }


}
