/*
 * Runs the single-user tool from the command line by choosing a subcommand from the first argument
 * and handing the remaining arguments to that tool's entry point. With "-?" or "-help", it prints
 * the list of subcommands in Spanish and ends the process. An unknown first word prints an error
 * message instead.
 */
package app.accounting;

import java.io.IOException;
import java.sql.SQLException;

import lib.util.Diagnostics;

public class CommandLine
{
   public static void runCommand(String[] args) throws IOException, SQLException
   {
      Diagnostics.recordCaller();
      String arg1="";
      // With no arguments, arg1 stays empty and matches no subcommand, so control reaches the
      // error branch and dropFirstArg is never called on an empty array.
      if (args.length>0) arg1=args[0];
      if (arg1.equals("-?") || arg1.equals("-help"))
      {
         System.out.println("PARAMETROS:");
         System.out.println(" -? -help : Mostrar esta ayuda\n");
         System.out.println(" xls      : Consultar hacia archivo xls");
         System.out.println(" csvq     : Consultar hacia archivo csv");
         System.out.println(" csvu     : Actualizar tabla desde csv");
         System.out.println(" csvd     : Borrar en tabla desde csv");
         System.out.println(" fdebug   : Depurar gestión de documentos");
         System.out.println(" backup   : Guardar copia de seguridad");
         System.out.println(" restore  : Restaurar copia de seguridad");
         System.out.println(" new      : Crear base de datos");
         // Exits at once, so the dispatch below never runs after the help is printed.
         System.exit(0);
      }

      if (arg1.equals("xls"))
      {
         XlsQueryExporter.exportQueryToXls(dropFirstArg(args));
      }
      else if (arg1.equals("csvq"))
      {
         CsvQueryExporter.exportQueryToCsv(dropFirstArg(args));
      }
      else if (arg1.equals("csvu"))
      {
         CsvTableImporter.importCsv(dropFirstArg(args));
      }
      else if (arg1.equals("csvd"))
      {
         CsvDeleter.deleteFromCsv(dropFirstArg(args));
      }
      else if (arg1.equals("fdebug"))
      {
         FileDebugger.main(dropFirstArg(args));
      }
      else if (arg1.equals("backup"))
      {
         DatabaseBackup.backupDatabase(dropFirstArg(args));
      }
      else if (arg1.equals("restore"))
      {
         BackupRestorer.main(dropFirstArg(args));
      }
      else if (arg1.equals("new"))
      {
         DatabaseCreator.main(dropFirstArg(args));
      }
      else
      {
         // Reached for any unrecognised word and also when no argument was given.
         System.out.println("BD4 monousuario.");
         System.out.println("El parámetro es erróneo.");
      }
   }

   /**
    * Copies args[1..] into a new array one shorter. For example, {"csvq","url","user","pw"}
    * becomes {"url","user","pw"}. It is only called after the first argument matched a subcommand,
    * so the length is at least 1.
    */
   private static String[] dropFirstArg(String[] args)
   {
      String[] newArgs=new String[args.length-1];
      for (int i=0;i<newArgs.length;i++) newArgs[i]=args[i+1];
      return newArgs;
   }
}
