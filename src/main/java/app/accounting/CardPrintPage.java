package app.accounting;

import java.awt.Rectangle;

/**
 * Construye las páginas de la impresión de cartas de cheques o pagarés.
*/

class CardPrintPage extends PageSource
{
   final CardPrintJob job;

   /**
    * Prepara la impresión.
   */

   CardPrintPage(CardPrintJob job,Rectangle container)
   {
      super(container);
      this.job=job;
   }

   //----------------------------------------------------------------------------

   /**
    * Devuelve <code>null</code> para las páginas contenidas en el conjunto del
    * proceso y, en otro caso, una página nueva con el cuerpo del formato.
   */

   @Override
   public InsetBox pageAt(int page)
   {
      // Pages in the set give null. Every other index gets a fresh page with the same format body.
      if (job.rowIterator.contains(page))
      {
         return null;
      }

      InsetBox output;

      output=job.format.newPage();
      // The page copies the format's COLORORG flag before its content is added.
      output.setColorImages(job.format.colorOriginal);
      output.addChild(job.format.body);

      return output;
   }
}
