/*
 * Joins each driving-table row with rows looked up or computed for the later plan slots, filters
 * the joined row, then either folds it into running summary values or emits its summary
 * expressions. The constructor precomputes per-slot lookup keys, bindings, column bitmaps, the
 * groupStart split and mode flags. processRow fills rowBuffer slot by slot through fetchIndex and
 * evaluateViews, checking the WHERE filter and slot conditions between steps. Results collect in
 * savedValues, summaryValues or the byte buffer until writeRows drains them. canFetch decides when
 * to stop reading, and refresh and restart reset shared state between passes.
 */
package app.accounting;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lib.util.BitArray;
import lib.util.XDate;

/**
 * Streams the rows of a query plan, or a single row of summary values. Plan slot 0 is the driving
 * table; every later slot is either a TableCursor table read through bound columns or a ParamBinder
 * view.
 */
public abstract class BaseCursor extends BaseStream {

   /**
    * Set when the session is exclusive or marked; while true, fetchIndex takes no row locks.
    * Re-read by refresh.
    */
   protected boolean busy;
   /**
    * When true the level is pinned to 1, no byte buffer is created, primary key columns are added
    * to each table bitmap, and fetchIndex locks each looked-up row unless busy.
    */
   protected final boolean summaryOnly;
   /**
    * Passed straight to TableCursor.lockRow as its first argument.
    */
   protected final boolean locking;
   /**
    * Output expressions, one per column. At least one is required because the constructor reads
    * element 0, and they must be all aggregates or none.
    */
   protected final ArrayList summaryColumns;

   /**
    * First slot fetched after the early WHERE checks; see calculateGroupStart.
    */
   private final int groupStart;
   private final int summaryCount;
   private final FromClause plan;
   /**
    * Reusable lookup key per slot, built only for TableCursor slots from index 1 on; other entries
    * stay null and updateIndexes skips them.
    */
   private final Key[] cursors;
   /**
    * Per slot, one binding per column of the chosen key layout, in layout order, so binding i
    * fills key position i.
    */
   private final ColumnBinding[][] bindings;

   /**
    * True when the summary columns carry a nonzero function code, which switches processRow from
    * emitting rows to accumulating them.
    */
   private final boolean needsInit;
   /**
    * True when any slot, slot 0 included, has a condition; enables nullRows and the per-slot
    * checks in matchesViews.
    */
   private final boolean filtered;
   private final boolean hasTables;
   /**
    * tablesPrecede and viewsPrecede record whether the first table slot, and the first view slot,
    * lie before groupStart. processRow then runs a WHERE check between the two halves and
    * tolerates a null result while later parts are still unloaded.
    */
   private final boolean tablesPrecede;
   private final boolean hasViews;
   private final boolean viewsPrecede;
   /**
    * Current row's values or running accumulators; single streams add a trailing slot for the row
    * id. Set to null by close, which uses that to run only once.
    */
   private Object[] summaryValues;
   /**
    * Row kept for a single stream by saveSummary and written by writeRows; null until a row is
    * found.
    */
   private Object[] savedValues;
   /**
    * Row of each slot for the joined row being processed; null for a one-slot plan, where
    * expressions run on the key row itself.
    */
   private final Row[] rowBuffer;
   /**
    * Slots filled with an empty Row because no match was found, so their conditions are skipped;
    * exists only for filtered multi-slot plans.
    */
   private final BitSet nullRows;
   /**
    * Per TableCursor slot, bits at the column positions readMatch must load: columns used by
    * summaries, the filter, slot conditions and view expressions, plus primary key columns in
    * summaryOnly mode.
    */
   protected final BitArray[] indexes;
   /**
    * Refreshed from the session's isTopLevel and passed to readMatch.
    */
   protected boolean readOnly = true;

   private final Options filter;
   /**
    * Encoded rows awaiting writeRows; created only for multi-row streams that are not summaryOnly.
    */
   private final GrowableByteOutput buffer;
   /**
    * shouldFetch measures elapsed time from here; it is set only on the first call after a
    * restart.
    */
   private long lastCheckTime;
   /**
    * Buffered byte threshold used by shouldFetch, kept within 1024 to 16384 once adjusted.
    */
   private int rowLimit;
   /**
    * Rows produced in the current batch; at most one for single streams.
    */
   private int rowCount;
   private boolean firstCall = true;
   private boolean headerPending;

