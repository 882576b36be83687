/*
 * Configures check and note printing and creates the print job. createTask picks the bank's format
 * code for the chosen type, reads that FORTALONARIO row into a DataRow with every column, converts
 * its page size and margins to pixels and passes them to CheckPrintJob. Checked exceptions raised
 * inside the lambda are rethrown unchanged through sneakyThrow.
 */
package app.accounting;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * Modelo de formulario.
*/

public class CheckPrintForm extends ReportJob
{
   CompanySettings context;

   /*
    * Tipo de fuente que se utiliza para el texto escrito sobre el cheque.
   */

   static final FontStyle FONT_DEFAULT=FontStyle.CHECK;

   /**
    * Crea un nuevo objeto para configurar la impresión de cheques.
   */

   public CheckPrintForm(ApplicationWindow owner,CompanySettings context)
   {
      super(owner,"Impresión de cheques y pagarés");

      this.context=context;
      resetMargins();
      new CheckPrintSetupPanel(this);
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

   @Override
   public PageSource createDefaultPage(Rectangle rect,Connection con,DataRow av)
   {
      // No default page source; the method returns null.
      return null;
   }

   //----------------------------------------------------------------------------

   /**
    * Crea y devuelve el objeto que realiza el trabajo de impresión.
   */

   @Override
   public ReportTask createTask(DataRow av)
      throws EOFException,FileNotFoundException,InterruptedIOException,
             UnsupportedEncodingException,SocketException,SQLException
   {
      DataRow params;

      // Filled inside the lambda below and read afterwards for page size and margins.
      params=new DataRow();
      handleResult(() -> {
         try
         {
            String campo;

            // Type C reads the check format column and P the note format column; any other value
            // raises AssertionError.
            if ("C".equals(av.getValueByName("TIPO")))
            {
               campo="FORCHEQUE";
            }
            else
            if ("P".equals(av.getValueByName("TIPO")))
            {
               campo="FORPAGARE";
            }
            else
            {
               throw new AssertionError();
            }
            try
               (
                  PreparedStatement st=getOwner().getConnection().prepareStatement
                  (
                     "SELECT * FROM FORTALONARIO WHERE CODIGO=?"
                  );
               )
            {
               ResultSet rs;

               // The format code comes from the record, where the bank lookup in the setup panel
               // stores it.
               st.setObject(1,av.getValueByName(campo));

               rs=st.executeQuery();
               // A bank without a defined format yields no row and stops the task with this
               // message.
               if (!rs.next())
               {
                  throw new SQLException("No se ha definido el formato en el banco.");
               }
               ResultSetMetaData rsmd=rs.getMetaData();
               int n=rsmd.getColumnCount();

               // Two passes: the first declares every column name, the second sets values by the
               // same 1-based index. Example: with 3 columns, result column 2 goes to params
               // column 2.
               for (int i=1;i<=n;i++)
               {
                  params.addColumn(rsmd.getColumnName(i));
               }
               for (int i=1;i<=n;i++)
               {
                  params.setValue(i,rs.getObject(i));
               }
            }
         }
         catch (Throwable t)
         {
            // Throwable is caught, so SQLException and AssertionError both pass out with their
            // original type.
            throw sneakyThrow(t);
         }
      });

      Dimension pageSize;

      // Width and height come from PAGANCHURA and PAGALTURA, converted to pixels.
      pageSize=new Dimension(PageUnits.toPixels(params.getIntByName("PAGANCHURA")),PageUnits.toPixels(params.getIntByName("PAGALTURA")));

      Insets mi;
      
      // Insets takes top, left, bottom and right, matching the four margin columns.
      mi=new Insets(PageUnits.toPixels(params.getIntByName("PAGMARSUP")),PageUnits.toPixels(params.getIntByName("PAGMARIZQ")),PageUnits.toPixels(params.getIntByName("PAGMARINF")),PageUnits.toPixels(params.getIntByName("PAGMARDER")));

      return new CheckPrintJob(this,av,pageSize,mi,params);
   }

   //----------------------------------------------------------------------------

   /**
    * Relanza cualquier excepción, incluso comprobada, sin declararla.
   */

   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
   {
      // The cast is erased at runtime, so the original exception is thrown without wrapping; the
      // return type only lets callers write throw.
      throw (T)thrown;
   }
}
