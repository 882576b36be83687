/*
 * Report job for VAT form 303. Its constructor attaches a RefundPeriodPanel, pages come from
 * VatSummaryPage and file output from Model303Writer. createQuery calls INF_IVA_303 with the start
 * date, the end date and the update flag, and getDocumentName builds the file name from the year,
 * the period and the context code.
 */
package app.accounting;

import client.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.SQLException;

public class VatReturn303Report extends VatQueryBase {
   
    public VatReturn303Report(ApplicationWindow window,CompanySettings settings) {
        super(window,settings,"Liquidación de IVA - Modelo 303");
              
        new RefundPeriodPanel(this);
    }
    
    @Override
    public PageSource createPage(Rectangle bounds,Connection con,DataRow options) throws SQLException {
        return new VatSummaryPage(this,bounds,con,options);
    }
    
    @Override
    public Job createFileOutput(File file,Connection con,DataRow options) throws FileNotFoundException, UnsupportedEncodingException, SQLException {
        return new Model303Writer(this,file,con,options);
    }
    
    @Override
    protected SQLQuery createQuery(Connection con,DataRow options,boolean update) throws SQLException {
        SQLQuery query = new SQLQuery(con,"CALL INF_IVA_303 (?,?,?)");
        // Parameters are set by an index that rises with each one, so this order must match the
        // procedure's three placeholders.
        int j = 1;
        query.set(j++,options.getValueByName("FECHAINI"));
        query.set(j++,options.getValueByName("FECHAFIN"));
        query.set(j++,update);
        query.run();
        return query;        
    }
    
    @Override
    public String getDocumentName(DataRow options) {
        // String.valueOf turns a missing value into "null", so the name becomes 303_ followed by
        // the year, the period and the context code, joined by underscores.
        String year = String.valueOf(options.getValueByName("ANYO"));
        String period = String.valueOf(options.getValueByName("PERIODO"));
        return "303_"+year+"_"+period+"_"+this.context.getCode();
    }
}
