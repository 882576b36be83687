/*
 * Sets up the monthly account balance report. Construction stores the company settings, turns
 * landscape off and opens the options window. The job builds either a paged table or a spreadsheet
 * writer, and both get their rows from runQuery, which assembles a SELECT over CUENTAS from the
 * parameter row.
 */
package app.accounting;

import client.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

public class MonthlyBalanceReport extends ReportJob {

    CompanySettings context;
    
    public MonthlyBalanceReport(ApplicationWindow background, CompanySettings context){
        super(background,"Listado de saldos de cuentas mensual");
        this.context = context;
        setLandscape(false);
        new MonthlyBalanceOptions(this);
    }
    
    @Override
    public PageSource createPage(Rectangle bounds, Connection database, DataRow params) throws SQLException {
        return new MonthlyBalanceTable(this,bounds,database,params);
    }

    @Override
    public ReportRowWriter createDataReader(XlsxWriter cursor, Connection database, DataRow params)  throws IOException,SQLException {
        return new MonthlyBalancePage(this,cursor,database,params);
    }
    
    /**
     * The WHERE part drops accounts whose debits and credits are zero in every period 0 to 13
     * unless UTILIZ is set. Parameter 1 is always the level, and the bounds that are present
     * follow it in order.
     */
    SQLQuery runQuery(Connection database, DataRow params)  throws SQLException {

        String contcod1=params.getStringByName("DESDE");
        String contcod2=params.getStringByName("HASTA");

        StringBuilder query = new StringBuilder();

        query.append("SELECT * FROM CUENTAS ");
        
        // When UTILIZ is false, the condition chains all fourteen periods with OR. An account
        // survives if any DEBEi or HABERi from period 0 to period 13 is non-zero.
        if(!params.getBooleanByName("UTILIZ")){
            query.append("WHERE DEBE0<>0 OR HABER0<>0 ");
            for(int i=1;i<=13;i++)
                query.append("OR DEBE"+i+"<>0 OR HABER"+i+"<>0 ");
        }
        
        query.append("ORDER BY NIVEL,CODIGO INDEX NIVEL=?");
        
        if(contcod1!=null)
        	query.append(",CODIGO>?");
        
        if(contcod2!=null)
        	query.append(",CODIGO<?");
        
        // The placeholders appear in the text in the same order as the set calls below.
        SQLQuery counter = new SQLQuery(database,query.toString());

        counter.set(1, params.getValueByName("NIVEL"));

        if(contcod1!=null)
        	counter.set(2, contcod1);

        // If only HASTA is given, the text ends in ",CODIGO<?" and HASTA is bound to placeholder
        // 2. With both bounds, HASTA takes placeholder 3.
        if(contcod2!=null)
        	counter.set(contcod1!=null ? 3 : 2, contcod2);

        counter.run();    

        return counter;
     
    }


}
