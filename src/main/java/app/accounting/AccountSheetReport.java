/*
 * Report job for account sheets: the constructor keeps the company settings and opens the
 * parameter dialog, and createPage passes each page request to a new AccountSheetPage built from
 * the chosen parameters.
 */
package app.accounting;

import java.awt.Rectangle;
import java.sql.Connection;
import java.sql.SQLException;

public class AccountSheetReport extends ReportJob
  { CompanySettings settings;

    public AccountSheetReport(ApplicationWindow mainWindow, CompanySettings S)
      { super(mainWindow,"Listado de fichas de cuentas");
        settings = S;
        new AccountSheetParamsDialog(this); }

    public PageSource createPage(Rectangle pb, Connection c, 
                                    DataRow params)
      throws SQLException
      { return new AccountSheetPage(this,pb,c,params); }
  }