   public BaseCursor(WeakReference conn, boolean single, boolean summaryOnly,
      boolean locking, FromClause plan, HashMap bindings,
      ArrayList summaryList, Options filter) {

      super(conn, single);

      DatabaseSession ss = getConnection();

      this.busy = ss.isExclusive()
         || ss.isMarked();
      this.summaryOnly = summaryOnly;
      this.locking = locking;
      this.summaryColumns = summaryList;
      // Needs summaryColumns assigned above; an empty list fails here on get(0).
      this.needsInit = checkSummaryConsistent();

      this.plan = plan;
      this.filter = filter;
      this.cursors = new Key[plan.size()];
      this.bindings = new ColumnBinding[plan.size()][];

      // Needs the cursors and bindings arrays allocated first, since linkTables fills them by
      // slot.
      linkTables(bindings);

      // Calls the final setLevel override, which reads summaryOnly, already assigned above.
      if (summaryOnly)
         this.setLevel(1);

      this.buffer = single || summaryOnly ? null : new GrowableByteOutput();

      this.indexes = new BitArray[plan.size()];

      // Needs plan, filter, summaryColumns and the indexes array in place.
      buildIndexes();

      this.summaryCount = this.summaryColumns.size();
      // Single streams get one extra slot after the summaries, holding the row id, or 0 in
      // aggregate mode.
      this.summaryValues = new Object[!single ? summaryCount
         : summaryCount + 1];

      // Depends on filter being assigned.
      int st = calculateGroupStart();
      groupStart = st;

      boolean filtered = this.plan.getTable(0).condition != null;
      boolean hasTables = false;
      boolean tablesFirst = false;
      boolean hasViews = false;
      boolean viewsFirst = false;
      int i = 1;

      // Records whether any tables or views exist and whether the first of each comes before
      // groupStart. Any source that is neither a TableCursor nor a ParamBinder fails the assertion.
      for (; i < this.plan.size(); i++) {

         PlanNode pp = this.plan.getTable(i);
         filtered |= pp.condition != null;

         if (pp.source instanceof TableCursor) {
            if (!hasTables) {
               hasTables = true;
               tablesFirst = i < groupStart;
            }
         } else {
            if (!(pp.source instanceof ParamBinder))
               throw new AssertionError();
            if (!hasViews) {
               hasViews = true;
               viewsFirst = i < groupStart;
            }
         }
      }

      this.filtered = filtered ? true : false;
      this.hasTables = hasTables ? true : false;
      this.tablesPrecede = tablesFirst ? true : false;
      this.hasViews = hasViews ? true : false;
      this.viewsPrecede = viewsFirst ? true : false;

      // A one-slot plan evaluates everything on the key row, so it needs no per-slot buffer.
      if (plan.size() == 1) {
         rowBuffer = null;
         nullRows = null;
      } else {
         rowBuffer = new Row[plan.size()];
         nullRows = filtered ? new BitSet() : null;
      }
   }

   /**
    * Slot 0 is the driving table and is never linked. A TableCursor slot gets the layout whose column
    * set matches the binding keys prefixed with "alias.". If no layout matches, the constructor
    * fails.
    */
   private void linkTables(HashMap bindings) {

      int i = 0;
      int size = plan.size();

      assert cursors.length == size;
      assert this.bindings.length == size;

      for (i = 1; i < size; i++) {

         PlanNode pp = plan.getTable(i);

         if (pp.source instanceof TableCursor) {

            String prefix = pp.alias + '.';
            int fixedLen = prefix.length();

            HashSet set = new HashSet();

            // Checked only once a TableCursor slot needs the map, so a plan without table slots
            // accepts null bindings.
            if (bindings == null)
               throw new DbException("No se han enlazado las tablas.");

            Set s = bindings.keySet();

            // Collects the bound column names for this alias with the prefix stripped: with alias
            // c, the key c.id adds id.
            for (String nn : (Set<String>) s) {
               if (nn.startsWith(prefix))
                  set.add(nn.substring(fixedLen));
            }

            int n = pp.table.findBestTree(set);

            if (n < 0)
               throw new DbException("La tabla '"
                  + pp.table.getFullName()
                  + "' no está correctamente enlazada !!!");

            IndexDefinition layout = pp.table.getTree(n);

            // The Key is reused by fetchIndex for every driving row.
            cursors[i] = new Key(layout);
            this.bindings[i] = this.buildBindings(prefix, layout, bindings);
         }
      }
   }

