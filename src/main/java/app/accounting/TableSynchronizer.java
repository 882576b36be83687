/*
 * Makes a table in the current database match the same table in a source database, limited by an
 * optional WHERE filter and by excluded columns. processArray prepares only the INSERT, UPDATE and
 * DELETE statements that its three flags enable, opens key-ordered queries on both sides, and
 * synchronizeRows walks them like a merge. Missing rows are inserted, changed rows updated and
 * rows absent from the source deleted. Every statement, query and the source connection lives in a
 * field and is closed by close() before and after each run.
 */
package app.accounting;

import client.jdbc.SQLQuery;
import client.jdbc.SQLRow;
import client.jdbc.SQLRowType;
import client.jdbc.TransactionScope;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import lib.util.Diagnostics;
import lib.util.XArray;
import lombok.SneakyThrows;

public class TableSynchronizer extends client.jdbc.DatabaseCopier {
   private Connection sourceConnection;
   private SQLQuery sourceQuery;
   private SQLQuery targetQuery;
   private PreparedStatement columnsStatement;
   private PreparedStatement typeStatement;
   private PreparedStatement insertStatement;
   private PreparedStatement updateStatement;
   private PreparedStatement deleteStatement;
   private String tableName;
   private String keyColumns;
   private String whereClause;
   private String indexName;
   private String columnNames;
   /**
    * Maps each excluded column name to the value expression given for it, or to null when none was
    * given. Only entries with an expression are used in buildInsert.
    */
   private java.util.Map excludedColumns;
   private SQLRowType keyType;
   private SQLRowType valueType;

   public TableSynchronizer() {
      this.excludedColumns = new HashMap();
   }

   @Override
   public void processArray(XArray arguments) throws SQLException {
      this.close();

      try {
         // Arguments come in this order: source database, table, comma-separated key columns,
         // optional WHERE text, optional index name and exclusion list, then the insert, update
         // and delete flags as Booleans.
         Iterator it = arguments.iterator();
         String sourceDatabase = (String)it.next();
         this.tableName = (String)it.next();
         this.keyColumns = (String)it.next();
         this.whereClause = (String)it.next();
         this.indexName = (String)it.next();
         // Exclusions must be parsed before loadColumnNames filters them out, and columnNames must
         // be set before the statement builders below tokenize it.
         this.parseExclusions((String)it.next());
         this.loadColumnNames();
         if ((Boolean)it.next()) {
            this.insertStatement = this.buildInsert();
         }

         if ((Boolean)it.next()) {
            this.updateStatement = this.buildUpdate();
         }

         if ((Boolean)it.next()) {
            this.deleteStatement = this.buildDelete();
         }

         assert !it.hasNext();

         // Both queries share the column list, filter and ORDER BY on the key columns, so rows
         // arrive in the same key order that synchronizeRows relies on.
         this.sourceConnection = this.openConnection(sourceDatabase);
         this.sourceQuery = this.buildSelectQuery(this.sourceConnection);
         this.targetQuery = this.buildSelectQuery(this.getConnection());
         this.keyType = this.buildRowType(this.keyColumns);
         this.valueType = this.buildRowType(this.columnNames);
         this.synchronizeRows();
      } finally {
         this.close();
      }

   }

   /**
    * Walks the source once, with compareAndApply consuming the target rows it matches or passes.
    * When the source is exhausted, any target row still unread has no source counterpart and is
    * deleted if deletes are enabled. The four rows are allocated once and refilled at each step,
    * and rowCount numbers the progress steps across both phases.
    */
   private void synchronizeRows() throws SQLException {
      int rowCount = 1;
      SQLRow sourceKey = new SQLRow(this.keyType);
      SQLRow sourceValue = new SQLRow(this.valueType);
      SQLRow targetKey = new SQLRow(this.keyType);
      SQLRow targetValue = new SQLRow(this.valueType);

      while(this.sourceQuery.hasNext()) {
         this.reportStep(this.tableName + "... " + rowCount++);
         this.compareAndApply(sourceKey, sourceValue, targetKey, targetValue);
         this.sourceQuery.next();
      }

      if (this.deleteStatement != null) {
         while(this.targetQuery.hasNext()) {
            this.reportStep(this.tableName + "... " + rowCount++);
            targetKey.set(this.targetQuery);
            this.deleteRow(targetKey);
            this.targetQuery.next();
         }
      }

   }

