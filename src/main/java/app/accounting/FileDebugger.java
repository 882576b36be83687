/*
 * Reconciles the document files under the files directory with the FILES table of each matching
 * database. It lists files that have no row and rows that no table references, and it deletes both
 * only when the run is asked to. main is a command-line client that calls FILES_DEBUG with a
 * delete flag and an optional path, then prints each returned row; processArray reads the same two
 * values. processArray walks the tree and merges each parsed file against FilesCursor rows read in
 * CODE order, so files must arrive grouped by prefix and in ascending code. The cursors list,
 * prefix2 and deletedCount are shared by the processing methods, and closePrefix sweeps the
 * leftover rows and resets all three.
 */
package app.accounting;

import java.io.File;
import java.io.FileFilter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import client.jdbc.ConnectionFactory;
import client.jdbc.DatabaseCopier;
import lib.util.Diagnostics;
import lib.util.XArray;

public class FileDebugger extends DatabaseCopier
{
//#####################################        CONSTANTS        #############################################

   static final File baseDir;

   private static final int basePathOffset;

   static
   {
      baseDir = new File( DataDirectory.getJarDir() + "files" );

//    Longitud de .../files/
//
      basePathOffset = baseDir.getPath().length() + 1;
   }

   /**
    * Database root. openPrefix looks for per-database directories under it and cuts rootPathLength
    * characters to show their paths relative to it.
    */
   private static final String rootPath = DatabasePaths.getBaseDirectory();

   private static final int rootPathLength = rootPath.length();

//################################        INSTANCE VARIABLES        #########################################

   private static final boolean DEFAULT_DELETE = false;

   /**
    * When true, orphan files and unreferenced FILES rows are deleted; when false, the same report
    * is produced and rows are still counted, but nothing changes.
    */
   private boolean debugEnabled;

   /**
    * True when the last published message was blank; it starts false, so the first blank line is
    * shown.
    */
   private boolean prefixEmpty;

// A lo largo del proceso, contiene el valor de P2 o null.
//
   private String prefix2;

// Cursores abiertos
//
   private ArrayList cursors = new ArrayList();

   /**
    * Rows chosen for deletion since the current prefix was opened.
    */
   private int deletedCount;

//########################        INPUT AND OUTPUT METHODS        #####################################

// Parametros de FILES_DEBUG:
//
//__1)_TRUE/BOOLEAN______________________________________
//
//      Verdadero para borrar. Falso por defecto.
//
//__2)_STRING/RUT________________________________________
//
//      RUTA. Por defecto, la de la base de datos.
//
   public static void main( String[] args )
   {
      // Example: "7/ACC TRUE 3" gives user DBA, password SQL, delete TRUE and path "3"; "7/ACC u
      // p" gives delete FALSE and no path. If only a login follows, the password defaults to SQL.
      try
      {       
         if ( args.length < 1 )
         {
            System.out.println( "PARAMETROS:  [IP:PUERTO/]BD  [login password]  [TRUE/FALSE [RUTA]]" );
         
            System.exit( 0 );
         }

         int pos = 0;

         String url = args[pos++];

         // Login and password may follow the database, local or remote; when the next argument
         // is TRUE or FALSE (or there is none) the defaults are used.
         boolean hasLogin = pos < args.length && !args[pos].equalsIgnoreCase("TRUE") && !args[pos].equalsIgnoreCase("FALSE");

         String user = hasLogin && pos < args.length ? args[pos++] : "DBA";

         String pwd = hasLogin && pos < args.length ? args[pos++] : "SQL";

         String del = pos < args.length ? args[pos++] : "FALSE";
         
         String rut = pos < args.length ? args[pos++] : null;
         
         if ( !del.equalsIgnoreCase("FALSE") && !del.equalsIgnoreCase("TRUE") )
         {
            System.out.println( "Se esperaba TRUE o FALSE." );
            System.exit( 0 );
         }
         
         url = "jdbc:bd4://" + url;

         System.out.println( "Conectando con " + url );
         
         try ( Connection cn = ConnectionFactory.connect(url,user,pwd); 
               PreparedStatement pst = cn.prepareStatement("CALL FILES_DEBUG (?,?)") )
         {
            pst.setObject( 1, del.equalsIgnoreCase("TRUE") );

            pst.setObject( 2, rut );

            ResultSet rs = pst.executeQuery();

            while ( rs.next() )
               System.out.println( rs.getObject(1) );
         }
      }
      catch ( Throwable exc )
      {
         Diagnostics.printError( exc );
      }
      finally
      {
         // Exits in every case, including after an error has been printed.
         System.exit( 0 );
      }
   }
   
//#################################        CONSTRUCTORS        # ##############################################

