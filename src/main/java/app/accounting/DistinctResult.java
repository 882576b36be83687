/*
 * Reports, for each array passed in, whether that exact sequence of values has already been seen
 * by this instance. processArray joins the values with newlines, adds the text to a set and stores
 * HashSet.add's result in the single RESULT column, so a first ["a","b"] gives true and a repeat
 * gives false. fetchRow returns that row once per processArray call and null afterwards, and close
 * clears the history.
 */
package app.accounting;

import client.jdbc.RowTypedSession;
import client.jdbc.SQLRow;
import client.jdbc.SQLRowType;

import java.util.HashSet;
import java.util.Iterator;

import lib.util.XArray;

public class DistinctResult extends RowTypedSession {
   private final HashSet seenResults = new HashSet();
   private final StringBuilder buffer = new StringBuilder();
   private boolean pending;
   private final SQLRow resultRow;
   private static final SQLRowType resultType;

   public DistinctResult() {
      this.resultRow = this.newRowOf(resultType);
   }

   @Override
   public void processArray(XArray column) {
      Iterator it = column.iterator();
      this.buffer.setLength(0);

      for(this.buffer.append(it.next()); it.hasNext(); this.buffer.append(it.next())) {
         this.buffer.append('\n');
      }

      this.resultRow.set(1, this.seenResults.add(this.buffer.toString()));
      this.pending = true;
   }

   @Override
   public SQLRow fetchRow() {
      boolean present = this.pending;
      this.pending = false;
      return present ? this.resultRow : null;
   }

   @Override
   public void close() {
      this.seenResults.clear();
   }

   static {
      resultType = new SQLRowType();
      resultType.add("RESULT", -7);
   }
}