   /**
    * Trace with source keys 1 and 3 and target keys 2, 3 and 4. For 1, target 2 is greater, so cmp
    * is negative and 1 is inserted. For 3, the loop deletes 2 and advances, then reaches 3 with
    * cmp 0; the row is updated if its values differ and the target moves to 4, which
    * synchronizeRows deletes later.
    */
   private void compareAndApply(SQLRow sourceKey, SQLRow sourceValue, SQLRow targetKey, SQLRow targetValue) throws SQLException {
      sourceKey.set(this.sourceQuery);
      sourceValue.set(this.sourceQuery);
      int cmp = -1;
      if (this.targetQuery.hasNext()) {
         targetKey.set(this.targetQuery);
         cmp = sourceKey.compareTo(targetKey);
      }

      if (cmp > 0) {
         while(this.targetQuery.hasNext()) {
            targetKey.set(this.targetQuery);
            cmp = sourceKey.compareTo(targetKey);
            if (cmp <= 0) {
               break;
            }

            if (this.deleteStatement != null) {
               this.deleteRow(targetKey);
            }

            this.targetQuery.next();
            // Resetting cmp after advancing keeps it negative if the target runs out inside the
            // loop, which sends the source row to the insert branch.
            cmp = -1;
         }
      }

      if (cmp < 0) {
         if (this.insertStatement != null) {
            for(int col = 1; col <= this.valueType.getColumnCount(); ++col) {
               this.insertStatement.setObject(col, sourceValue.get(col));
            }

            this.runUpdate(this.insertStatement, sourceKey);
         }
      } else {
         assert cmp == 0;

         if (this.updateStatement != null) {
            targetValue.set(this.targetQuery);
            if (!sourceValue.equals(targetValue)) {
               // Parameters are bound in statement order: every value column for SET, then the key
               // columns for WHERE. For example, with columns A, B, C and key A, positions 1 to 3
               // are values and position 4 is the key.
               int pos = 1;

               int col;
               for(col = 1; col <= this.valueType.getColumnCount(); ++col) {
                  this.updateStatement.setObject(pos++, sourceValue.get(col));
               }

               for(col = 1; col <= this.keyType.getColumnCount(); ++col) {
                  this.updateStatement.setObject(pos++, sourceKey.get(col));
               }

               this.runUpdate(this.updateStatement, sourceKey);
            }
         }

         // The target advances only on a key match. When the source key is smaller, the same
         // target row is compared again with the next source row.
         this.targetQuery.next();
      }

   }

   private void deleteRow(SQLRow key) throws SQLException {
      for(int col = 1; col <= this.keyType.getColumnCount(); ++col) {
         this.deleteStatement.setObject(col, key.get(col));
      }

      try (TransactionScope transactionScope = new TransactionScope(this.getConnection())) {
         this.deleteStatement.executeUpdate();
         transactionScope.commit();
      } catch (SQLException e) {
         // rows that cannot be deleted are skipped
      }

   }

   /**
    * Each comma-separated entry is a column name, optionally followed by an expression after the
    * separator character passed to indexOf, and both parts are trimmed. A name listed twice keeps
    * its last expression.
    */
   private void parseExclusions(String columns) {
      this.excludedColumns.clear();
      if (columns != null) {
         StringTokenizer st = this.tokenize(columns);

         while(st.hasMoreTokens()) {
            String s = this.nextValue(st);
            int i = s.indexOf(61);
            String columnName = s;
            String alias = null;
            if (i != -1) {
               columnName = s.substring(0, i).trim();
               alias = s.substring(i + 1).trim();
            }

            this.excludedColumns.put(columnName, alias);
         }

      }
   }

   /**
    * Builds the comma-separated list of the table's DBA columns, minus the excluded ones, by
    * prefixing each name with a comma and then dropping the first character. If no column remains,
    * substring(1) on the empty builder throws StringIndexOutOfBoundsException.
    */
   protected void loadColumnNames() throws SQLException {
      if (this.columnsStatement == null) {
         this.columnsStatement = this.prepare("SELECT NAME FROM SYS.COLUMNS ORDER BY CREATOR,TBNAME INDEX CREATOR='DBA',TBNAME=?");
      }

      this.columnsStatement.setObject(1, this.tableName);
      ResultSet rowSet = this.columnsStatement.executeQuery();
      StringBuilder colBuilder = new StringBuilder();

      while(rowSet.next()) {
         String colName = rowSet.getString(1);
         if (!this.excludedColumns.containsKey(colName)) {
            colBuilder.append("," + colName);
         }
      }

      this.columnNames = colBuilder.substring(1);
   }

   private SQLQuery buildSelectQuery(Connection con) throws SQLException {
      StringBuilder selectBuilder = new StringBuilder();
      selectBuilder.append("SELECT ").append(this.columnNames);
      selectBuilder.append(" FROM ").append(this.tableName);
      if (this.whereClause != null) {
         selectBuilder.append(" WHERE ").append(this.whereClause);
      }

      selectBuilder.append(" ORDER BY ").append(this.keyColumns);
      if (this.indexName != null) {
         selectBuilder.append(" INDEX ").append(this.indexName);
      }

      SQLQuery query = new SQLQuery(con, selectBuilder.toString());
      query.run();
      return query;
   }

