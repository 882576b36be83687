/*
 * Holds one WAL record: its kind code, transaction id, table name, before row (undo), after row
 * (redo), and the log offset of the transaction's previous data record. A record is either built
 * from a live change and serialized with write, or parsed from a reader. Parsing with inverted
 * turns a change into its inverse, so rollback can log and apply it: insert and delete swap, and
 * an update swaps its rows. Only kinds 2, 3 and 4 can be written or applied; the other kinds are
 * parsed only for replay bookkeeping.
 */
package app.accounting;

import java.io.IOException;

public final class WalReplayRecord
{
    private int     kind;
    /**
     * Not serialized, so a record parsed from the log keeps 0 here and is applied by key.
     */
    private int     rowId;
    private int     txId;
    private String  tableName;
    private Row     undo;
    private Row     redo;
    /**
     * Offset of the same transaction's previous data record, or 0 when there is none, forming the
     * chain that rollback walks backwards.
     */
    private long    position;
    
    final WriteAheadLog wal;
    
    /**
     * Used for new changes; txId is set later through setTxId, and tableName is set when the
     * record is written.
     */
    protected WalReplayRecord(WriteAheadLog wal, int kind, int rowId, Row undo, Row redo, long position)
    {
        this.wal = wal;
        this.kind = kind;
        this.rowId = rowId;
        this.undo = undo;
        this.redo = redo;
        this.position = position;
    }
    
    protected WalReplayRecord(WriteAheadLog wal, DatabaseSession session, DataReader reader) throws IOException
    {
        this(wal, session, reader, false);
    }
    
    protected WalReplayRecord(WriteAheadLog wal, DatabaseSession session, DataReader reader, boolean inverted) throws IOException
    {
        this.wal = wal;
        switch (kind = reader.readUnsignedByte())
        {
            case 2:
                readInsert(session, reader, inverted);
                break;
            case 3:
                readUpdate(session, reader, inverted);
                break;
            case 4:
                readDelete(session, reader, inverted);
                break;
            // Kinds other than 2, 3 and 4 are read by replay, which also registers schema records
            // in the table index.
            default:
                replay(reader);
                break;
        }
    }
    
    protected void write(DataWriter ostream) throws IOException
    {
        // setTxId must have been called first, because ids start at 1.
        assert txId > 0;
        ostream.writeTag(kind);
        switch (kind)
        {
            case 2:
                writeInsert(ostream);
                break;
            case 3:
                writeUpdate(ostream);
                break;
            case 4:
                writeDelete(ostream);
                break;
            default:
                throw new AssertionError();
        }
    }
    
    private void writeInsert(DataWriter output) throws IOException
    {
        assert undo == null;
        // Layout is txId, then table index as a short, then the row, then the previous position;
        // readInsert reads the fields in the same order.
        tableName = redo.getTable().getFullName();
        output.writeInt(txId);
        // The table is written as its table index, so a schema record for it must already be in the
        // log.
        output.writeShort(wal.getTableIndex(tableName));
        redo.writeTo(output);
        output.writeLong(position);
    }
    
    private void readInsert(DatabaseSession session, DataReader reader, boolean inverted) throws IOException
    {
        txId = reader.readInt();
        tableName = wal.getTableName(reader.readShort());
        redo = new Row(session.getTableDefinition(tableName), reader);
        position = reader.readLong();
        // The inverse of an insert is a delete of the same row.
        if (inverted)
        {
            kind = 4;
            undo = redo;
            redo = null;
        }
    }
    
    private void writeUpdate(DataWriter output) throws IOException
    {
        TableDefinition table = undo.getTable();
        assert table == redo.getTable();
        tableName = table.getFullName();
        output.writeInt(txId);
        output.writeShort(wal.getTableIndex(tableName));
        undo.writeTo(output);
        // The after row is stored as a delta against the before row, so readUpdate must read undo
        // first to rebuild redo.
        redo.writeDelta(output, undo);
        output.writeLong(position);
    }
    
    private void readUpdate(DatabaseSession session, DataReader reader, boolean inverted) throws IOException
    {
        txId = reader.readInt();
        tableName = wal.getTableName(reader.readShort());
        TableDefinition table = session.getTableDefinition(tableName);
        undo = new Row(table, reader);
        redo = new Row(table, reader, undo);
        position = reader.readLong();
        if (inverted)
        {
            Row tmp = undo;
            undo = redo;
            redo = tmp;
        }
    }
    
    private void writeDelete(DataWriter output) throws IOException
    {
        assert redo == null;
        tableName = undo.getTable().getFullName();
        output.writeInt(txId);
        output.writeShort(wal.getTableIndex(tableName));
        undo.writeTo(output);
        output.writeLong(position);
    }
    
    private void readDelete(DatabaseSession session, DataReader reader, boolean inverted) throws IOException
    {
        txId = reader.readInt();
        tableName = wal.getTableName(reader.readShort());
        undo = new Row(session.getTableDefinition(tableName), reader);
        position = reader.readLong();
        if (inverted)
        {
            // The inverse of a delete is an insert of the deleted row.
            kind = 2;
            redo = undo;
            undo = null;
        }
    }
    
    private void replay(DataReader reader) throws IOException
    {
        switch (kind)
        {
            // Commit and rollback records carry only the transaction id.
            case 6: // ROLLBACK
            case 5: // COMMIT
                txId = reader.readInt();
                break;
            case 1:
                tableName = reader.readString();
                short colCount = reader.readShort();
                // Column details are skipped; only the table name is kept so later table indexes
                // resolve.
                for (int i = 0; i < colCount; i++)
                {
                    reader.readString(); // colName
                    reader.readShort();  // sqlType
                    reader.readInt();    // scale
                }
                wal.addTable(tableName);
                break;
            // A begin record's table name, user, date and time are read only to move past them,
            // matching what logBeginIfNeeded writes.
            case 0:
                txId = reader.readInt();
                reader.readString(); // tableName
                reader.readString(); // user
                reader.readDate();
                reader.readTime();
                break;
            default:
                // An unknown kind ends the readable part of the log for findLastCommit.
                throw new IOException("Tipo erróneo: " + kind);
        }
    }
    
    public void apply(DatabaseSession session) throws IOException
    {
        TableCursor table = session.openTable(tableName);
        applyTo(table);
    }
    
    protected void applyTo(TableCursor cursor) throws IOException
    {
        switch (kind)
        {
            case 2:
                cursor.insert(redo);
                break;
            case 3:
                // A row id of 0 locates the row by key, otherwise by that row number.
                if (rowId == 0)
                    cursor.updateByKey(undo, redo);
                else
                    cursor.updateRow(rowId, undo, redo);
                break;
            case 4:
                if (rowId == 0)
                    cursor.deleteByKey(undo);
                else
                    cursor.deleteRow(rowId, undo);
                break;
            default:
                throw new AssertionError();
        }
    }
    
    public boolean isDataChange()
    {
        return kind == 2 || kind == 3 || kind == 4;
    }
    
    protected boolean hasKind(int kind)
    {
        return this.kind == kind;
    }
    
    protected void setTxId(int txId)
    {
        this.txId = txId;
    }
    
    protected int getTxId()
    {
        return txId;
    }
    
    protected long getPosition()
    {
        return position;
    }
}