   /**
    * Pairs each layout column, in order, with the token bound under prefix plus column name;
    * ColumnBinding decides whether that is a constant or a column of another slot.
    */
   private ColumnBinding[] buildBindings(String prefix, IndexDefinition layout,
      HashMap bindings) {

      ColumnBinding[] result = new ColumnBinding[layout.fieldCount()];

      for (int i = 0; i < result.length; i++) {

         String name = layout.getColumn(i).getColumnName();

         SqlToken token = (SqlToken) bindings.get(prefix + name);
         result[i] = new ColumnBinding(plan, token);
      }

      return result;
   }

   /**
    * Returns whether the first summary column has a nonzero function, after checking that every
    * other column agrees: codes 87 and 23 give true, 0 and 0 give false, 87 and 0 throw.
    */
   private boolean checkSummaryConsistent() {

      boolean result = ((Options) summaryColumns.get(0)).getFunction() != 0;
      int n = summaryColumns.size();

      for (int i = 1; i < n; i++) {
         if (result != (((Options) summaryColumns.get(i)).getFunction() != 0))
            throw new DbException("Todo o nada debe ser resumen.");
      }

      return result;
   }

   /**
    * Fills indexes for each TableCursor slot and, through addViewKeys, marks the table columns
    * that each view's expressions read.
    */
   private void buildIndexes() {

      for (PlanNode pp : (Iterable<PlanNode>) plan) {

         if (!(pp.source instanceof TableCursor)) {
            addViewKeys((ParamBinder) pp.source);
         } else {
            BitArray list = new BitArray(pp.table.getColumnCount());

            indexes[pp.index] = list;

            if (summaryOnly) {

               IndexDefinition layout = pp.table.getPrimaryKey().getColumns();

               // The bit set here is the key column's position in the table (getColumnPosition
               // returns IndexColumn.getPosition).
               for (int i = 0; i < layout.fieldCount(); i++)
                  list.set(layout.getColumnPosition(i), true);
            }

            for (Options expr : (ArrayList<Options>) summaryColumns)
               addIndexKeys(pp, pp.alias, expr);

            if (filter != null)
               addIndexKeys(pp, pp.alias, filter);

            // Conditions name their table by getRefFullName rather than by the alias.
            if (pp.condition != null) {

               Options expr = pp.condition.getCondition();

               if (expr != null)
                  addIndexKeys(pp, pp.condition.getRefFullName(), expr);
            }
         }
      }
   }

   /**
    * Sets the bit at the table position of each column that expr references under tableName.
    */
   private void addIndexKeys(PlanNode pp, String tableName, Options expr) {

      BitArray list = indexes[pp.index];
      HashSet set = expr.getColumnNames(tableName);

      for (String name : (HashSet<String>) set) {
         int n = pp.table.getColumnPosition(name);
         list.set(n, true);
      }
   }

   /**
    * For each view expression, resolves every referenced table name through plan.findTable and
    * marks that slot's columns when it is a TableCursor, so fetched rows carry what the view
    * reads.
    */
   private void addViewKeys(ParamBinder p) {

      for (Options filter2 : (List<Options>) p.getExpressions()) {

         HashSet tables = filter2.getTableNames();

         for (String nn : (HashSet<String>) tables) {

            PlanNode pp = plan.findTable(nn);

            if (pp.source instanceof TableCursor) {

               BitArray list = indexes[pp.index];

               HashSet columns = filter2.getColumnNames(nn);

               for (String name : (HashSet<String>) columns) {
                  int en = pp.table.getColumnPosition(name);
                  list.set(en, true);
               }
            }
         }
      }
   }

   /**
    * Walks slots down from the last to slot 1 and returns one past the last slot whose alias the
    * filter references, or 1 if none does; without a filter the result is plan.size(). Example:
    * four slots and a filter naming slot 2's alias: slot 3 is skipped, slot 2 matches, result 3.
    */
   private int calculateGroupStart() {

      int result = plan.size();
      int i = result;

      if (filter != null) {
         HashSet tables = filter.getTableNames();
         while (true) {
            if (i <= 1)
               return i;
            PlanNode pp = plan.getTable(--i);
            if (tables.contains(pp.alias))
               break;
         }
         result = i + 1;
      }
      return result;
   }

