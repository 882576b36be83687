/*
 * Runs an SQL query and writes the result to an .xlsx file. The first row holds the column type
 * names, the second the column names, and then one row follows for each result row. It uses the
 * same layout as the CSV export but takes no formatting arguments and does not echo its
 * parameters. The process always exits through the finally block.
 */
package app.accounting;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;

import lib.util.Diagnostics;

public class XlsQueryExporter
{
   public static void exportQueryToXls(String[] args)
   {
      if (args.length==0 || args[0].equals("-?") || args[0].equals("-help"))
      {
         System.out.println("\nConsultar hacia archivo xls\n\nPARAMETROS:  URL login password archivo.xlsx consulta_sql\n");
         System.exit(0);
      }

      // args[3] is the output path, forced to an .xlsx extension by toXlsxFile; args[4] is the
      // query.
      try (XlsxWriter writer=new XlsxWriter(toXlsxFile(args[3])))
      {
         try (Connection con=CsvTableImporter.connect(args))
         {
            try (Statement st=con.createStatement())
            {
               ResultSet rs=st.executeQuery(args[4]);
               ResultSetMetaData meta=rs.getMetaData();
               int numColumnas=meta.getColumnCount();

               for (int i=1;i<=numColumnas;i++)
               {
                  String dataType=meta.getColumnTypeName(i);
                  // Types containing CHAR, such as VARCHAR, are written as CHAR so text columns
                  // share one label.
                  if (dataType.toUpperCase().contains("CHAR")) dataType="CHAR";
                  writer.emit(dataType);
               }
               writer.endRow();
               for (int i=1;i<=numColumnas;i++)
               {
                  writer.emit(meta.getColumnName(i));
               }
               writer.endRow();

               int fila=1;
               while (rs.next())
               {
                  // Progress goes to the console, counting rows from 1.
                  System.out.println( "Guardando fila: "+(fila++) );
                  for (int i=1;i<=numColumnas;i++)
                  {
                     writer.emit(rs.getObject(i));
                  }
                  writer.endRow();
               }
            }
         }
      }
      catch (Throwable e) { Diagnostics.printError(e); }
      finally { System.exit(0); }
   }

   /**
    * Keeps a name already ending in .xlsx in any case, such as "out.XLSX". Otherwise it replaces
    * the part after the last dot, so "report.csv" becomes "report.xlsx", or appends the extension
    * when there is no dot, so "report" becomes "report.xlsx".
    */
   private static File toXlsxFile(String text)
   {
      if (text.toLowerCase().endsWith(".xlsx")) return new File(text);

      int i=text.lastIndexOf('.');
      if (i>=0) text=text.substring(0,i);
      return new File(text+".xlsx");
   }
}
