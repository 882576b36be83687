/*
 * Gives FileDebugger one database's view of the FILES table: an exclusive lock on it, a cursor
 * over its rows in CODE order, and one lookup per table whose foreign key references FILES.
 * Callers move the cursor with advance and read currentCode and currentName only while hasRow is
 * true. Every change stays in one uncommitted transaction until closeConnection commits it and
 * closes the connection.
 */
package app.accounting;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import client.jdbc.SqlSession;

class FilesCursor
{
   private final Connection connection;

   private final PreparedStatement listStatement;

   private final PreparedStatement negateStatement;

   private final PreparedStatement deleteStatement;

   private final ResultSet cursor;

   private boolean hasRow;

   /**
    * One single-row query per referencing table, each taking a code.
    */
   private final ArrayList referenceStatements;

   final FileDebugger owner;

   FilesCursor( FileDebugger fd, String path )
      throws SQLException
   {
      this.owner = fd;

      this.referenceStatements = new ArrayList();

      this.connection = fd.openConnection(path);
      // If any setup step fails, the connection is closed and the error is rethrown, with any
      // close failure attached as suppressed.
      try
      {
      
      // Auto-commit is off, so the lock and every delete stay in one transaction until
      // closeConnection.
      connection.setAutoCommit(false);
//
//    Bloquear la tabla FILES.
//
      try ( Statement st = connection.createStatement() )
      {
         st.executeUpdate( "LOCK TABLE FILES IN EXCLUSIVE MODE" );
      }

      negateStatement = SqlSession.prepareInsertStatement( connection, "FILES", new String[]{"CODE"} );
      
      this.deleteStatement = connection.prepareStatement( "DELETE FROM FILES WHERE CODE=?" );
      
      this.listStatement = connection.prepareStatement(
         "SELECT CODE,NAME FROM FILES ORDER BY CODE INDEX CODE>1" );

      // For each foreign key on FILES, only the first column from COLSEQ order is read and used to
      // build the lookup.
      try ( PreparedStatement st1 = connection.prepareStatement(
                  "SELECT TBNAME,TREESEQ" +
                  " FROM SYS.FOREIGNKEYS" +
                  " WHERE REFTBNAME='FILES'" +
                  " ORDER BY CREATOR,TBNAME" );
            PreparedStatement st2 = connection.prepareStatement(
                  "SELECT COLNAME FROM SYS.COLSTREES" +
                  " ORDER BY CREATOR,TBNAME,TREESEQ,COLSEQ" +
                  " INDEX CREATOR='DBA',TBNAME=?,TREESEQ=?") )
      {
         ResultSet rs = st1.executeQuery();
         
         st2.setFetchSize(1);
         
         while ( rs.next() )
         {
            String table = rs.getString(1);

            st2.setObject(1,table);
            st2.setObject(2,rs.getObject(2));

            ResultSet rs2 = st2.executeQuery();
            
            rs2.next();
            
            String col = rs2.getString(1);

            // Example: table INVOICES with column DOC gives "SELECT DOC FROM INVOICES WHERE
            // DOC=?".
            String s = "SELECT " + col + " FROM " + table + " WHERE " + col + "=?";

            PreparedStatement st3 = connection.prepareStatement(s);
            
            st3.setFetchSize(1);

            referenceStatements.add(st3);
         }
      }

      cursor = listStatement.executeQuery();

      // Moves to the first row, so hasRow is valid right after construction.
      advance();
      }
      catch ( SQLException | RuntimeException e )
      {
         try
         {
            connection.close();
         }
         catch ( SQLException e2 )
         {
            e.addSuppressed(e2);
         }
         throw e;
      }
   }

   final boolean hasRow()
   {
      return hasRow;
   }

   final void advance()
      throws SQLException
   {
      hasRow = cursor.next();
   }

   final int currentCode()
      throws SQLException
   {
      return cursor.getInt(1);
   }

   final String currentName()
      throws SQLException
   {
      return cursor.getString(2);
   }

   void deleteCode(int n)
      throws SQLException
   {
      // Acts only when positioned on code n and does not advance the cursor. It inserts a row with
      // code -n, then deletes the row with code n.
      if ( hasRow() && currentCode() == n )
      {
         negateStatement.setObject( 1, -n );
         negateStatement.executeUpdate();
         
         deleteStatement.setObject( 1, n );

         // A delete that removes no row raises an error naming the database from the URL.
         if ( deleteStatement.executeUpdate() == 0 )
         {
            String db = connection.getMetaData().getURL();
            
            if ( db.startsWith( "jdbc:bd4://" ) )
               db = db.substring( "jdbc:bd4://".length() );
            
            throw new SQLException( "No se ha podido borrar en FILES: " + n + "\nBase de datos: " + db );
         }
      }
   }

   /**
    * Returns true at the first referencing table with a matching row; with no foreign keys it
    * returns false.
    */
   boolean hasReference( Integer n )
      throws SQLException
   {
      for ( PreparedStatement st : (ArrayList<PreparedStatement>)referenceStatements )
      {
         st.setObject(1,n);
         
         ResultSet rs = st.executeQuery();

         if ( rs.next() )
            return true;
      }

      return false;
   }

   /**
    * The connection is closed even when the commit fails.
    */
   final void closeConnection()
      throws SQLException
   {
      try
      {
         connection.commit();
      }
      finally
      {
         connection.close();
      }
   }
}
