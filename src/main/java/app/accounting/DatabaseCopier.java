/*
 * Copies a whole database into an empty target in three passes over one target connection. The
 * target is checked for having no tables and put in exclusive mode, the source's schema script is
 * replayed without its ALTER TABLE statements, every table's rows are copied, and finally only the
 * ALTER TABLE statements are replayed before shared mode is restored. Each pass opens its own DBA
 * connection to the source, while the target connection is shared by all three passes and closed
 * by the try block in processArray.
 */
package app.accounting;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;

import client.jdbc.ResourceHolder;
import client.jdbc.SqlSession;
import lib.util.XArray;

public class DatabaseCopier extends SqlSession {
   @Override
   public void processArray(XArray arguments) throws SQLException {
      this.grantAccess();
      // Arguments are the source database name followed by the target name. A missing one makes
      // next() throw NoSuchElementException, and the assert rejects extra ones when assertions are
      // enabled.
      Iterator iterator = arguments.iterator();
      String sourceDatabase = (String)iterator.next();
      String targetDatabase = (String)iterator.next();

      assert !iterator.hasNext();

      // The order matters: tables must exist before rows are inserted, and the ALTER TABLE
      // statements run only after the data is in place.
      try (Connection connection = this.openEmptyDatabase(targetDatabase)) {
         this.copyTableDefinitions(sourceDatabase, connection);
         this.copyTableData(sourceDatabase, connection);
         this.createForeignKeys(sourceDatabase, connection);
      }

   }

   /**
    * Opens a DBA connection to the target, switches it to exclusive mode and throws if SYS.TABLES
    * reports a positive count. The connection is given to a ResourceHolder before these steps, and
    * release() is reached only after the count check passes; the connection is then returned to
    * the caller.
    */
   private Connection openEmptyDatabase(String databaseName) throws SQLException {
      Connection connection = this.openConnectionWithCredentials(databaseName, "DBA");

      try (ResourceHolder resourceHolder = new ResourceHolder(connection)) {
         try (Statement statement = connection.createStatement()) {
            statement.executeUpdate("SET EXCLUSIVE MODE");
            ResultSet resultSet = statement.executeQuery("SELECT COUNT FROM SYS.TABLES");
            resultSet.next();
            if (resultSet.getInt(1) > 0) {
               throw new SQLException("La base de datos " + databaseName + " no está vacía.");
            }

            resourceHolder.release();
         }

         return connection;
      }
   }

   /**
    * Streams the source's GET DATABASE SCRIPT output and executes each statement on the target,
    * skipping those that start with ALTER TABLE so createForeignKeys can replay them after the
    * data copy. The counter numbers only CREATE TABLE statements for the progress line.
    */
   private void copyTableDefinitions(String databaseName, Connection connection) throws SQLException {
      try (Connection sourceConnection = this.openConnectionWithCredentials(databaseName, "DBA")) {
         try (Statement sourceStatement = sourceConnection.createStatement()) {
            try (Statement statement = connection.createStatement()) {
               int i = 1;
               ResultSet rs = sourceStatement.executeQuery("GET DATABASE SCRIPT");

               while(rs.next()) {
                  String s = rs.getString(1);
                  if (s.startsWith("CREATE TABLE")) {
                     System.out.println("Creando base de datos... " + i++);
                  }

                  if (!s.startsWith("ALTER TABLE")) {
                     statement.executeUpdate(rs.getString(1));
                  }
               }
            }
         }
      }
   }

   /**
    * Makes a second pass over the same script, this time executing only the ALTER TABLE statements
    * that copyTableDefinitions skipped. The closing SET SHARED MODE reverses the SET EXCLUSIVE
    * MODE from openEmptyDatabase, and it is reached only if every ALTER TABLE succeeds.
    */
   private void createForeignKeys(String databaseName, Connection connection) throws SQLException {
      System.out.println("Creando claves ajenas...");

      try (Connection sourceConnection = this.openConnectionWithCredentials(databaseName, "DBA")) {
         try (Statement sourceStatement = sourceConnection.createStatement()) {
            try (Statement statement = connection.createStatement()) {
               int i = 1;
               ResultSet rs = sourceStatement.executeQuery("GET DATABASE SCRIPT");

               while(rs.next()) {
                  String s = rs.getString(1);
                  if (s.startsWith("ALTER TABLE")) {
                     System.out.println("Creando claves ajenas... " + i++);
                     statement.executeUpdate(s);
                  }
               }

               statement.executeUpdate("SET SHARED MODE");
            }
         }
      }
   }

