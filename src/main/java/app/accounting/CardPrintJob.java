package app.accounting;

import java.awt.Rectangle;
import java.sql.Connection;
import java.sql.SQLException;

import lib.util.IntTrieSet;

/**
 * Proceso de impresión de cartas de cheques y pagarés
*/

class CardPrintJob extends ReportTask
{
   CardFormat format;
   /**
    * Page numbers in this set produce no page in CardPrintPage.
    */
   IntTrieSet rowIterator=new IntTrieSet();
   final CardPrintForm form;

   /**
    * Prepara la aplicación de impresión.
   */

   CardPrintJob(CardPrintForm form,DataRow av)
   {
      super(form,av);
      this.form=form;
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
      // createPages delegates to PaymentCardReport. buildPages below gives a page source based on
      // the format.
      return new PaymentCardReport(this,rect,con,av);
   }
 
   //----------------------------------------------------------------------------

   @Override
   public PageSource buildPages(Rectangle rect,Connection con,DataRow av)
   {
      // The page source reads format and rowIterator from this job, so both must be set before
      // pages are requested.
      return new CardPrintPage(this,rect);
   }
}
