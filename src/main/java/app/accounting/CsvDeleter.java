/*
 * Deletes table rows whose key columns match the rows of a CSV file. The reader, the connection,
 * table locking and header parsing come from the CsvTableImporter helpers. The header gives the
 * key column names, from which one DELETE statement is prepared with one placeholder per key. Each
 * data row is then bound and executed. All deletes run in one transaction, and the process exits
 * in every case through the finally block.
 */
package app.accounting;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;

import lib.util.Diagnostics;

public class CsvDeleter
{
   public static void deleteFromCsv(String[] args)
   {
      if (args.length==0 || args[0].equals("-?") || args[0].equals("-help"))
      {
         System.out.println("\n"
          +"Borrar en tabla desde csv\n\n"
          +"PARAMETROS:  URL login password TABLA.csv\n"
          +"             [separador separadorTexto comaDecimal formatoFecha]\n\n"
          +"Por defecto:  ; \" , dd/MM/yyyy\n");
         System.exit(0);
      }

      for (int i=0;i<args.length;i++)
      {
         System.out.println("PARAMETRO "+i+":  "+args[i]);
      }

      // args[3] is the CSV path; the table name used in the DELETE is derived from that path by
      // tableNameFromPath.
      try (CsvReader reader=CsvTableImporter.createCsvReader(args))
      {
         try (Connection con=CsvTableImporter.connect(args))
         {
            // Auto-commit is off so that every delete is committed together by the single commit
            // after the loop.
            con.setAutoCommit(false);

            CsvTableImporter.lockTables(con);

            String tabla=CsvTableImporter.tableNameFromPath(args[3]);
            ArrayList<String> cabecera=new ArrayList<>();
            ArrayList<String> clave=new ArrayList<>();
            // Fills cabecera with the column names and clave with the key columns that build the
            // WHERE clause.
            CsvTableImporter.readHeader(reader,cabecera,clave,null);

            try (PreparedStatement ps=prepareDeleteStatement(con,tabla,clave))
            {
               int fila=1;
               // Sized to the number of key columns and reused for every row, so bindParameters
               // sets exactly one value per placeholder.
               Object[] row=new Object[clave.size()];
               while (reader.hasChar())
               {
                  // Lines with no column are skipped without counting a row, but nextLine still
                  // advances past them.
                  if (reader.hasColumn())
                  {
                     System.out.print( "Borrando fila: "+(fila++) );
                     CsvTableImporter.readRow(reader,cabecera,row);
                     bindParameters(ps,row);
                     try
                     {
                        // A count of 0 means no row had those key values. A row that fails is
                        // reported and the loop goes on, so one bad row does not stop the others.
                        int n=ps.executeUpdate();
                        if (n==0) System.out.print( "  >>  no se ha borrado" );
                     }
                     catch (SQLException e)
                     {
                        System.out.print( "  >>  no se ha borrado:\n"+e );
                     }
                     System.out.println();
                  }
                  reader.nextLine();
               }
            }
            con.commit();
         }
      }
      catch (Throwable e) { Diagnostics.printError(e); }
      finally { System.exit(0); }
   }

   /**
    * For table T with keys [A, B], this builds "DELETE FROM T WHERE A=? AND B=?". The first key is
    * read without a check, so an empty key list throws, and the outer catch reports it.
    */
   private static PreparedStatement prepareDeleteStatement(Connection con, String tabla, ArrayList<String> clave) throws SQLException
   {
      StringBuilder sb=new StringBuilder();
      sb.append("DELETE FROM "+tabla+" WHERE ");
      sb.append(clave.get(0)+"=?");
      for (int i=1;i<clave.size();i++)
      {
         sb.append((" AND "+clave.get(i)+"=?"));
      }
      return con.prepareStatement(sb.toString());
   }

   private static void bindParameters(PreparedStatement ps, Object[] valores) throws SQLException
   {
      for (int i=0;i<valores.length;i++)
      {
         // JDBC parameter indexes start at 1, so value i goes to placeholder i+1.
         ps.setObject(i+1,valores[i]);
      }
   }
}