   public FileDebugger()
   {
      forceNextMessage();
   }

//##########################        DATABASE PROCESSING METHODS        ###############################

   @Override
   public void processArray( XArray argList )
      throws SQLException
   {
      // close() first ends any prefix that an earlier run on this instance left open.
      requireDba();
      
      close();

      int pos = 0;

      // Both arguments are optional: a missing flag means no deletion, and a missing path means
      // the whole tree.
      this.debugEnabled = pos < argList.size() ? (Boolean)argList.get(pos++) : DEFAULT_DELETE;

      String directory = pos < argList.size() ? (String)argList.get(pos++) : null;      

      assert pos == argList.size();

      // The path is rebased on the database number taken from the connection URL.
      directory = resolveDatabasePath( directory );
      
      reportStep( "DEPURACIÓN DE DOCUMENTOS" );
      reportStep( "" );
      reportStep( "    Inicio: " + new Date() );
      reportStep( "Depuración: " + debugEnabled );

      if ( directory != null )
         reportStep( "      Ruta: " + directory );

      reportStep( "" );

      boolean walked = false;

      try
      {
         // With a path, resolveFile already opens the cursors for that prefix; without one, they
         // open when the first file arrives.
         File startDir = resolveFile(directory);

         FileTreeWalker iter =
            new FileTreeWalker( this, startDir );

         // Only files whose path parses reach processEntry; the others are skipped here.
         while ( iter.prepare() )
         {
            File f = iter.next();

            FileRecord rec = parseEntry(f);

            if ( rec != null )
               processEntry(rec);
         }

         walked = true;
      }
      finally
      {
         // On failure the rows not yet walked are kept; every cursor connection is still committed
         // and closed.
         if ( !walked )
            closeCursors();

         // With the cursors already closed this only resets state; after a full walk it sweeps the
         // remaining rows of the last prefix.
         closePrefix();
      }

      reportStep( "" );
      reportStep( "       Fin: " + new Date() );
   }

//######################        PRIVATE PROCESSING METHODS        ###################################

   private void processEntry( FileRecord rec )
      throws SQLException
   {
      // A new prefix first finishes the previous one, sweeping its leftover rows, then opens the
      // cursors for the new one.
      if ( !equalValues( prefix2, rec.prefix ) )
      {
         closePrefix();

         openPrefix(rec.prefix);
      }

      // i is the smallest code any cursor sits on, or Integer.MAX_VALUE once all are exhausted.
      // Example: rows 5, 8, 9 and file code 9 delete rows 5 and 8 when unreferenced, then stop
      // with i equal to 9.
      int i = minCurrentCode();
//
//    En esta fase la tabla FILES existe.
//    Veremos si el fichero corresponde o no a uno de linea vigente.
//
      while ( rec.code > i )
      {
//       La linea de la tabla no tiene fichero;
//       si no esta referenciada, se borra.
//
         if ( !containsCode(i) )
            deleteCode(i);

         i = skipCode(i);
      }

      // A file whose code is below every remaining row has no row at all, so it is listed, and
      // removed when deleting.
      if ( rec.code < i )
         logEntry(rec);
      else
      {
         assert rec.code == i;

         // A row with the same code and name keeps its file while it is referenced; unreferenced,
         // both go. With a different name the file is listed, and the row is left to the next
         // step, which deletes it unless it is referenced.
         if ( !isDuplicate(rec) )
            logEntry(rec);
         else if ( !containsCode(i) )
         {
            deleteCode(i);
            logEntry(rec);
            skipCode(i);
         }
      }
   }

