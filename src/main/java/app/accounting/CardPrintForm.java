package app.accounting;

/**
 * Modelo de formulario.
*/

public class CardPrintForm extends ReportJob
{
   /**
    * Company settings; the setup panel reads the year start level from here.
    */
   CompanySettings context;

   /*
    * Tipo de fuente que se utiliza para el texto escrito sobre el cheque.
   */

   static final FontStyle FONT_DEFAULT=FontStyle.CHECK;

   /**
    * Crea un nuevo objeto para configurar la impresión de cartas de cheques
    * y pagarés.
   */

   public CardPrintForm(ApplicationWindow owner,CompanySettings context)
   {
      super(owner,"Impresión de cartas de cheques y pagarés");

      this.context=context;
      // Margins are reset before the setup panel is created.
      resetMargins();
      // The panel attaches itself to this form through its constructor.
      new CardPrintSetupPanel(this);
   }

   //----------------------------------------------------------------------------

   /**
    * Introduce en la ficha de la ventana los valores indicados y la restaura.
   */

   @Override
   public void executeWith(DataRow av)
   {
      FormDialog w=getWindow();

      w.getRecord().copyFrom(av);
      w.restore();
   }

   //----------------------------------------------------------------------------

   /**
    * Crea y devuelve el objeto que realiza el trabajo de impresión.
   */

   @Override
   public ReportTask createTask(DataRow av)
   {
      // Page size and margins are not passed here. CardFormat builds them from the format row.
      return new CardPrintJob(this,av);
   }
}
