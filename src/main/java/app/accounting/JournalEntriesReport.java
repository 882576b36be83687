package app.accounting;

import client.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;

/******************************************************************************
 * <p>This class implements a page source that generates reports of
 * journal entry listings as requested by the EntryListingReport
 * class.</p>
 *
******************************************************************************/

class JournalEntriesReport
   extends PageSource
{

   /** The SQL query holding journal entry data.
    */
   private SQLQuery query;

   /** The table generator for this report.
    */
   private TableLayout table;

   /** The parameter data for this report, from the Options window.
    */
   private DataRow params;

   /** The current journal entry number, after the report has started.
    */
   private Integer lastEntryNumber;

   /** The debit total of the current entry, when totalizing each entry.
    */
   private BigDecimal lastDebit = DecimalConstants.zero;

   /** The credit total of the current entry, when totalizing each entry.
    */
   private BigDecimal lastCredit = DecimalConstants.zero;

   /** The report-wide debit total.  This will be kept throughout the
    * entire report job.
    */
   private BigDecimal totalDebit = DecimalConstants.zero;

   /** The report-wide credit total.  This will be kept throughout the
    * entire report job.
    */
   private BigDecimal totalCredit = DecimalConstants.zero;

   /** If the option to include observations is selected, a list of the
    * pending lines needing to be printed is maintained here.
    */
   private LinkedList pendingNotes = new LinkedList();

   final EntryListingReport owner;

   /**************************************************************************
    * Creates a new page source for generating a journal entry listings at
    * some given location and page size, with the given parameters for the
    * report.
    *
    * @param owner
    *   The report job this page source belongs to.
    *
    * @param rect
    *   The margins of the report page.
    *
    * @param conn
    *   The connection to use for building a query on
    *   the business data.
    *
    * @param params
    *   The entry listing parameters, as obtained by the report options
    *   dialog.
    *
    * @throws SQLException
    *   Propagated from the query.
    *
    *************************************************************************/

   JournalEntriesReport(EntryListingReport owner, Rectangle rect, Connection conn, DataRow params)
   throws SQLException
   {
      super(rect);

      this.owner = owner;

      this.params = params;
      buildColumns();

      // The seven placeholders are bound in this fixed order; it must match the parameter order of
      // the stored procedure, so reordering the set calls silently swaps filters.
      query = new SQLQuery(conn, "CALL INF_ASIENTOS_POR_NUM (?,?,?,?,?,?,?)");
      int cur = 1;
      query.set(cur++, params.getValueByName("ASIENTOINI"));
      query.set(cur++, params.getValueByName("ASIENTOFIN"));
      query.set(cur++, params.getValueByName("FECHAINI"));
      query.set(cur++, params.getValueByName("FECHAFIN"));
      query.set(cur++, params.getValueByName("DIARIO"));
      query.set(cur++, params.getValueByName("OBSERV"));
      query.set(cur++, params.getValueByName("INDICARIO"));

      // The query runs once here, so every page reads forward through the same result set and a
      // page can never be regenerated out of order.
      query.run();
   }

   /**************************************************************************
    * Define all of the columns that could potentially be printed by
    * this report.
    *
    *************************************************************************/

   private void buildColumns()
   {
      // Adding the document column costs width, so the compact font is chosen to keep all columns
      // on the page.
      boolean addDocument = params.getBooleanByName("DOCASIENTOS");

      FontStyle fontStyle = addDocument ? FontStyle.COMPACT : FontStyle.REGULAR;

      DecimalFormatter dp;
      dp = new DecimalFormatter(11, 2);
      table = new TableLayout(getSize(), fontStyle);

      TableLayout lt = table;
      lt.addText("FECHA", "Fecha", new DateFormatter());

      lt.addSpacer(4);
      lt.addText("ASIENTO", "Asiento", new IntegerFormatter(6));
      lt.addSpacer(4);

      if (addDocument)
      {
         lt.addText("DOCNUMERO", "Archivo", new IntegerFormatter(6));
         lt.addSpacer(4);
      }

      lt.addText("LINEA", "Línea", new IntegerFormatter(4));
      lt.addNewColumnBlock();
      lt.addText("CUENTA", "Cuenta", 
                            new TextFormatter(owner.params.getMovementLevel()));
      lt.addNewColumnBlock();
      lt.addTextOfWidth("NOMBRE", "", -21);

      lt.addNewColumnBlock();
      lt.addTextOfWidth("CONCEP", "Concepto", -10);
      lt.addNewColumnBlock();
      lt.addTextOfWidth("DOCUM", "Documento", -11);

      lt.addText("DEBE", "Debe", dp);
      lt.addNewColumnBlock();
      lt.addText("HABER", "Haber", dp);

      // The column list is captured before the overlay columns OBSERV, TOTAL and TEXTO are added,
      // so only the real data columns get the default group layout.
      ArrayList columns = lt.getColumnNames();
      lt.fitWidth();

      Rectangle nBounds = lt.getBounds("NOMBRE");
      Rectangle dBounds = lt.getBounds("DOCUM");
      // OBSERV spans from the left edge of NOMBRE to the right edge of DOCUM; this needs the
      // bounds computed by the first fitWidth, so it must stay after that call.
      lt.addColumn("OBSERV", FontStyle.BOLD,
                         nBounds.x, dBounds.width + dBounds.x - nBounds.x);

      Rectangle cBounds = lt.getBounds("CONCEP");
      // TOTAL spans from CONCEP to the right edge of DOCUM, leaving DEBE and HABER free for the
      // entry totals.
      lt.addColumn("TOTAL", FontStyle.BOLD,
                         cBounds.x, dBounds.width + dBounds.x - cBounds.x);

      lt.addColumn("TEXTO", FontStyle.BOLD);

      lt.fitWidth();
      lt.layoutGroupDefault(columns);
   }

   /**************************************************************************
    * Generates and returns the next page of the report, or null when
    * there is nothing more to print.
    *
    * @param pageNumber
    *   The page number to generate, starting with 1 at the very first
    *   page of the report.  From page 2 on, the running totals of the
    *   previous page are printed at the top.
    *
    *************************************************************************/

   @Override
   public InsetBox pageAt(int pageNumber)
   throws SQLException
   {
      InsetBox result = newPage();
      TableLayout lt = new TableLayout(table);
      result.addChild(lt);

      boolean any = false;
      // The carried-forward line is only printed when rows remain, so a page holding just leftover
      // notes or the closing totals starts without it.
      if (pageNumber > 1 && query.hasNext())
      {
         //
         // Print last page's total line.
         //
         lt.updateLayout();
         lt.setValue("OBSERV", "Suma anterior:");
         lt.setValue("DEBE", totalDebit);
         lt.setValue("HABER", totalCredit);
         lt.addRuleAcross("OBSERV", "HABER");
         lt.updateLayout();
         lt.updateLayout();
      }

      //
      // Lines kept free at the bottom of the page.
      //
      int spaceNeeded = 5;

      if (params.getBooleanByName("INDICARIO"))
      {
         ++spaceNeeded;
      }

      // The loop also runs with no rows left while an entry is open or notes are pending, so the
      // last entry's total and notes still get printed.
      while (lt.getAvailableHeight() > spaceNeeded && 
             (lastEntryNumber != null || query.hasNext() || !pendingNotes.isEmpty()))
      {
         //
         // Pending observation lines are printed before any further rows.
         //
         if (!pendingNotes.isEmpty())
         {
            // Blank notes are only dropped at the top of a page; in the middle of a page they are
            // printed as spacing lines.
            if (!any)
            {
               //
               // Don't start a page with blank notes.
               //
               while (!pendingNotes.isEmpty() && ((String)pendingNotes.getFirst()).length() == 0)
               {
                  pendingNotes.removeFirst();
               }
            }

            if (!pendingNotes.isEmpty())
            {
               any = true;
               lt.setValue("OBSERV", (String)pendingNotes.removeFirst());
               lt.updateLayout();
               // Notes take priority: each pass prints one note line and starts over, so all
               // pending notes come before the next row.
               continue;
            }
         }

         Integer currEntryNumber = null;

         if (query.hasNext())
         {
            currEntryNumber = (Integer)query.get("ASIENTO");

            if (lastEntryNumber == null)
            {
               lastEntryNumber = currEntryNumber;
            }
         }

         // A row is printed when it belongs to the open entry, or whenever totalizing is off. When
         // totalizing is on and the entry number changes, the code falls through to print the
         // total line instead.
         if (query.hasNext() && (currEntryNumber == null ||
             currEntryNumber.equals(lastEntryNumber) ||
             !params.getBooleanByName("TOTALIZAR")))
         {
            // A non-null entry number marks the header row of a new entry. Its amounts become the
            // entry's running debit and credit, and the query moves on to its first detail line.
            if (currEntryNumber != null)
            {
               lastEntryNumber = currEntryNumber;

               if (any)
               {
                  //
                  // Separate the previous entry with a rule.
                  //
                  lt.updateLayout();
                  lt.addRuleAcross("FECHA", "HABER");
                  lt.updateLayout();
               }

               if (params.getBooleanByName("INDICARIO"))
               {
                  //
                  // Indicate the journal name in the notes fields if requested.
                  //
                  String diario = "<<< " + query.get("DIARIO") + " >>>";
                  lt.setValue("OBSERV", diario);
                  lt.updateLayout();
               }

               lt.setValue("FECHA", query.get("FECHA"));
               lt.setValue("ASIENTO", query.get("ASIENTO"));

               if (params.getBooleanByName("DOCASIENTOS"))
               {
                  lt.setValue("DOCNUMERO", query.get("DOCNUMERO"));
               }

               lastDebit = (BigDecimal)query.get("DEBE");
               lastCredit = (BigDecimal)query.get("HABER");

               query.next();

               // Every entry header must be followed by at least one line, otherwise the report
               // fails instead of printing an empty entry.
               if (!query.hasNext())
               {
                  throw new SQLException("Se ha encontrado un asiento sin apuntes");
               }
            }

            //
            // Print the detail row.  On the first row of an entry the
            // underline starts at the date column.
            //
            lt.setValue("LINEA", query.get("LINEA"));
            lt.setValue("CUENTA", query.get("CUENTA"));
            lt.setValue("NOMBRE", query.get("NOMBRE"));
            lt.setValue("CONCEP", query.get("CONCEP"));
            lt.setValue("DOCUM", query.get("DOCUM"));
            lt.setValue("DEBE", query.get("DEBE"));
            lt.setValue("HABER", query.get("HABER"));

            // Detail rows after the header underline from LINEA on, so the date and entry number
            // are not repeated on them.
            if (currEntryNumber == null)
            {
               lt.updateAndUnderline("LINEA", "HABER");
            }
            else
            {
               lt.updateAndUnderline("FECHA", "HABER");
            }

            //
            // Accumulate report-wide information.
            //
            BigDecimal debe = (BigDecimal)query.get("DEBE");
            if (debe != null)
            {
               totalDebit = totalDebit.add(debe);
            }

            BigDecimal haber = (BigDecimal)query.get("HABER");
            if (haber != null)
            {
               totalCredit = totalCredit.add(haber);
            }

            if (params.getBooleanByName("OBSERV"))
            {
               String obs = (String)query.get("OBSERV");
               if (obs != null)
               {
                  // A new observation replaces the whole pending list, split into lines that fit
                  // the OBSERV column width.
                  pendingNotes = lt.getColumnValues("OBSERV", obs);
               }
            }

            any = true;
            query.next();
            continue;
         }

         //
         // The previous entry is finished: print its total line if requested.
         //
         lastEntryNumber = currEntryNumber;

         if (params.getBooleanByName("TOTALIZAR"))
         {
            any = true;
            lt.updateLayout();
            lt.addRuleAcross("TOTAL", "HABER");
            lt.setValue("TOTAL", "Total asiento");
            lt.setValue("DEBE", lastDebit);
            lt.setValue("HABER", lastCredit);

            // A difference between debit and credit is flagged on the total line; compareTo is
            // used so that a different scale, such as 1.0 against 1.00, does not count as a
            // difference.
            if (lastDebit.compareTo(lastCredit) != 0)
            {
               lt.setValue("OBSERV", "### DESCUADRE ###");
            }

            lt.updateLayout();
         }
      }

      if (any)
      {
         lt.updateLayout();
         lt.addRuleAcross("OBSERV", "HABER");

         // "Suma y sigue" is used while rows remain and "Total" on the last page, and both show
         // the report-wide running totals.
         if (query.hasNext())
         {
            lt.setValue("OBSERV", "Suma y sigue:");
         }
         else
         {
            lt.setValue("OBSERV", "Total:");
         }

         lt.setValue("DEBE", totalDebit);
         lt.setValue("HABER", totalCredit);
         lt.updateLayout();
      }

      //
      // Print the selection criteria once at the end of the report, if
      // requested and if there is room for them.
      //
      if (!query.hasNext() && lt.getAvailableHeight() >= 10 && 
          params.getBooleanByName("SELECCION"))
      {
         any = true;
         // Clearing the flag makes sure the block prints only once, since this page is returned
         // and the next call finds no more work.
         params.setValueByName("SELECCION", false);

         lt.updateLayout();
         lt.updateLayout();
         lt.setValue("TEXTO", "SELECCIÓN:");

         if (!params.isNullByName("ASIENTOINI"))
         {
            String value = "               Asiento inicio:  " + 
               params.getValueByName("ASIENTOINI");
            lt.setValue("TEXTO", value);
         }
         if (!params.isNullByName("ASIENTOFIN"))
         {
            String value = "                  Asiento fin:  " + 
               params.getValueByName("ASIENTOFIN");
            lt.setValue("TEXTO", value);
         }
         if (!params.isNullByName("FECHAINI"))
         {
            String value = "                 Fecha inicio:  " +
               params.getDate("FECHAINI").getDMY();
            lt.setValue("TEXTO", value);
         }
         if (!params.isNullByName("FECHAFIN"))
         {
            String value   = "                    Fecha fin:  " +
               params.getDate("FECHAFIN").getDMY();
            lt.setValue("TEXTO", value);
         }
         if (!params.isNullByName("NOMBRE"))
         {
            String value = "               Tipo de diario:  " +
               params.getValueByName("NOMBRE");
            lt.setValue("TEXTO", value);
         }
         String value = "           Totalizar asientos:  " + 
            (params.getBooleanByName("TOTALIZAR") ? "Sí" : "No");
         lt.setValue("TEXTO", value);

         value = "Incluir observaciones apuntes:  " +
            (params.getBooleanByName("OBSERV") ? "Sí" : "No");
         lt.setValue("TEXTO", value);

         value = "       Indicar tipo de diario:  " +
            (params.getBooleanByName("INDICARIO") ? "Sí" : "No");
         lt.setValue("TEXTO", value);
         lt.updateLayout();
      }

      // A null page ends the report, which is why every printing branch sets the any flag.
      return any ? result : null;
   }




}
