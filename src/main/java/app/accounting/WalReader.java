/*
 * Opens a database's WAL.dat after syncing the database to disk, checks a two-short header, and
 * then reads one record per readPage call through WriteAheadLog. readPage clears the capture
 * buffer and writes a '\040' tag and the name. The page map then reads the record through the same
 * capturing stream, so the returned array holds the tag, the name and the record's raw bytes.
 */
package app.accounting;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the WAL.dat file of a database. Every byte read is also copied to {@link #checksum}.
 */
public final class WalReader implements AutoCloseable {

  private final DatabaseSession database;
  private final String name;
  final BufferedInputStream input;
  private final DataReader reader;
  private final WriteAheadLog pageMap;

  final GrowableByteOutput checksum;

  private WalReader(DatabaseSession database, File logFile) throws IOException {
    this.checksum = new GrowableByteOutput();
    this.database = database;
    this.name = database.getName();
    pageMap = new WriteAheadLog(name);
    input = new BufferedInputStream(new FileInputStream(logFile));
    reader = new StreamDataReader(new WalInputStream(this));
    // The header must be 3028 and then 3. The buffer is cleared afterwards so the header bytes
    // never reach the first record.
    if (reader.readShort() != 3028) {
      throw new AssertionError();
    }
    if (reader.readShort() != 3) {
      throw new AssertionError();
    }
    checksum.reset();
  }

  public static WalReader open(DatabaseSession database) throws IOException {
    database.syncDisk();
    var logFile = new File(DatabasePaths.getDatabaseDirectory(database.getName()), "WAL.dat");
    // Returns null when no WAL.dat exists, so callers must check for it.
    return logFile.exists() ? new WalReader(database, logFile) : null;
  }

  public String getName() {
    return name;
  }

  public byte[] readPage(String name) throws IOException {
    assert checksum.getCount() != 0 && name.isEmpty() || name.equals(this.name);
    checksum.reset();
    checksum.writeTag('\040');
    checksum.writeString(name);
    pageMap.newRecord(database, reader);
    return checksum.toByteArray();
  }

  @Override
  public void close() throws IOException {
    input.close();
  }
}
