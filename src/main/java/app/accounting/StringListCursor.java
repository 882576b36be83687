/*
 * Streams a list of strings as a one-column CHAR result, consuming one iterator over the list so
 * each row is sent once. writeHeader names the column. writeRows sends one value in single mode,
 * one row per call at level 1, or every remaining row in one block otherwise.
 */
package app.accounting;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import lib.util.BitArray;

/** Cursor que proporciona una lista de cadenas de texto.
 */
public final class StringListCursor extends BaseStream {
  private final String column;
  private final Iterator rows;

  public StringListCursor(boolean single, String column, ArrayList values) {
    super(single);
    this.column=column;
    this.rows=values.iterator();
  }

  // ---------------------------------------------------------------------------

  @Override
  public void writeHeader(DataWriter writer) throws IOException {
    writer.writeTag(7);
    writer.writeBoolean(false);
    writer.writeString("STRING");
    writer.writeShort(1);
    writer.writeString(this.column);
    writer.writeShort(SqlTypes.TYPE_CHAR);
  }

  @Override
  public void writeRows(DataReader reader, DataWriter writer) throws IOException {
    if (isSingle()) writeRow(writer);
    else if (getLevel() == 1) writeNextRow(writer);
    else writeAllRows(writer);
  }

  /** Fetch size 1: one row per block (a presence flag, then the row), as the client reads it. */
  private void writeNextRow(DataWriter writer) throws IOException {
    boolean hasRow=this.rows.hasNext();
    String value=hasRow? (String)this.rows.next(): null;
    writer.writeTag(8);
    // True when no rows remain after this one; for a list of "a" then null, the calls write false
    // with "a", then true with a cleared bit, then true with no row.
    writer.writeBoolean(!this.rows.hasNext());
    writer.writeBoolean(hasRow);
    if (hasRow) {
      BitArray indexes=new BitArray(1);
      indexes.set(0,value!=null);
      writer.writeBuffer(indexes);
      if (value!=null) writer.writeString(value);
    }
  }

  private void writeRow(DataWriter writer) throws IOException {
    // values is null once the list is exhausted, so writeFallback then gets no row.
    Object[] values=!this.rows.hasNext()? null: new Object[]{this.rows.next()};
    writer.writeTag(8);
    writer.writeBoolean(!this.rows.hasNext());
    writer.writeFallback(values);
  }

  private void writeAllRows(DataWriter writer) throws IOException {
    writer.writeTag(8);
    writer.writeBoolean(true);
    // Rows are buffered first because the block is preceded by its byte length; one bit array is
    // reused, its bit cleared for a null value, which is then written without a string.
    GrowableByteOutput output=new GrowableByteOutput();
    BitArray indexes=new BitArray(1);
    while (this.rows.hasNext()) {
      String value=(String)this.rows.next();
      if (value==null) {
        indexes.set(0,false);
        output.writeBuffer(indexes);
      } else {
        indexes.set(0,true);
        output.writeBuffer(indexes);
        output.writeString(value);
      }
    }
    int size=output.getCount();
    writer.writeInt(size);
    writer.writeRawBytes(output.getBuffer(),0,size);
  }

  // ---------------------------------------------------------------------------

  @Override
  public final boolean isOpen() {
    return false;
  }

  @Override
  public void close() { }

  @Override
  public boolean hasRows() {
    return false;
  }

  @Override
  public void reset() {
  }

}
