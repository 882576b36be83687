/*
 * Decodes one record from the WAL stream inside its constructor, choosing a reader by the record's
 * first byte. Codes 2, 3 and 4 read a transaction id, a table id and row images; 0 reads session
 * details, 1 reads a table definition, and 5 or 6 carry only a transaction id. Session and table
 * records are stored in the owner's maps so that later records can look up their user, host and
 * table, and the date and time last set by a session are copied into every record. A failed read
 * is retried from the following bytes while the file set is open; once it is closed, opType
 * becomes 7 to mark the end.
 */
package app.accounting;

import java.io.IOException;

import lib.util.XDate;
import lib.util.XTime;

final class WalRecord {

// Fields

	int opType;

	/**
	 * Transaction id that links data records to the session record with the same id.
	 */
	int txId;

	/** Cambios almacenados. */
	Row oldImage;

	/**
	 * Row after the change, set for inserts and updates; oldImage is set for updates and deletes.
	 */
	Row newImage;

	/**
	 * Taken from the session record for txId, or null if none has been read.
	 */
	String userName, hostName;

	XDate logDate;

	XTime logTime;

	/**
	 * Reader whose maps and log date and time this record reads and updates.
	 */
	final WalChangeReader owner;

// Methods

	WalRecord(WalChangeReader owner, DataFileStream file, StreamDataReader walStream) {
		this.owner = owner;

		readUpdate: for (;;) {
			try {
				// Read next.
				this.opType = walStream.readUnsignedByte();

				// Any read failure falls to the catch; an unknown code makes readSkip throw, so
				// the loop reads the next byte as a new code.
				if (this.opType == 2) readInsert(walStream);
				else if (this.opType == 3) readUpdate(walStream);
				else if (this.opType == 4) readDelete(walStream);
				else if (this.opType == 1) readCreateTable(walStream);
				else if (this.opType == 0) readSession(walStream);
				else readSkip(walStream);

				// Every decoded record takes the date and time last set by a session record.
				this.logDate = owner.logDate;
				this.logTime = owner.logTime;
				break;

			} catch (IOException e) {
				// While the file set is open a failed read is skipped and reading goes on; after
				// it closes, the record becomes the end marker.
				if (!file.isOpen()) {
					// Close gracefully.
					this.opType = 7;
					break;
					}

				// Try the next record.
				continue readUpdate; }

			}

		}

	private void readInsert(StreamDataReader walStream) throws IOException {
		this.txId = walStream.readInt();
		// The short table id widens to int and boxes to Integer, matching the Integer keys that
		// readCreateTable puts.
		int id = walStream.readShort();

		// Read inserted row.
		TableDefinition table = (TableDefinition) this.owner.tablesById.get(id);
		this.newImage = new Row(table, walStream);
		// Discard the trailing value.
		walStream.readLong();
		// User and host come from the session with the same transaction id.
		loadSession();
		}

	private void readUpdate(StreamDataReader walStream) throws IOException {
		this.txId = walStream.readInt();
		int id = walStream.readShort();

		// Read old row.
		TableDefinition table = (TableDefinition) this.owner.tablesById.get(id);
		// The new row is read with the old row passed to its constructor.
		this.oldImage = new Row(table, walStream);
		// Read new row.
		this.newImage = new Row(table, walStream, this.oldImage);

		// Discard the trailing value.
		walStream.readLong();
		loadSession();
		}

	private void readDelete(StreamDataReader walStream) throws IOException {
		this.txId = walStream.readInt();
		int id = walStream.readShort();

		// Read original record.
		TableDefinition table = (TableDefinition) this.owner.tablesById.get(id);
		this.oldImage = new Row(table, walStream);

		// Discard the trailing value.
		walStream.readLong();
		loadSession();
		}

	private void readCreateTable(StreamDataReader walStream) throws IOException {
		String schemaName = "DBA";
		String tableName = walStream.readString();

		// A qualified name splits at its first dot, so X.Y gives schema X and table Y; without a
		// dot the schema stays DBA.
		int i = tableName.indexOf('.');
		if (i != -1) {
			schemaName = tableName.substring(0, i);
			tableName = tableName.substring(i + 1); }

		// Store schema definition.
		TableDefinition table = new TableDefinition(schemaName, tableName, null);

		// Read columns.
		int columns = walStream.readShort();
		for (int k = 0; k < columns; k++) {
			String column = walStream.readString();
			short type = walStream.readShort();
			int width = walStream.readInt();
			boolean b2 = true;

			table.addColumn(column, type, width, b2); }

		// Table ids follow definition order: the first table gets 0, the next 1, and so on.
		this.owner.tablesById.put(this.owner.tablesById.size(), table);
		}

	private void readSession(StreamDataReader walStream) throws IOException {
		// Identify session.
		this.txId = walStream.readInt();
		this.userName = walStream.readString();
		this.hostName = walStream.readString();

		// Date and time are stored on the owner as well, so records read later pick them up.
		this.logDate = owner.logDate = walStream.readDate();
		this.logTime = owner.logTime = walStream.readTime();

		// A later session with the same transaction id replaces this one.
		this.owner.sessionsByTx.put(this.txId, this);
		}

	private void readSkip(StreamDataReader walStream) throws IOException {
		// Only codes 5 and 6 are accepted; any other code throws, so the constructor moves on.
		if (this.opType == 5) { }
		// Skip.
		else if (this.opType == 6) { }
		else throw new IOException();
		this.txId = walStream.readInt();

		// Read end transaction.
		loadSession();
		}

	private void loadSession() {
		WalRecord session = (WalRecord) this.owner.sessionsByTx.get(this.txId);

		// Update session information.
		this.userName = session == null ? null : session.userName;
		this.hostName = session == null ? null : session.hostName;
		}

	// Identificador de la tabla.
	final String tableName() {
		// The old row is checked first, then the new one; session, table and skip records have
		// neither and give null.
		if (this.oldImage != null) return this.oldImage.getTable().getTableName();
		if (this.newImage != null) return this.newImage.getTable().getTableName();
		return null;
		}

}