   /**
    * summaryOnly streams stay at level 1 whatever level a caller such as StatementRunner requests.
    */
   @Override
   public final void setLevel(int level) {
      super.setLevel(summaryOnly ? 1 : level);
   }

   /**
    * Prepares a new pass: re-reads session flags, forgets the previous joined row, closes views
    * and reseeds accumulators in aggregate mode. Counters and the byte buffer are left to restart.
    */
   public void refresh() throws IOException {

      DatabaseSession ss = getConnection();

      this.readOnly = ss.isTopLevel();
      this.busy = ss.isExclusive()
         || ss.isMarked();

      if (plan.size() != 1) {

         Arrays.fill(rowBuffer, null);

         if (filtered)
            nullRows.clear();
      }

      this.closeViews();

      if (needsInit)
         initSummaryDefaults();
   }

   /**
    * Seeds each accumulator by category and function: category 5 uses BigDecimal, 3 Integer, 11
    * XDate. Functions 87 and 23 start at zero, 56 at the largest value of its type so the first
    * candidate replaces it, and 55 at null, which compareValues orders below everything. Any other
    * category, or a function not listed under its category, throws.
    */
   private void initSummaryDefaults() {

      for (int i = 0; i < summaryCount; i++) {

         int fun = ((Options) summaryColumns.get(i)).getFunction();
         Object value;

         switch (((Options) summaryColumns.get(i)).getCategory()) {
            case 5: {
               switch (fun) {
                  case 87:
                     value = BigDecimal.ZERO;
                     break;
                  case 55:
                     value = null;
                     break;
                  case 56:
                     value = BigDecimal.valueOf(Long.MAX_VALUE);
                     break;
                  default:
                     throw new AssertionError();
               }
               break;
            }
            case 3: {
               switch (fun) {
                  case 23:
                  case 87:
                     value = 0;
                     break;
                  case 55:
                     value = null;
                     break;
                  case 56:
                     value = Integer.MAX_VALUE;
                     break;
                  default:
                     throw new AssertionError();
               }
               break;
            }
            case 11: {
               switch (fun) {
                  case 55:
                     value = null;
                     break;
                  case 56:
                     value = XDate.MAX_VALUE;
                     break;
                  default:
                     throw new AssertionError();
               }
               break;
            }
            default:
               throw new DbException("Las columnas resumen deben ser de tipo "
                  + "INTEGER, DECIMAL o DATE.");
         }

         summaryValues[i] = value;
      }

      // In single mode the trailing slot starts at 0.
      if (isSingle())
         summaryValues[summaryCount] = 0;
   }

   @Override
   public final boolean isOpen() {
      return true;
   }

   /**
    * Closes every ParamBinder slot; skipped when the constructor found no view slots.
    */
   private void closeViews() {
      if (hasViews) {
         for (PlanNode pp : (Iterable<PlanNode>) plan) {
            if (pp.source instanceof ParamBinder)
               ((ParamBinder) pp.source).close();
         }
      }
   }

   /**
    * A null summaryValues marks a closed cursor, so a second close does nothing; the finally block
    * sets that mark even when a view's close throws.
    */
   @Override
   public void close() {

      if (summaryValues != null) {
         try {
            closeViews();
         } finally {
            summaryValues = null;
         }
      }
   }

   /**
    * Writes tag 7, the summaryOnly flag, the driving table's name, the column count as a short,
    * every summary expression's text, then every column's type, in that order.
    */
   @Override
   public final void writeHeader(DataWriter out) throws IOException {

      out.writeTag(7);
      out.writeBoolean(summaryOnly);

      String tableName = plan.getTable(0).table.getFullName();
      out.writeString(tableName);

      int n = summaryColumns.size();
      out.writeShort(n);

      for (int i = 0; i < n; i++) {
         String expr = ((Options) summaryColumns.get(i)).toString();
         out.writeString(expr);
      }

      for (int i = 0; i < n; i++) {
         int type = ((Options) summaryColumns.get(i)).getType();
         out.writeShort(type);
      }
   }

