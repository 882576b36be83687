/*
 * Lists the files attached to journal entries, one output row per file. processArray takes a date
 * range and an optional journal, queries the matching ASIENTOS rows and prepares a per-entry query
 * on DOCASIENTOS joined to FILES. fetchRow then walks the entries and, for each one, its files,
 * adding the size from FileStore. Entries without files produce no rows.
 */
package app.accounting;

import client.jdbc.RowTypedSession;
import client.jdbc.SQLQuery;
import client.jdbc.SQLRow;
import client.jdbc.SQLRowType;

import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

public class JournalFileList extends RowTypedSession {

  private SQLQuery entries, files;

  private FileStore fileSizes;

  /**
   * One SQLRow is reused for every result; each fetchRow overwrites it, so a caller must read it
   * before the next call.
   */
  private final SQLRow row = newRowOf(rowType);

  private static final SQLRowType rowType = new SQLRowType();

  static {
    rowType.add("ASIENTO", Types.INTEGER);
    rowType.add("FILECODE", Types.INTEGER);
    rowType.add("FILENAME", Types.CHAR);
    rowType.add("FILESIZE", Types.INTEGER);
    rowType.add("FILEDATE", Types.DATE);
  }

  @Override
  public void processArray(XArray array)
      throws SQLException {

    assert array.size() == 1;

    // The single element is itself an array of date0, date1 and journal id, in that order, and any
    // of them may be null.
    array = (XArray) array.get(0);
    Iterator it = array.iterator();

    XDate date0 = (XDate) it.next();
    XDate date1 = (XDate) it.next();
    Integer journalId = (Integer) it.next();

    assert !it.hasNext();

    // Closes the queries of a previous request first; close() also nulls fileSizes, so a new
    // FileStore is attached below each time.
    close();

    queryEntries(date0, date1, journalId);
    openFiles();

    if (fileSizes == null) {
      fileSizes = new FileStore();
      fileSizes.attach(this);
    }
  }

  private void queryEntries(XDate date0, XDate date1, Integer journalId)
      throws SQLException {

    StringBuilder sb = new StringBuilder();

    sb.append("SELECT CODIGO,FECHA FROM ASIENTOS ");

    if (journalId != null)
      sb.append("WHERE DIARIO=" + journalId);

    sb.append(" ORDER BY FECHA,CODIGO");

    // Both bounds are exclusive: dates a and b give INDEX FECHA>'a',FECHA<'b', while date1 alone
    // gives INDEX FECHA<'b'.
    if (date0 != null)
      sb.append(" INDEX FECHA>'" + date0 + '\'');

    if (date1 != null)
      sb.append(date0 == null
          ? " INDEX " : ",").append(
        "FECHA<'" + date1 + '\'');

    entries = createQuery(sb.toString());
    entries.run();
  }

  private void openFiles()
      throws SQLException {

    files = createQuery("SELECT FILE,F.NAME FROM DOCASIENTOS"
      + ",FILES F WHERE FILE=F.CODE"
      + " ORDER BY CODIGO,FECHA,FILE"
      + " INDEX CODIGO=?");
  }

  @Override
  public SQLRow fetchRow()
      throws SQLException {

    // Drains the files of the current entry first; when they run out, the next entry rebinds and
    // reruns the files query and the loop tries again.
    for (; ; ) {

      if (files != null && files.hasNext()) {

        Integer fileCode = files.getInteger("FILE");
        String fileName = files.getString("F.NAME");

        row.set("FILECODE", fileCode);
        row.set("FILENAME", fileName);

        row.set("FILESIZE", fileSizes.getFileSize(
            fileCode.intValue(), fileName));

        files.next();

        return row;
      }

      if (entries != null && entries.hasNext()) {

        Integer entryCode = entries.getInteger("CODIGO");

        row.set("ASIENTO", entryCode);
        // ASIENTO and FILEDATE stay in the row for every file of this entry.
        row.set("FILEDATE", entries.getDate("FECHA"));

        files.set(1, entryCode);
        files.run();

        entries.next();
      }
      else
        break;
    }

    // Null signals that all entries are consumed.
    return null;
  }

  @Override
  public void close() throws SQLException {
    closeQuietly(entries);
    entries = null;
    closeQuietly(files);
    files = null;
    closeQuietly(fileSizes);
    fileSizes = null;
  }

}
