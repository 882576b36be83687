/*
 * Report job for the trial balance. The constructor stores the company settings and opens
 * TrialBalanceOptions. Three overrides supply the paged body, the page footer and the spreadsheet
 * reader, and each of them receives the connection and the parameters.
 */
package app.accounting;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

/******************************************************************************
 * <p>Report job for the trial balance.</p>
 *
******************************************************************************/

public class TrialBalanceReport
   extends ReportJob
{
   CompanySettings settings;

   public TrialBalanceReport(ApplicationWindow parent, CompanySettings settings)
   {
      super(parent, "Balance de comprobación");
      this.settings = settings;

      // The window is created here, but this class keeps no reference to it.
      new TrialBalanceOptions(this);
   }

   @Override
   public PageSource createPage(Rectangle rect, Connection conn, DataRow params)
      throws SQLException
   {
      return new BalanceCheckPage(this, rect, conn, params);
   }

   @Override
   public PageSource createDefaultPage(Rectangle rect, Connection conn, DataRow params)
   {
      // The footer uses the same TITULO, FECHAINF, PAGINI and MARGENIZQ keys as the official
      // balance footer.
      return new PageFooter(rect, getOwnerName(),
                           params.getStringByName("TITULO"), 
                           params.getDate("FECHAINF"),
                           params.getIntByName("PAGINI"), 
                           params.getIntByName("MARGENIZQ"));
   }

   @Override
   public ReportRowWriter createDataReader(XlsxWriter cursor, Connection conn, DataRow params)
      throws IOException, SQLException
   {
      return new TrialBalanceReader(this, cursor, conn, params);
   }
}
