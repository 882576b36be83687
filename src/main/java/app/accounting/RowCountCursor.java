/*
 * Serves the row count of a table cursor as a one-column integer result named COUNT; writeHeader
 * describes the column and writeRows sends the count in one of two layouts chosen by isSingle.
 */
package app.accounting;

import java.io.IOException;

import lib.util.BitArray;

/** Cursor de fila única que indica el número de filas de un cursor de tabla.
 */
public final class RowCountCursor extends BaseStream {
  private final TableCursor table;

  public RowCountCursor(boolean single, TableCursor table) {
    super(single);
    this.table=table;
  }

  // ---------------------------------------------------------------------------

  @Override
  public void writeHeader(DataWriter writer) throws IOException {
    writer.writeTag(7);
    writer.writeBoolean(true);
    writer.writeString("COUNT");
    writer.writeShort(1);
    writer.writeString("COUNT");
    writer.writeShort(SqlTypes.TYPE_INTEGER);
  }

  @Override
  public void writeRows(DataReader reader, DataWriter writer) throws IOException {
    if (isSingle()) writeCount(writer);
    else writeFilteredCount(writer);
  }

  /**
   * Single mode sends the count as a one-element value array through writeFallback.
   */
  private void writeCount(DataWriter writer) throws IOException {
    writer.writeTag(8);
    writer.writeBoolean(true);
    writer.writeFallback(new Object[]{this.table.rowCount()});
  }

  /**
   * Otherwise the row is framed by hand: a bit array with its only bit set, marking the value
   * present, then the integer.
   */
  private void writeFilteredCount(DataWriter writer) throws IOException {
    BitArray indexes=new BitArray(1);
    indexes.set(0,true);
    writer.writeTag(8);
    writer.writeBoolean(true);
    writer.writeBoolean(true);
    writer.writeBuffer(indexes);
    writer.writeInt(this.table.rowCount());
  }

  // ---------------------------------------------------------------------------

  @Override
  public boolean isOpen() {
    // No state is held open, so close and reset have nothing to do.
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
