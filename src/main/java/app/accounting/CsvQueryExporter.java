/*
 * Runs an SQL query and writes its result to a CSV file. The first line holds the column type
 * names, the second the column names, and then one line follows for each result row. The
 * connection comes from CsvTableImporter.connect, and the writer is configured from the file
 * argument and the optional formatting arguments. The process always exits through the finally
 * block, after printing any error.
 */
package app.accounting;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;

import lib.util.Diagnostics;

public class CsvQueryExporter
{
   public static void exportQueryToCsv(String[] args)
   {
      if (args.length==0 || args[0].equals("-?") || args[0].equals("-help"))
      {
         System.out.println("\n"
          +"Consultar hacia archivo csv\n\n"
          +"PARAMETROS:  URL login password archivo.csv consulta_sql\n"
          +"             [separador separadorTexto comaDecimal formatoFecha]\n\n"
          +"Por defecto:  ; \" , dd/MM/yyyy\n");
         System.exit(0);
      }

      for (int i=0;i<args.length;i++)
      {
         System.out.println("PARAMETRO "+i+":  "+args[i]);
      }

      try (CsvWriter csv=createCsvSettings(args))
      {
         try (Connection con=CsvTableImporter.connect(args))
         {
            try (Statement st=con.createStatement())
            {
               // The query text is args[4], the argument after the output file.
               ResultSet rs=st.executeQuery(args[4]);
               ResultSetMetaData meta=rs.getMetaData();
               int numColumnas=meta.getColumnCount();

               // Result set columns are numbered from 1, so the loops run 1..numColumnas
               // inclusive.
               for (int i=1;i<=numColumnas;i++)
               {
                  String dataType=meta.getColumnTypeName(i);
                  // Any type name containing CHAR, such as VARCHAR or NCHAR, is written as plain
                  // CHAR, so all text types share one label in the type line.
                  if (dataType.toUpperCase().contains("CHAR")) dataType="CHAR";
                  csv.writeObject(dataType);
               }
               csv.endLine();
               for (int i=1;i<=numColumnas;i++)
               {
                  csv.writeObject(meta.getColumnName(i));
               }
               csv.endLine();

               int fila=1;
               while (rs.next())
               {
                  System.out.println( "Guardando fila: "+(fila++) );
                  for (int i=1;i<=numColumnas;i++)
                  {
                     // Values go to the writer as JDBC returns them, and the writer applies the
                     // decimal separator and date format chosen in createCsvSettings.
                     csv.writeObject(rs.getObject(i));
                  }
                  csv.endLine();
               }
            }
         }
      }
      catch (Throwable e) { Diagnostics.printError(e); }
      finally { System.exit(0); }
   }

   /**
    * Takes the output path from args[3] and the optional settings from positions 5 to 8: field
    * separator, quote char, decimal separator and date pattern. The third argument of each call is
    * used as the default, matching the defaults in the help text.
    */
   private static CsvWriter createCsvSettings(String[] args)  throws FileNotFoundException, UnsupportedEncodingException
   {
      String nombreCsv=args[3];
      // Starts at 5 because positions 0 to 4 hold URL, login, password, file and query; each i++
      // moves to the next optional setting.
      int i=5;
      String separador=CsvTableImporter.stringParam(args,i++,";");
      char quoteChar=CsvTableImporter.charParam(args,i++,'"');
      char decimalSeparator=CsvTableImporter.charParam(args,i++,',');
      String df=CsvTableImporter.stringParam(args,i++,"dd/MM/yyyy");

      return new CsvWriter(nombreCsv,separador,quoteChar,decimalSeparator,df);
   }
}