   /**
    * In aggregate mode the accumulators finished since the last call become one row: single
    * streams move them to savedValues, level-1 streams write them below, others encode them into
    * buffer. Then tag 8 and headerPending are written, followed by the saved row, a has-row flag
    * with values, or a byte count with the buffered bytes.
    */
   @Override
   public final void writeRows(DataReader st, DataWriter out) throws IOException {

      if (needsInit) {

         if (isSingle())
            saveSummary();
         else if (getLevel() != 1)
            writeSummaryValues(buffer);

         rowCount = 1;
         headerPending = true;
         // Level-1 streams reseed only after writing, because their values are sent straight from
         // the accumulators.
         if (isSingle() || getLevel() != 1)
            initSummaryDefaults();
      }

      if (isSingle()) {

         // savedValues is null when no row was found, and writeFallback receives it as is.
         assert rowCount == 1 && savedValues != null
            || rowCount == 0 && savedValues == null;

         out.writeTag(8);
         out.writeBoolean(headerPending);
         out.writeFallback(savedValues);

      } else if (getLevel() == 1) {

         boolean hasRows = rowCount == 1 ? true : false;

         assert hasRows || rowCount == 0;

         out.writeTag(8);
         out.writeBoolean(headerPending);
         out.writeBoolean(hasRows);

         if (hasRows)
            writeSummaryValues(out);

         if (needsInit)
            initSummaryDefaults();

      } else {
         out.writeTag(8);
         out.writeBoolean(headerPending);

         // Sends the buffered byte count, then the bytes, and empties the buffer for the next
         // batch.
         int n = buffer.getCount();

         out.writeInt(n);

         if (n > 0) {
            out.writeRawBytes(buffer.getBuffer(), 0, n);
            buffer.reset();
         }
      }
   }

   /**
    * Aggregate mode keeps reading; single streams stop after one row; a positive level stops after
    * that many rows, and a zero or negative level defers to shouldFetch.
    */
   protected final boolean canFetch() {

      if (needsInit)
         return true;
      else if (isSingle())
         return rowCount == 0;
      else if (getLevel() > 0)
         return rowCount < getLevel();
      else
         return shouldFetch();
   }

   /**
    * Reached only for multi-row streams that are not summaryOnly, so buffer exists. The first call
    * after a restart floors elapsed time n at 100 ms, clamps rowLimit into 1024..16384, scales it
    * by 1000/n and clamps again: 0 with n 500 becomes 1024, then 2048. Later calls keep reading
    * while the buffer is empty, or while under 1000 ms have passed and fewer than rowLimit bytes
    * are buffered. On stopping, rowLimit drops to the clamped buffered count: 3000 bytes give
    * 3000.
    */
   private boolean shouldFetch() {

      long now = System.currentTimeMillis();
      int n = (int) (now - lastCheckTime);

      if (firstCall) {

         firstCall = false;
         lastCheckTime = now;

         if (n < 100)
            n = 100;

         if (rowLimit < 1024)
            rowLimit = 1024;
         else if (rowLimit > 16384)
            rowLimit = 16384;

         rowLimit = rowLimit * 1000 / n;

         if (rowLimit < 1024)
            rowLimit = 1024;
         else if (rowLimit > 16384)
            rowLimit = 16384;

         return true;
      }

      int len = buffer.getCount();
      boolean fetch = len == 0 || n < 1000 && len < rowLimit;

      if (!fetch && rowLimit > len) {

         rowLimit = len;
         if (rowLimit < 1024)
            rowLimit = 1024;
         else if (rowLimit > 16384)
            rowLimit = 16384;
      }
      return fetch;
   }

   /**
    * Starts a new batch sequence: the next shouldFetch recalibrates, a header flag is sent, the
    * row count and saved row are cleared and buffered bytes dropped.
    */
   protected final void restart() {

      firstCall = true;
      headerPending = true;
      rowCount = 0;
      savedValues = null;

      if (buffer != null)
         buffer.reset();
   }

   protected final void setHeaderPending(boolean pending) {
      headerPending = pending;
   }