   /**
    * For example, with columns A and B and an exclusion S carrying expression E, this gives INSERT
    * INTO T (A,B,S) VALUES (?,?,E), and colCount counts only the parameter columns. Both passes
    * iterate the same unmodified map, so names and expressions line up.
    */
   private PreparedStatement buildInsert() {
      StringBuilder insertBuilder = new StringBuilder();
      insertBuilder.append("INSERT INTO ").append(this.tableName).append(" (");
      StringTokenizer columnTokens = this.tokenize(this.columnNames);
      int colCount = columnTokens.countTokens();
      insertBuilder.append(this.nextValue(columnTokens));

      while(columnTokens.hasMoreTokens()) {
         insertBuilder.append(',').append(this.nextValue(columnTokens));
      }

      Iterator iterator = this.excludedColumns.entrySet().iterator();

      while(iterator.hasNext()) {
         java.util.Map.Entry entry = (java.util.Map.Entry)iterator.next();
         if (entry.getValue() != null) {
            insertBuilder.append(',').append((String)entry.getKey());
         }
      }

      insertBuilder.append(") VALUES (?");

      for(int i = 1; i < colCount; ++i) {
         insertBuilder.append(",?");
      }

      iterator = this.excludedColumns.entrySet().iterator();

      while(iterator.hasNext()) {
         java.util.Map.Entry entry = (java.util.Map.Entry)iterator.next();
         if (entry.getValue() != null) {
            insertBuilder.append(',').append((String)entry.getValue());
         }
      }

      insertBuilder.append(")");
      return this.prepare(insertBuilder.toString());
   }

   private PreparedStatement buildUpdate() {
      StringBuilder updateBuilder = new StringBuilder();
      updateBuilder.append("UPDATE ").append(this.tableName).append(" SET ");
      StringTokenizer columnTokens = this.tokenize(this.columnNames);
      updateBuilder.append(this.nextValue(columnTokens)).append("=?");

      while(columnTokens.hasMoreTokens()) {
         updateBuilder.append(',').append(this.nextValue(columnTokens)).append("=?");
      }

      updateBuilder.append(" WHERE ");
      StringTokenizer keyTokens = this.tokenize(this.keyColumns);
      updateBuilder.append(this.nextValue(keyTokens)).append("=?");

      while(keyTokens.hasMoreTokens()) {
         updateBuilder.append(" AND ").append(this.nextValue(keyTokens)).append("=?");
      }

      return this.prepare(updateBuilder.toString());
   }

   private PreparedStatement buildDelete() {
      StringBuilder deleteBuilder = new StringBuilder();
      deleteBuilder.append("DELETE FROM ").append(this.tableName).append(" WHERE ");
      StringTokenizer keyTokens = this.tokenize(this.keyColumns);
      deleteBuilder.append(this.nextValue(keyTokens)).append("=?");

      while(keyTokens.hasMoreTokens()) {
         deleteBuilder.append(" AND ").append(this.nextValue(keyTokens)).append("=?");
      }

      return this.prepare(deleteBuilder.toString());
   }

   /**
    * Looks up each listed column's COLTYPE in SYS.COLUMNS and adds the columns in list order.
    * SQLRow positions are read by number elsewhere in this class, so this order matters.
    */
   private SQLRowType buildRowType(String columnNames) throws SQLException {
      if (this.typeStatement == null) {
         this.typeStatement = this.prepare("SELECT COLTYPE FROM SYS.COLUMNS WHERE CREATOR='DBA' AND TBNAME=? AND NAME=?");
      }

      SQLRowType rowType = new SQLRowType();
      this.typeStatement.setObject(1, this.tableName);
      StringTokenizer columnTokens = this.tokenize(columnNames);

      while(columnTokens.hasMoreTokens()) {
         String columnName = this.nextValue(columnTokens);
         this.typeStatement.setObject(2, columnName);
         ResultSet rowSet = this.typeStatement.executeQuery();
         rowSet.next();
         rowType.add(columnName, rowSet.getInt(1));
      }

      return rowType;
   }

   @SneakyThrows
   private void runUpdate(PreparedStatement sql, SQLRow key) {
      try (TransactionScope transactionScope = new TransactionScope(this.getConnection())) {
         sql.executeUpdate();
         transactionScope.commit();
      } catch (SQLException e) {
         StringBuilder messageBuilder = new StringBuilder();
         messageBuilder.append(this.tableName);
         messageBuilder.append(": ");
         messageBuilder.append(key);
         messageBuilder.append('\n');
         messageBuilder.append(Diagnostics.messageOf(e));
         SQLException e2 = new SQLException(messageBuilder.toString());
         e2.setStackTrace(e.getStackTrace());
         throw e2;
      }
   }

   private StringTokenizer tokenize(String columnNames) {
      return new StringTokenizer(columnNames, ",");
   }

   private String nextValue(StringTokenizer columnTokens) {
      return columnTokens.nextToken().trim();
   }

   /**
    * Each resource is closed quietly and its field set to null, so close can safely run at the
    * start of processArray and again in its finally block.
    */
   @Override
   public void close() throws SQLException {
      this.closeQuietly(this.sourceQuery);
      this.sourceQuery = null;
      this.closeQuietly(this.targetQuery);
      this.targetQuery = null;
      this.closeQuietly(this.columnsStatement);
      this.columnsStatement = null;
      this.closeQuietly(this.typeStatement);
      this.typeStatement = null;
      this.closeQuietly(this.insertStatement);
      this.insertStatement = null;
      this.closeQuietly(this.updateStatement);
      this.updateStatement = null;
      this.closeQuietly(this.deleteStatement);
      this.deleteStatement = null;
      this.closeQuietly((AutoCloseable)this.sourceConnection);
      this.sourceConnection = null;
   }
}
