/*
 * Holds the format row chosen for a check or note run and the values derived from it: rows per
 * page, row spacing, date and amount formatters, and the row count of the first page. createPages
 * builds a CheckPrintPage that reads these fields while it lays out the rows.
 */
package app.accounting;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * Proceso de impresión de cheques y pagarés
*/

class CheckPrintJob extends ReportTask
{
   DataRow formatRow;
   int rowsPerPage,rowSpacing;
   DateFormatter dateFormat,dayFormat,monthFormat,yearFormat;
   DecimalFormatter amountFormat;
   Integer firstPageRows;
   final CheckPrintForm form;

   /**
    * Prepara la aplicación de impresión.
    *
    * @exception SQLException Excepción de SQL.
   */

   CheckPrintJob(CheckPrintForm form,DataRow av,Dimension pageSize,Insets mi,DataRow formatRow) throws SQLException
   {
      super(form,av,pageSize,mi);
      this.form=form;
      this.formatRow=formatRow;

      // Rows per page and spacing between rows come from the format row.
      rowsPerPage=formatRow.getIntByName("PAGFILAS");
      rowSpacing=formatRow.getIntByName("PAGSEPAR");

      String language;

      language=formatRow.getStringByName("LENGUAJE");
      dateFormat=new DateFormatter(formatRow.getStringByName("FFECHA"),language);
      dayFormat=new DateFormatter("d",language);
      monthFormat=new DateFormatter("MMMMMMMMMM",language);
      yearFormat=new DateFormatter("yyyy",language);
      amountFormat=new DecimalFormatter(10,2);
      // The format's comma decimal flag drives the amount formatter.
      amountFormat.setCommaDecimal(formatRow.getBooleanByName("COMADECIMAL"));

      // The first page row count comes from the dialog. Zero is treated as null, so the first page
      // uses rowsPerPage. A count larger than rowsPerPage is rejected: with 4 rows per page, 6
      // fails and 2 prints two rows on the first page.
      firstPageRows=(Integer)av.getValueByName("PAGFILAS");
      if (firstPageRows!=null)
      {
         if (firstPageRows==0)
         {
            firstPageRows=null; // Tratar como nulo
         }
         else
         if (firstPageRows>rowsPerPage)
         {
            throw new SQLException("El número de filas de la primera página "+"no puede ser mayor que el del formato");
         }
      }
   }

   //----------------------------------------------------------------------------

   /**
    * Crea el objeto encargado de generar las páginas durante el proceso.
    * 
    * @exception SQLException Excepción de SQL.
   */

   @Override
   public PageSource createPages(Rectangle rect,Connection con,DataRow av)
      throws SQLException
   {
      return new CheckPrintPage(this,rect,con,av);
   }
}