   /**
    * For a one-slot plan every check runs on key directly; otherwise key goes into slot 0 and
    * later slots are filled in order, since bindings and views read earlier slots.
    */
   protected final void processRow(Row key) throws IOException {

      Row r2 = null;
      int count = plan.size();

      if (count == 1) {
         r2 = key;
      } else {
         Arrays.fill(rowBuffer, null);
         rowBuffer[0] = key;
         if (filtered)
            nullRows.clear();
      }

      // First WHERE check, on slot 0 alone; a null result passes only when table or view slots
      // before groupStart may still change it.
      if (!matchesWhere(r2, tablesPrecede || viewsPrecede))
         return;

      // Fetches table slots up to groupStart, re-checks WHERE once those are loaded, then fetches
      // the rest.
      if (hasTables) {
         assert r2 == null;
         updateIndexes(1, groupStart);
         if (tablesPrecede && !matchesWhere(null, viewsPrecede))
            return;
         updateIndexes(groupStart, count);
      }

      // Checks each filled slot's own condition, skipping slots in nullRows.
      if (!matchesViews(r2))
         return;

      // Views run after all table lookups, so they can read any table slot; the WHERE check here
      // throws on a null result.
      if (hasViews) {
         assert r2 == null;
         evaluateViews(1, groupStart);
         if (viewsPrecede && !matchesWhere(null, false))
            return;
         evaluateViews(groupStart, count);
      }

      // Aggregate mode folds the row into the accumulators; otherwise the row's values are saved,
      // encoded into buffer, or left in summaryValues for level 1, and counted.
      if (needsInit) {
         accumulateSummary(r2);
      } else {
         loadSummaryValues(r2);
         if (isSingle())
            saveSummary();
         else if (getLevel() != 1)
            writeSummaryValues(buffer);
         rowCount++;
      }
   }

   /**
    * Looks up each table slot in the half-open range groupStart..size; slots without a Key are
    * views and are skipped.
    */
   private void updateIndexes(int groupStart, int size) throws IOException {

      for (int i = groupStart; i < size; i++) {
         Key r = cursors[i];
         if (r != null)
            fetchIndex(i, r);
      }
   }

   /**
    * Runs each view slot in the range against the whole rowBuffer and stores its result row there;
    * with no table slots every slot from 1 on is a view, as the constructor checks.
    */
   private void evaluateViews(int groupStart, int size) {

      for (int i = groupStart; i < size; i++) {

         PlanNode pp = plan.getTable(i);

         if (!hasTables || pp.source instanceof ParamBinder)
            rowBuffer[i] = ((ParamBinder) pp.source).execute(rowBuffer);
      }
   }

   /**
    * Evaluates the filter on key, or on rowBuffer when key is null; with no filter every row
    * passes. A null result passes when propagateNulls is set and otherwise throws.
    */
   private boolean matchesWhere(Row key, boolean propagateNulls) {

      if (filter == null)
         return true;

      Object obj = key == null ? filter.evaluateWith(rowBuffer)
         : filter.evaluate(key);

      if (obj == null) {
         if (propagateNulls)
            return true;
         else
            throw new DbException("No se ha podido evaluar la cláusula "
               + "WHERE porque " + "hay un operando nulo.");
      }

      return (Boolean) obj;
   }

   /**
    * A non-null key means a one-slot plan, where filtered implies slot 0 has a condition;
    * otherwise each filled slot not marked in nullRows must satisfy its condition, if it has one.
    */
   private boolean matchesViews(Row key) {

      if (!filtered) {
         return true;
      } else if (key != null) {

         return plan.getTable(0).condition.isVisible(key);

      } else {

         int count = plan.size();

         for (int i = 0; i < count; i++) {

            PlanNode pp = plan.getTable(i);
            Row r = rowBuffer[i];

            if (r != null && !nullRows.get(i)) {
               if (pp.condition != null && !pp.condition.isVisible(r))
                  return false;
            }
         }
      }

      return true;
   }

