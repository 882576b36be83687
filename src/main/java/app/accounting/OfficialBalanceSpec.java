/*
 * Connects the official balance report to its outputs. buildResult gives the paged body, newResult
 * the page footer and buildReport the spreadsheet writer. Both the paged body and the spreadsheet
 * writer call back into runQuery for their rows and into fiscalYear for their column titles.
 */
package app.accounting;

import client.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.SQLException;

import lib.util.XMap;

/******************************************************************************
 * This class builds the pages and the exported rows of the official
 * balance report.
 *
******************************************************************************/

public class OfficialBalanceSpec
   extends ReportBuilder
{
   @Override
   public PageSource buildResult(Rectangle bounds, XMap params)
      throws SQLException
   {
      return new GroupedBalanceReport(this, bounds, params);
   }

   @Override
   public PageSource newResult(Rectangle bounds, XMap params)
   {
      // PAGINI and MARGENIZQ are unboxed, so they must not be null; the options window gives them
      // defaults.
      return new PageFooter(bounds, getName(),
                            params.getString("TITULO"),
                            params.getDate("FECHAINF"),
                            params.getInteger("PAGINI").intValue(),
                            params.getInteger("MARGENIZQ").intValue());
   }

   @Override
   public ReportRowWriter buildReport(XlsxWriter cursor, XMap data)
      throws IOException, SQLException
   {
      return new BalanceRowsPrinter(this, cursor, data);
   }

   /**************************************************************************
    * Runs the balance query with the report parameters.
    *
    *************************************************************************/

   SQLQuery runQuery(XMap params)
      throws SQLException
   {
      // The values are bound in the order of the procedure's eight placeholders; moving one line
      // shifts every value after it.
      int cur = 1;
      SQLQuery query = createQuery("CALL INF_BALANCE (?,?,?,?,?,?,?,?)");
      query.set(cur++, params.get("BALANCE"));
      query.set(cur++, params.get("IMPUTACION"));
      query.set(cur++, params.get("FECHAINI"));
      query.set(cur++, params.get("FECHAFIN"));
      query.set(cur++, params.get("DESGLOSE"));
      query.set(cur++, params.get("AMORTIZ"));
      query.set(cur++, params.get("CONSOLIDAR"));
      query.set(cur++, params.get("ANTERIORES"));
      query.run();
      return query;
   }

   /**************************************************************************
    * Determine the fiscal year to report: EJERCICIO, or EJERCICIO + 1
    * when FECHAINI falls after FECHA12.
    *
    *************************************************************************/

   int fiscalYear(XMap params)
   {
      int l1;

      l1 = params.getInteger("EJERCICIO").intValue();
      // For example, EJERCICIO 2010 with FECHAINI after FECHA12 gives 2011; a FECHAINI on or
      // before FECHA12 keeps 2010.
      if (params.getDate("FECHAINI").compareTo(params.getDate("FECHA12")) > 0)
      {
         ++l1;
      }
      return l1;
   }
}
