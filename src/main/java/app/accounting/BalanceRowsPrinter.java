/*
 * Writes the official balance as spreadsheet rows. The constructor works out which optional
 * columns apply, runs the balance query through the spec and writes the header row. Each later
 * advance call turns one query row into output and moves the query on, returning false once the
 * rows run out. The column flags are set once and read by both the header and every data row, so
 * the data cells line up under their titles.
 */
package app.accounting;

import client.jdbc.SQLQuery;

import java.io.IOException;
import java.sql.SQLException;

import lib.util.XMap;

class BalanceRowsPrinter
   extends ReportRowWriter
{
   private SQLQuery query;
   private boolean showSubaccounts;
   private boolean showPreviousYear;
   private boolean showTwoPreviousYears;

   final OfficialBalanceSpec spec;

   BalanceRowsPrinter(OfficialBalanceSpec spec, XlsxWriter cursor, XMap params)
      throws IOException, SQLException
   {
      super(cursor);
      this.spec = spec;

      //
      // Prepare helper members to shorten later tests.
      //
      Integer year = spec.fiscalYear(params);
      boolean consolidated = params.getBoolean("CONSOLIDAR");
      boolean previous = params.getBoolean("ANTERIORES");
      // The prior-year column needs fiscal year 2009 or later, no consolidation and ANTERIORES
      // checked; the two-years-back column needs 2010 or later. For example, year 2009 adds one
      // extra column and 2010 adds two.
      showPreviousYear = year.intValue() >= 2009 && !consolidated && previous;
      showTwoPreviousYears = year.intValue() >= 2010 && !consolidated && previous;
      // Any non-null DESGLOSE value, whatever its number, adds the Cuenta column.
      showSubaccounts = params.get("DESGLOSE") != null;

      query = spec.runQuery(params);

      write("Epígrafe");
      if (showSubaccounts)
      {
         write("Cuenta");
      }
      write("Nombre");
      write("Ejercicio " + year);
      if (showPreviousYear)
      {
         write("Ejercicio " + (year.intValue() - 1));
      }
      if (showTwoPreviousYears)
      {
         write("Ejercicio " + (year.intValue() - 2));
      }
      endRow();
   }

   @Override
   public boolean advance()
      throws IOException
   {
      if (!query.hasNext())
      {
         return false;
      }

      String type = query.getString("TIPO");
      // A group row with a name flushes the pending row and writes the name on a line of its own;
      // the extra writeBlank keeps it aligned when the account column is shown.
      if ("G".equals(type))
      {
         String group = query.getString("NOMBRE");
         if (group != null)
         {
            endRow();
            writeBlank();
            if (showSubaccounts)
            {
               writeBlank();
            }
            write(group);
            endRow();
         }
      }
      else
      {
         // With the account column shown, "X" rows leave Epígrafe blank so their code lands under
         // Cuenta; other rows put the code under Epígrafe and leave Cuenta blank.
         if (showSubaccounts && "X".equals(type))
         {
            writeBlank();
         }

         write(query.get("CODIGO"));
         if (showSubaccounts && !"X".equals(type))
         {
            writeBlank();
         }

         write(query.get("NOMBRE"));
         write(query.get("SALDO"));

         if (showPreviousYear)
         {
            write(query.get("SALDO1"));
         }

         if (showTwoPreviousYears)
         {
            write(query.get("SALDO2"));
         }
      }

      // Every query row ends a row here, whether it is a group or a detail row.
      endRow();
      // The cursor moves only after the row is written, so the next call reads the following row.
      query.next();
      return true;
   }
}