   /**
    * Builds the slot's lookup key from its bindings, reads the matching row with that slot's
    * column bitmap and stores it in rowBuffer, using an empty Row when none matches.
    */
   private void fetchIndex(int index, Key r) throws IOException {

      ColumnBinding[] group = bindings[index];

      for (int i = 0; i < group.length; i++) {

         ColumnBinding b = group[i];

         // Constant binding: the value comes from the token itself.
         if (b.tableIndex == -1) {
            r.set(i, b.source.getObject());
            continue;
         }

         Row ref = rowBuffer[b.tableIndex];

         // The referenced slot must already be filled by an earlier step.
         if (ref == null)
            throw new DbException("Enlace nulo: " + b.source);

         r.set(i, ref.getValue(b.columnIndex));
      }

      // Se para emitir INSERT y no UPDATE después del FETCH siempre
      // que sea porque el registro no existe, no hace falta mantener
      // el lock.

      Grant l = null;
      Row r2;

      PlanNode pp = plan.getTable(index);
      TableCursor cursor = (TableCursor) pp.source;

      try {
         // A lock is taken only in summaryOnly mode outside an exclusive or marked session.
         if (summaryOnly && !busy)
            l = cursor.lockRow(locking, new Key(r));

         r2 = cursor.readMatch(r, indexes[index], readOnly);
         if (r2 == null) {
            r2 = new Row(pp.table);
            if (filtered)
               nullRows.set(index);
         } else if (l != null) {
            getConnection().queueRelease(l);
            l = null;
         }
      } finally {
         if (l != null)
            l.release();
      }

      rowBuffer[index] = r2;
   }

   /**
    * Folds one joined row into each accumulator: 87 adds non-null candidates as Integer or
    * BigDecimal, matching the seeded type; 56 keeps the smaller non-null value; 55 keeps the
    * larger, where null never wins; 23 adds one per row without evaluating. Example for 56 seeded
    * with Integer.MAX_VALUE: candidates 7 then 3 leave 7, then 3.
    */
   private void accumulateSummary(Row key) {

      for (int i = 0; i < summaryCount; i++) {

         Object value = summaryValues[i];
         Object candidate;
         Options expr = (Options) summaryColumns.get(i);

         switch (expr.getFunction()) {
            case 87: {
               candidate = key == null ? expr.evaluateWith(rowBuffer)
                  : expr.evaluate(key);

               if (candidate != null) {
                  if (value instanceof Integer) {
                     value = (Integer) value + (Integer) candidate;
                  } else
                     value = ((BigDecimal) value).add((BigDecimal) candidate);
               }
               break;
            }
            case 56: {
               candidate = key == null ? expr.evaluateWith(rowBuffer)
                  : expr.evaluate(key);
               if (candidate != null && compareValues(value, candidate) > 0)
                  value = candidate;
               break;
            }
            case 55: {
               candidate = key == null ? expr.evaluateWith(rowBuffer)
                  : expr.evaluate(key);
               if (compareValues(value, candidate) < 0)
                  value = candidate;
               break;
            }
            case 23:
               value = (Integer) value + 1;
               break;
            default:
               throw new DbException("Operación de resumen errónea.");
         }

         summaryValues[i] = value;
      }
   }

   /**
    * Evaluates each summary expression for the current row, on key or on rowBuffer; single streams
    * also record the row id of key or of slot 0's row.
    */
   private void loadSummaryValues(Row key) {

      boolean fromKey = key != null ? true : false;

      for (int i = 0; i < summaryCount; i++) {

         Options filter2 = (Options) summaryColumns.get(i);

         summaryValues[i] = fromKey ? filter2.evaluate(key) : filter2
            .evaluateWith(rowBuffer);
      }

      if (isSingle()) {
         Row r = fromKey ? key : rowBuffer[0];
         summaryValues[summaryCount] = r.getRowId();
      }
   }

   /**
    * Moves the filled array to savedValues and allocates a fresh one, so later loads cannot
    * overwrite the saved row.
    */
   private void saveSummary() {

      assert rowCount == 0;

      savedValues = summaryValues;
      summaryValues = new Object[summaryValues.length];
   }

   /**
    * Writes a null mask for summaryValues, then only the non-null summary values, each with its
    * column's declared type; the reader needs the mask to know which values follow.
    */
   private void writeSummaryValues(DataWriter out) throws IOException {

      out.writeNullMask(summaryValues);

      for (int i = 0; i < summaryCount; i++) {

         Object value;

         if ((value = summaryValues[i]) != null) {
            Options expr = (Options) summaryColumns.get(i);
            out.writeTypedObject(value, expr.getType());
         }
      }
   }

   /**
    * Orders null below every value and treats the same reference as equal; otherwise uses
    * compareTo, so both values must be mutually comparable. Example: (null, 5) gives -1, (5, null)
    * gives 1.
    */
   private int compareValues(Object a, Object b) {

      if (a == b)
         return 0;
      else if (a == null)
         return -1;
      else if (b == null)
         return 1;
      else
         return ((Comparable) a).compareTo((Comparable) b);
   }
}
