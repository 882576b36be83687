/*
 * Sets up the account balance listing. Construction stores the company settings and opens its
 * options window. The job then builds either a paged, printable table or a spreadsheet row writer.
 * Both outputs call runQuery with the same parameter row, so they read the same rows from the
 * stored procedure.
 */
package app.accounting;

import client.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

public class AccountBalanceListing extends ReportJob {

    CompanySettings context;
    
    public AccountBalanceListing(ApplicationWindow background, CompanySettings context){
        super(background,"Listado de saldos de cuentas");
        this.context = context;
        
        // The window is not kept in a field. Its constructor reads context through this object, so
        // context must be assigned before this line.
        new AccountBalanceOptions(this);
    }
    
    @Override
    public PageSource createPage(Rectangle bounds, Connection database, DataRow params) throws SQLException {
        return new AccountBalanceTable(this,bounds,database,params);
    }

    @Override
    public ReportRowWriter createDataReader(XlsxWriter cursor, Connection database, DataRow params)  throws IOException,SQLException {
        return new AccountBalancePage(this,cursor,database,params);
    }
    
    /*
     *  Ejecutar el procedimiento almacenado en la BDD.
     *  
     */
    SQLQuery runQuery(Connection database, DataRow params)  throws SQLException {

        SQLQuery query = new SQLQuery(database,"CALL INF_SALDOS_CUENTAS (?,?,?,?,?,?,?)");
        // The seven values are bound to placeholders 1 to 7 in the order the procedure declares
        // them. Moving a line shifts every later argument onto the wrong placeholder.
        int param = 1;
         
        query.set(param++, params.getValueByName("DESDE"));
        query.set(param++, params.getValueByName("HASTA"));
        query.set(param++, params.getValueByName("NIVEL"));
        query.set(param++, params.getValueByName("SALDOINI"));
        query.set(param++, params.getValueByName("SALDOFIN"));
        query.set(param++, params.getValueByName("FECHAFIN"));
        query.set(param++, params.getValueByName("SALDOCERO"));
        // Callers start with hasNext and get on the returned object, so the query is run here
        // rather than by them.
        query.run();    

        return query;
     
    }


}