   /**
    * Collects all table names first, so the listing statement is closed before any copy starts. A
    * failure in one table, including an AssertionError, is printed and the loop goes on. The
    * source connection is reopened and handed to the ResourceHolder for the next table, while the
    * target connection is kept.
    */
   protected void copyTableData(String databaseName, Connection connection) throws SQLException {
      Connection sourceConnection = this.openConnectionWithCredentials(databaseName, "DBA");

      try (ResourceHolder resourceHolder = new ResourceHolder(sourceConnection)) {
         ArrayList tables = new ArrayList();

         try (Statement statement = sourceConnection.createStatement()) {
            ResultSet resultSet = statement.executeQuery("SELECT NAME FROM SYS.TABLES ORDER BY CREATOR,NAME");

            while(resultSet.next()) {
               tables.add(resultSet.getString(1));
            }
         }

         Iterator iterator = tables.iterator();

         while(iterator.hasNext()) {
            String table = (String)iterator.next();

            try {
               this.copyTable(sourceConnection, connection, table);
            } catch (AssertionError | Exception e) {
               System.out.println(table + ": " + e);

               try {
                  sourceConnection.close();
               } catch (AssertionError | Exception exCerrar) {
                  // IGNORAR
               }

               sourceConnection = this.openConnectionWithCredentials(databaseName, "DBA");
               resourceHolder.reset(sourceConnection);
            }
         }
      }
   }

   /**
    * Copies one table with one INSERT per source row. For example, columns A, B and C give INSERT
    * INTO T (joined names) VALUES (?,?,?), with parameter i+1 bound from source column
    * columnIndices[i].
    */
   private void copyTable(Connection sourceConnection, Connection destConnection, String table) throws SQLException {
      System.out.println(table);
      assert !sourceConnection.getMetaData().getURL().equals(destConnection.getMetaData().getURL());

      try (Statement statement = sourceConnection.createStatement()) {
         // A fetch size of 1 asks the driver to deliver source rows one at a time rather than in
         // large batches.
         statement.setFetchSize(1);
         ResultSet resultSet = statement.executeQuery("SELECT * FROM " + table);
         String[] columns = this.columnNames(resultSet.getMetaData());
         int[] columnIndices = new int[columns.length];

         for(int i = 0; i < columns.length; ++i) {
            columnIndices[i] = resultSet.findColumn(columns[i]);
         }

         StringBuilder sql = new StringBuilder();
         sql.append("INSERT INTO " + table + " (");
         sql.append(this.joinText(columns));
         sql.append(") VALUES (?");

         for(int i = 1; i < columns.length; ++i) {
            sql.append(",?");
         }

         sql.append(")");

         try (PreparedStatement preparedStatement = destConnection.prepareStatement(sql.toString())) {
            System.out.println(table);
            int count = 0;
            long lastTime = System.currentTimeMillis();

            while(resultSet.next()) {
               for(int i = 0; i < columnIndices.length; ++i) {
                  preparedStatement.setObject(i + 1, resultSet.getObject(columnIndices[i]));
               }

               preparedStatement.executeUpdate();
               ++count;
               if (System.currentTimeMillis() - lastTime > 1000L) {
                  lastTime = System.currentTimeMillis();
                  System.out.println(table + "..." + count);
               }
            }
         }
      }

   }

   private String[] columnNames(ResultSetMetaData metaData) throws SQLException {
      int columnCount = metaData.getColumnCount();
      String[] result = new String[columnCount];

      for(int i = 0; i < columnCount; ++i) {
         result[i] = metaData.getColumnName(i + 1);
      }

      return result;
   }
}
