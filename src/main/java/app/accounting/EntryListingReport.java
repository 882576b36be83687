/*
 * Report job for the entry listing: the constructor stores the settings and then opens
 * EntryListingDialog, and createPage returns a JournalEntriesReport page source for each request.
 */
package app.accounting;

import java.awt.Rectangle;
import java.sql.Connection;
import java.sql.SQLException;

public class EntryListingReport extends ReportJob
{
  CompanySettings params;

  public EntryListingReport(ApplicationWindow parent,CompanySettings params)
  {
    super(parent,"Listado de asientos por número");
    this.params=params;
    new EntryListingDialog(this);
  }

  @Override
  public PageSource createPage(Rectangle pageBounds,Connection dbc,DataRow scope)
    throws SQLException
  { return new JournalEntriesReport(this,pageBounds,dbc,scope); }

}
