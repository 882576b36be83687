/*
 * Reads the rows of the query's first table whose leading index columns equal fixed values taken
 * from tokens. The constructor builds a Key over the chosen index and orders the fixed-column
 * tokens by the index's column order. It then opens a tree iterator and calls refresh, which loads
 * the token values into the key and seeks to it. reset reads the matching entry at most once per
 * refresh, locking through the primary key when the index is a secondary one.
 */
package app.accounting;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import lib.util.BitArray;
import lib.util.Compare;

/** Cursor que recorre un índice a partir de unas columnas fijas.
 */
public final class IndexCursor extends BaseCursor {
  private final TableCursor table;
  private final SqlToken[] fixedColumns;
  private final Key key;
  private final IndexDefinition parentKey;
  private TreeIterator cursor;
  private boolean fetched;

  /** @param from Tablas de la consulta. Se recorre el índice de la primera.
   *  @param tree Número del índice que se recorre.
   *  @param condition Condición de la consulta.
   *  @param fixedColumns Tokens de las columnas fijas. Las columnas fijas deben
   *    ser las primeras del índice.
   */
  public IndexCursor(WeakReference statref, boolean locking, boolean commitmode,
    boolean single, FromClause from, HashMap summaries,
    ArrayList options, int tree, Options condition, HashMap fixedColumns
  ) throws IOException {
    super(statref,locking,commitmode,single,from,summaries,options,condition);
    this.table=(TableCursor)from.getTable(0).source;
    TableDefinition part=this.table.getTable();
    IndexDefinition cp=part.getTree(tree);
    this.key=new Key(cp);
    // parentKey stays null when the chosen index is the primary key itself, compared by reference;
    // otherwise reset uses it to lock rows by primary key.
    this.parentKey=cp==part.getPrimaryKey().getColumns()?null:
        part.getPrimaryKey().getColumns();
    SqlToken[] tks=linkTables(fixedColumns);
    this.fixedColumns=tks;
    this.cursor=this.table.indexCursor(tree);
    refresh();
  }

  private SqlToken[] linkTables(HashMap ht) {
    SqlToken[] tks=new SqlToken[ht.size()];
    // Every key column needs a token: two entries for a three-column index fail here, and a wrong
    // column name fails at the lookup below.
    if (tks.length!=this.key.size())
      throw new StatementExecException("Definición errónea de las columnas fijas.");
    for (int i=0; i<tks.length; i++) {
      tks[i]=(SqlToken)ht.get(this.key.getColumnName(i));
      if (tks[i]==null)
        throw new StatementExecException("Las columnas fijas deben ser las primeras del índice.");
    }
    return tks;
  }

  @Override
  public void refresh() throws IOException {
    super.refresh();
    for (int i=0; i<this.fixedColumns.length; i++)
      this.key.set(i,this.fixedColumns[i].getObject());
    this.fetched=false;
    this.cursor.seek(this.key);
  }

  @Override
  public void close() {
    if (this.cursor!=null) {
      this.cursor=null;
      super.close();
    }
  }

  @Override
  public boolean hasRows() {
    return this.cursor==null?true:this.cursor.isClosed();
  }

  @Override
  public void reset() throws IOException {
    // Once a fetch has happened, further resets return at once until refresh clears fetched.
    if (this.fetched) return;
    boolean isReadUncommited=this.summaryOnly && !this.busy;
    if (isReadUncommited) getConnection().prepareCheckpoint();
    restart();
    this.fetched=true;
    Key key=this.cursor.getCurrent();
    if (Compare.matches(this.key,key)) {
      Grant grant=null;
      BitArray indexes=this.indexes[0];
      try {
        if (isReadUncommited && this.parentKey==null) {
          grant=this.table.lockRow(this.locking,key);
        }
        Row row=this.table.readMatch(key,indexes,this.readOnly);
        // For a secondary index the row is read first so its primary key can be built from
        // parentKey, the row id and the row values; that key is then locked and the row read
        // again.
        if (isReadUncommited && grant==null && row!=null) {
          // Se bloquea la fila a través de la clave primaria.
          Key aux=new Key(this.parentKey,key.getRowId(),row);
          grant=this.table.lockRow(this.locking,aux);
          row=this.table.readMatch(aux,indexes,this.readOnly);
        }
        if (row!=null) {
          processRow(row);
          // The grant passes to the connection for a later release, and nulling it keeps finally
          // from releasing it; with no row or an exception, finally releases it.
          if (grant!=null) {
            getConnection().queueRelease(grant);
            grant=null;
          }
        }
      } finally {
        if (grant!=null) grant.release();
      }
    } else if (isReadUncommited && this.parentKey==null) {
      Key key2=new Key(this.key);
      Grant grant=this.table.lockRow(this.locking,key2);
      getConnection().queueRelease(grant);
    }
  }

}
