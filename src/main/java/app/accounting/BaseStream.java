/*
 * Base for result streams: holds a weak reference to the session, a fixed single-row flag and a
 * mutable level, and declares the close, header and row-writing calls that subclasses implement.
 */
package app.accounting;

import java.io.IOException;
import java.lang.ref.WeakReference;

public abstract class BaseStream
   implements AutoCloseable {

   private final WeakReference sessionRef;
   private final boolean single;

   private int level = 0;

   public BaseStream(boolean single) {
      this(null, single);
   }

   public BaseStream(WeakReference sessionRef, boolean single) {
      this.sessionRef = sessionRef;
      this.single = single;
   }

   /**
    * Returns null once the session has been garbage collected, as WeakReference.get does.
    */
   public final DatabaseSession getConnection() {
      return (DatabaseSession) sessionRef.get();
   }

   public void setLevel(int level) {
      this.level = level;
   }

   public final int getLevel() {
      return level;
   }

   public final boolean isSingle() {
      return single;
   }

   public abstract boolean isOpen();

   @Override
   public abstract void close();

   public abstract boolean hasRows();

   public abstract void writeHeader(DataWriter out) throws IOException;

   public abstract void reset() throws IOException;

   public abstract void writeRows(DataReader st, DataWriter out)
      throws IOException;
}