   /**
    * Sweeps every row still ahead of the cursors, deleting those with no reference, then reports
    * the count.
    */
   private void closePrefix()
      throws SQLException
   {
      try
      {
         int i = minCurrentCode();
//
//       En esta fase, se borran las lineas restantes de FILES no referenciadas
//
         while ( i < Integer.MAX_VALUE )
         {
            if ( !containsCode(i) )
               deleteCode(i);

            i = skipCode(i);
         }

         if ( deletedCount != 0 )
            reportStep( "Borrados de la tabla FILES: " + deletedCount );
      }
      finally
      {
         // Reset even if a commit fails, so the next prefix starts with no cursors and a zero count.
         prefix2 = null;
         deletedCount = 0;

         closeCursors();
      }
   }

   /** Commits and closes every cursor connection; the list is cleared even if a commit fails. */
   private void closeCursors()
      throws SQLException
   {
      try
      {
         for ( FilesCursor iter : (ArrayList<FilesCursor>)cursors )
            iter.closeConnection();
      }
      finally
      {
         cursors.clear();
      }
   }

   /**
    * Opens one FilesCursor for each directory under the root whose name maps to the prefix. The
    * parent searched is the digits before the separator ("12" for "12/ACC"), the whole prefix if
    * it is all digits, or otherwise the root itself.
    */
   private void openPrefix( String prefix )
      throws SQLException
   {
      reportStep( "" );
      reportStep( "    Prefix: " + prefix );

      assert cursors.isEmpty();

      this.prefix2 = prefix;
//
//    Obtener el nivel superior de directorios.
//
      String p = rootPath;

      int i = prefix.indexOf( File.separatorChar );

      if ( i != -1 )
      {
         p += prefix.substring( 0, i );
      }
      else if ( allDigits( prefix, 0, prefix.length() ) )
         p += prefix;

      File document = new File(p);

      // listFiles gives null when the directory is missing or unreadable, which leaves no cursors
      // and so nothing to delete.
      File[] docList = document.listFiles( (FileFilter)this::isPrefixDirectory );

      if ( docList != null )
      {
         // Sorting makes the order in which cursors open, and so the report, stable.
         Arrays.sort(docList);

         for ( File f : docList )
         {
            String s = f.getPath().substring( rootPathLength );

            reportStep( "      Open: " + s );

            FilesCursor c = new FilesCursor(this, s);

            cursors.add(c);
         }
      }

      reportStep( "" );
   }

   /**
    * The database part of the URL is the text before its first '/', expected to be digits.
    * Example: with "3/ACC", path "NOM" becomes "3/NOM" with the platform separator, "3" and
    * "3/NOM" stay as they are, and null gives "3". Without a '/', the path is returned untouched.
    */
   private String resolveDatabasePath( String p )
      throws SQLException
   {
      String db = getConnection().getMetaData().getURL();

      if ( db.startsWith( "jdbc:bd4://" ) )
         db = db.substring( "jdbc:bd4://".length() );

      int i = db.indexOf('/');

      if ( i == -1 )
         return p;

      assert allDigits( db, 0, i );

      String target = db.substring(0,i);

      if ( p == null )
         return target;

      p = normalizeSeparators(p);

      if ( !p.equals(target) && !p.startsWith( target + File.separator ) )
         p = target + File.separator + p;

      return p;
   }

   private String normalizeSeparators( String s )
   {
      char nc = File.separatorChar;

      return s.trim().replace( '\\', nc ).replace( '/', nc );
   }

   /**
    * Filter for listFiles; prefix2 must already be set when it runs.
    */
   private boolean isPrefixDirectory( File f )
   {
      if ( !f.isDirectory() )
         return false;

      String t = f.getPath();

      t = t.substring( rootPathLength );

      t = FileStore.toDirName(t);

      return prefix2.equals(t);
   }

