/*
 * Lays out the official balance as printed pages. The constructor builds a column template from
 * the parameters, then runs the balance query and hands it to the spec. Each pageAt call copies
 * the template, prints the current group heading at the top and fills detail rows until the page
 * is full, a new heading arrives or the query ends. The query cursor, the current heading and a
 * reused indent buffer carry over from one call to the next.
 */
package app.accounting;

import client.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

import lib.util.XDate;
import lib.util.XMap;

/******************************************************************************
 * <p>This class implements a page source that prints the official balance,
 * grouped by the headings returned by the query.
 *
******************************************************************************/

class GroupedBalanceReport
   extends PageSource
{
   private SQLQuery query;
   private TableLayout table;
   /**
    * The last heading read; it is kept across calls so a group that spans pages repeats its name
    * at the top of each page.
    */
   private String currentGroup;
   /**
    * Shared by buildHeader and indentFor; each of them resets the length first, and callers keep
    * only the returned string.
    */
   private StringBuilder indent = new StringBuilder();
   private boolean showPreviousYear;
   private boolean showTwoPreviousYears;

   final OfficialBalanceSpec spec;

   /**************************************************************************
    * Creates a balance report and runs the supporting query.
    *
    *************************************************************************/

   GroupedBalanceReport(OfficialBalanceSpec spec, Rectangle margins, XMap data)
      throws SQLException
   {
      super(margins);
      this.spec = spec;

      buildHeader(data);
      query = spec.runQuery(data);
      spec.setQuery(query);
   }

   /**************************************************************************
    * Defines the columns of the balance and prints its subtitle.
    *
    *************************************************************************/

   private void buildHeader(XMap data)
   {
      // This year labels the amount columns and is checked against the 2009 and 2010 limits below.
      int lyear = spec.fiscalYear(data);
      XDate fechaini = data.getDate("FECHAINI");
      XDate fechafin = data.getDate("FECHAFIN");
      String prefix = imputationLabel(data);

      DecimalFormatter decimals = new DecimalFormatter(11, 2);

      //
      // Define the columns of the report.
      //
      table = new TableLayout(getSize(), FontStyle.REGULAR);

      TableLayout lt = table;

      lt.addColumn("GRUPO", FontStyle.GROUP, -1, HAlign.CENTER);
      lt.fitWidth();

      //
      // Width of the code column: a base indent plus one digit per
      // breakdown level.
      //
      indent.setLength(0);
      // The code column is sized from a template of eight blanks plus DESGLOSE + 1 zeros, because
      // the loop runs from 0 to j inclusive. For example, DESGLOSE 3 gives eight blanks followed
      // by four zeros.
      indent.append("        ");
      if (data.get("DESGLOSE") != null)
      {
         for (int i = 0, j = data.getInteger("DESGLOSE").intValue(); i <= j; i++)
         {
            indent.append('0');
         }
      }

      lt.addPair("CODIGO", "Epígrafe", indent.toString());
      lt.addNewColumnBlock();
      lt.addText("NOMBRE", "Título");
      lt.addNewColumnBlock();

      lt.addText("SALDO", "Ejercicio " + lyear, decimals);

      boolean consolidated = data.getBoolean("CONSOLIDAR");
      boolean ejercanteriores = data.getBoolean("ANTERIORES");
      showPreviousYear = lyear >= 2009 && !consolidated && ejercanteriores;
      showTwoPreviousYears = lyear >= 2010 && !consolidated && ejercanteriores;

      if (showPreviousYear)
      {
         lt.addNewColumnBlock();
         lt.addText("SALDO1", "Ejercicio " + (lyear - 1), decimals);
      }

      if (showTwoPreviousYears)
      {
         lt.addNewColumnBlock();
         lt.addText("SALDO2", "Ejercicio " + (lyear - 2), decimals);
      }

      // The names are taken before the "B" and TEXTO columns are added, so layoutGroupDefault gets
      // only the main columns.
      ArrayList columns = lt.getColumnNames();
      lt.fitWidth();

      String rowPrefix = "B";

      //
      // Columns with the "B" prefix, used for codes without a dot.
      //
      lt.addColumn(rowPrefix + "CODIGO", FontStyle.PLAIN);
      // Each "B" column takes the bounds of its main column, so rows printed with either prefix
      // line up.
      lt.fitToBounds(lt.getBounds("CODIGO"));

      lt.addColumn(rowPrefix + "NOMBRE", FontStyle.DETAIL);
      lt.fitToBounds(lt.getBounds("NOMBRE"));

      Rectangle b1 = lt.getBounds("SALDO");
      lt.addColumn(rowPrefix + "SALDO", FontStyle.DETAIL, b1.x, b1.width, HAlign.RIGHT);
      lt.setValueIfPresent(rowPrefix + "SALDO", decimals);

      if (showPreviousYear)
      {
         Rectangle b2 = lt.getBounds("SALDO1");
         lt.addColumn(rowPrefix + "SALDO1", FontStyle.DETAIL, b2.x, b2.width, HAlign.RIGHT);
         lt.setValueIfPresent(rowPrefix + "SALDO1", decimals);
      }

      if (showTwoPreviousYears)
      {
         Rectangle b3 = lt.getBounds("SALDO2");
         lt.addColumn(rowPrefix + "SALDO2", FontStyle.DETAIL, b3.x, b3.width, HAlign.RIGHT);
         lt.setValueIfPresent(rowPrefix + "SALDO2", decimals);
      }

      lt.addColumn("TEXTO", FontStyle.TEXT);
      lt.fitWidth();

      //
      // Prepare the subtitle for the report.
      //
      lt.setText("TEXTO", "Ejercicio " + lyear + ":  desde  " +
         fechaini.getDMY() + "  hasta  " + fechafin.getDMY());

      if (consolidated)
      {
         lt.setText("TEXTO", "  -  consolidado");
      }

      if (prefix != null)
      {
         lt.setText("TEXTO", "  -  imputación " + prefix);
      }

      // The final layout passes settle the header before the template is copied for each page.
      lt.updateLayout();
      lt.updateLayout();
      lt.layoutGroupDefault(columns);
   }

   /**************************************************************************
    * Returns the imputation code and name, or null.
    *
    *************************************************************************/

   private String imputationLabel(XMap data)
   {
      // Gives null when no imputation is chosen, so the subtitle gets no imputation suffix;
      // otherwise the code is followed by ":  " and the name from I.NOMBRE.
      String prefix = data.getString("IMPUTACION");

      if (prefix != null)
      {
         prefix += ":  " + data.getString("I.NOMBRE");
      }

      return prefix;
   }

   /**************************************************************************
    * Returns a string of blanks with space for the level.
    *
    *************************************************************************/

   private String indentFor(char type, String code)
   {
      // "X" rows always get three blocks of eight blanks. Other rows get eight blanks for each dot
      // in the code: "1.2.3" gives 16 blanks, and a code with no dot gives an empty string.
      indent.setLength(0);
      if (type == 'X')
      {
         for (int i = 0; i < 3; i++)
         {
            indent.append("        ");
         }
      }
      else
      {
         for (int i = 0, j = code.length(); i < j; i++)
         {
            if (code.charAt(i) == '.')
            {
               indent.append("        ");
            }
         }
      }
      return indent.toString();
   }

   /**************************************************************************
    * Produce and return one single page of the contained
    * balance report.  Page numbers are not used when
    * calculating the next page, and they are only informative.
    *
    * @param pageNumber
    *   The page number to generate, starting with 1 at the very first
    *   page of the report.
    *
    *************************************************************************/

   @Override
   public InsetBox pageAt(int pageNumber)
      throws SQLException
   {
      boolean any;

      //
      // A row without a code is a group heading; keep it for the page.
      //
      if (query.hasNext() && query.get("CODIGO") == null)
      {
         currentGroup = (String)query.get("NOMBRE");
         query.next();
      }

      any = false;
      InsetBox result = newPage();
      // Each page works on a copy, so nothing written to a page changes the template.
      TableLayout lt = new TableLayout(table);

      result.addChild(lt);
      lt.updateLayout();

      if (currentGroup != null)
      {
         lt.setValue("GRUPO", currentGroup);
         lt.updateLayout();
         lt.updateLayout();
      }

      // More than two lines must stay free before another row is started.
      while (lt.getAvailableHeight() > 2 && query.hasNext() &&
             query.get("CODIGO") != null)
      {
         char type = query.getChar("TIPO");
         String rowPrefix = "";
         String code = (String)query.get("CODIGO");

         // Codes without a dot are printed in the "B" columns, unless the row is an "X" row.
         if (type != 'X' && code.indexOf('.') == -1)
         {
            rowPrefix = "B";
         }

         LinkedList lines = lt.getColumnValues(rowPrefix + "NOMBRE", 
                                              indentFor(type, code), 
                                              query.getString("NOMBRE"));
         // A name that wraps past the free space ends the page without consuming the row, so the
         // whole row moves to the next page.
         if (lt.getAvailableHeight() < lines.size())
         {
            break;
         }

         if (type == 'X')
         {
            lt.setText(rowPrefix + "CODIGO", "        ");
         }
         lt.setValue(rowPrefix + "CODIGO", code);

         Iterator iter = lines.iterator();
         while (iter.hasNext())
         {
            lt.setValue(rowPrefix + "NOMBRE", iter.next());
         }
         lt.setValue(rowPrefix + "SALDO", query.get("SALDO"));

         if (showPreviousYear)
         {
            lt.setValue(rowPrefix + "SALDO1", query.get("SALDO1"));
         }
         if (showTwoPreviousYears)
         {
            lt.setValue(rowPrefix + "SALDO2", query.get("SALDO2"));
         }

         lt.underlineKeys();
         any = true;
         query.next();
      }

      // Gives null when no detail row was printed. This happens when the query is exhausted, and
      // also when a heading is followed straight away by another heading or by the end of the
      // rows.
      return any ? result : null;
   }
}