   private File resolveFile( String path )
      throws SQLException
   {
      // A missing files directory aborts the run, while a missing subpath is only reported.
      if ( !baseDir.isDirectory() )
         throw new SQLException( "No existe la ruta: " + baseDir.getPath() );

      if ( path == null )
         return baseDir;

      path = normalizeSeparators(path);

      int sep = path.indexOf( File.separatorChar );

      if ( sep != -1 )
      {
         // A path with a separator must read digits, separator, code name, such as "3/NOM"; a path
         // without one is not checked.
         if ( !allDigits( path, 0, sep ) || !isCodeName(path,sep+1,path.length()) )
            throw new SQLException( "Ruta no válida: " + path );
      }

      // The cursors for the requested prefix open before the walk starts.
      openPrefix(path);

      File ret = new File( baseDir, path );

      if ( !ret.isDirectory() )
         reportStep( "No existe la ruta: " + path );

      return ret;
   }

   /**
    * An empty range counts as all digits.
    */
   private boolean allDigits( String s, int i, int n )
   {
      for ( int l = i; l < n; ++l )
      {
         if ( !Character.isDigit( s.charAt(l) ) )
            return false;
      }

      return true;
   }
//
// Mayuscula inicial, seguida de mayusculas, digitos o '_'.
//
   private boolean isCodeName( String s, int i, int n )
   {
      if ( i >= n )
         return false;

      if ( !Character.isUpperCase( s.charAt(i) ) )
         return false;

      for ( int l = i+1; l < n; ++l )
      {
         char ch = s.charAt(l);
         
         if ( !Character.isDigit(ch) && ch != '_' && !Character.isUpperCase(ch) )
            return false;
      }

      return true;
   }

   boolean isValidPath( File f )
   {
      return parsePath( f, null, null, null );
   }

   /**
    * Reads the path from its end as [P1/]PREFIX/c3/c2/c1_name under baseDir, where P1, c3, c2 and
    * c1 are digits and PREFIX is a code name. The output arrays may be null and are filled as
    * parts are read, so their content counts only when true is returned.
    */
   private boolean parsePath( File f, String[] prefix, int[] code, String[] name )
   {
      String str = f.getPath();

      int l1 = str.lastIndexOf( File.separatorChar );

      if ( l1 < 0 )
         return false;

      int l2 = str.indexOf( '_', l1+1 );

      // A name with no '_' after the last separator is rejected; an empty digit run before '_'
      // passes and reads as 0.
      if ( l2 < 1 )
         return false;

      if ( !allDigits( str, l1+1, l2 ) )
         return false;

      if ( name != null )
         name[0] = str.substring(l2+1);

      int code1 = parseNumber( str, l1+1, l2 );

      int l0 = str.lastIndexOf(File.separatorChar,l1-1);

      if ( l0 < 0 || !allDigits( str, l0+1, l1 ) )
         return false;

      int code2 = parseNumber( str, l0+1, l1 );

      l1 = str.lastIndexOf(File.separatorChar,l0-1);

      if ( l1 < 0 || !allDigits( str, l1+1, l0 ) )
         return false;

      int code3 = parseNumber( str, l1+1, l0 );

      // Example: c3=1, c2=2, c1=3 give (1<<21)+(2<<11)+3 = 2097152+4096+3 = 2101251.
      if ( code != null )
         code[0] = (code3 << 21) + (code2 << 11) + code1;

      l0 = l1;

      l1 = str.lastIndexOf(File.separatorChar,l0-1);

      if ( l1 < 0 || !isCodeName( str, l1+1, l0 ) )
         return false;

      if ( prefix != null )
         prefix[0] = str.substring( l1+1, l0 );

      // PREFIX lies directly under baseDir, so the prefix is just the code name.
      if ( baseDir.getPath().equals( str.substring(0,l1) ) )
         return true;
//
//    Rastrear P1
//
      l0 = l1;

      l1 = str.lastIndexOf(File.separatorChar,l0-1);

      if ( l1 < 0 || !allDigits( str, l1+1, l0 ) )
         return false;

      // One more numeric level, such as 12, makes the prefix "12/PREFIX"; anything deeper fails.
      if ( prefix != null )
         prefix[0] = str.substring( l1+1, l0 ) + File.separatorChar + prefix[0];

      return baseDir.getPath().equals( str.substring(0,l1) );
   }

   private FileRecord parseEntry( File f )
   {
      String[] prefix = { null };
      String[] name = { null };

      int[] code = { 0 };

      if ( parsePath( f, prefix, code, name ) )
         return new FileRecord(this,f,prefix[0],code[0],name[0]);

      return null;
   }

   /**
    * Builds the value from right to left. Example: "042" gives 2 + 4*10 + 0*100 = 42, and an empty
    * range gives 0.
    */
   final int parseNumber( String s, int i, int n )
   {
      int x = 1;
      int ret = 0;

      for ( int l = n-1; l >= i; --l )
      {
         char ch = s.charAt(l);
         
         assert Character.isDigit(ch);

         ret += (ch - '0') * x;

         x *= 10;
      }

      return ret;
   }

   /**
    * Reports the file's code and its path relative to the files directory, deleting the file first
    * when deletion is enabled.
    */
   private void logEntry( FileRecord rec )
      throws SQLException
   {
      if ( debugEnabled )
         FileUtils.delete( rec.file );

      String str = rec.file.getPath();

      reportStep( rec.code + " : " + str.substring(basePathOffset) );
   }

   /**
    * Like logEntry, for a file without a parsed record, which is shown by its full path.
    */
   void logFile( File f )
      throws SQLException
   {
      if ( debugEnabled )
         FileUtils.delete( f );

      reportStep( f.getPath() );
   }

   /**
    * Each cursor removes the row only if it is positioned on that code; the count grows even in a
    * report-only run.
    */
   private void deleteCode( int code )
      throws SQLException
   {
      if ( debugEnabled )
      {
         for ( FilesCursor iter : (ArrayList<FilesCursor>)cursors )
            iter.deleteCode(code);
      }

      ++deletedCount;
   }

   /**
    * True when some cursor's current row has the file's code and the same name.
    */
   private boolean isDuplicate( FileRecord rec )
      throws SQLException
   {
      for ( FilesCursor fc : (ArrayList<FilesCursor>)cursors )
      {
         if ( fc.hasRow() && rec.code == fc.currentCode() && rec.name.equals( fc.currentName() ) )
            return true;
      }

      return false;
   }

   /**
    * True if any cursor's database has a row in a referencing table that points at code n.
    */
   private boolean containsCode( Integer n )
      throws SQLException
   {
      for ( FilesCursor iter : (ArrayList<FilesCursor>)cursors )
         if ( iter.hasReference(n) )
            return true;

      return false;
   }

   private int minCurrentCode()
      throws SQLException
   {
      int err = Integer.MAX_VALUE;

      for ( FilesCursor iter : (ArrayList<FilesCursor>)cursors )
         if ( iter.hasRow() )
            err = Math.min( err, iter.currentCode() );

      return err;
   }
//
// Evita mostrar lineas en blanco consecutivas.
//
   @Override
   protected void publishMessage( String text, boolean history )
      throws SQLException
   {
      boolean isBlank = text.isEmpty();

      if ( isBlank && prefixEmpty )
         return;

      prefixEmpty = isBlank;

      super.publishMessage( text, history );
   }

   /**
    * Advances only the cursors positioned at lastError and returns the smallest current code over
    * all cursors that still have a row.
    */
   private int skipCode( int lastError )
      throws SQLException
   {
      int err = Integer.MAX_VALUE;
//
//    lastError no se actualiza
//
      for ( FilesCursor iter : (ArrayList<FilesCursor>)cursors )
      {
         // Several cursors may sit on the same code, and all of them move past it together.
         if ( iter.hasRow() && lastError == iter.currentCode() )
            iter.advance();

         if ( iter.hasRow() )
            err = Math.min( err, iter.currentCode() );
      }

      return err;
   }

   /**
    * Ends the current prefix, sweeping its remaining rows and closing every cursor.
    */
   @Override
   public void close()
      throws SQLException
   {
      closePrefix();
   }
}
