/*
 * Lists the files attached to VAT register records, one output row per file, for the register
 * chosen by the flag REP or SOP. processArray reads the flag, a date range, a series and a contact
 * type and code. It builds the query over IVAREP or IVASOP and prepares a per-record query on
 * DOCIVAREP or DOCIVASOP joined to FILES. fetchRow walks the records and, for each one, its files,
 * copying ANYO, SERIE, NUMERO and FECHAREG into every row and adding the size from FileStore.
 */
package app.accounting;

import client.jdbc.RowTypedSession;
import client.jdbc.SQLQuery;
import client.jdbc.SQLRow;
import client.jdbc.SQLRowType;

import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import lib.util.XArray;
import lib.util.XDate;

public class VatFileList extends RowTypedSession {

  private SQLQuery entries, files;

  private FileStore fileSizes;

  /**
   * One row is reused for every result and overwritten by each fetchRow.
   */
  private final SQLRow row = newRowOf(resultRowType);

  private static final SQLRowType resultRowType = new SQLRowType();

  static {
    resultRowType.add("ANYO", Types.INTEGER);
    resultRowType.add("SERIE", Types.CHAR);
    resultRowType.add("NUMERO", Types.INTEGER);
    resultRowType.add("FILECODE", Types.INTEGER);
    resultRowType.add("FILENAME", Types.CHAR);
    resultRowType.add("FILESIZE", Types.INTEGER);
    resultRowType.add("FILEDATE", Types.DATE);
  }

  @Override
  public void processArray(XArray array)
      throws SQLException {

    assert array.size() == 1;

    array = (XArray) array.get(0);
    Iterator it = array.iterator();

    // The elements come in this order: register flag, date0, date1, series, contact type, contact
    // code; all but the flag may be null.
    String accoFlag = (String) it.next();

    XDate date0 = (XDate) it.next();
    XDate date1 = (XDate) it.next();

    String series = (String) it.next();
    String type = (String) it.next();
    Integer code = (Integer) it.next();

    assert !it.hasNext();

    close();

    // The flag is appended to table names, so only the two known values get through.
    if (!"REP".equals(accoFlag) && !"SOP".equals(accoFlag))
      throw new SQLException("Libro de IVA desconocido.");

    queryEntries(accoFlag, date0, date1, series, type, code);
    queryFiles(accoFlag);

    if (fileSizes == null) {
      fileSizes = new FileStore();
      fileSizes.attach(this);
    }
  }

  private void queryEntries(String accoFlag, XDate date0, XDate date1, String series, String type, Integer code)
      throws SQLException {

    // filter by contact when both type and code are given

    boolean isUnique = type != null && code != null;

    // values bound to the `?` placeholders, in order

    List<Object> params = new ArrayList<>();

    StringBuilder sb = new StringBuilder();

    sb.append("SELECT ANYO,SERIE,NUMERO,FECHAREG ");

    sb.append("FROM IVA" + accoFlag);

    // With a contact, the index walks CONTIP and CONCOD, so a series filter goes into WHERE;
    // without a contact, the series leads the ordering when given.
    if (isUnique) {
      if (series != null) {
        sb.append(" WHERE SERIE=?");
        params.add(series);
      }
      sb.append(" ORDER BY CONTIP,CONCOD,FECHAREG,ANYO,SERIE,NUMERO");
    }

    else if (series == null)
      sb.append(" ORDER BY FECHAREG,ANYO,SERIE,NUMERO");

    else sb.append(" ORDER BY SERIE,FECHAREG,ANYO,NUMERO");

    StringBuilder fb = new StringBuilder();

    if (isUnique) {
      fb.append(",CONTIP=?");
      params.add(type);
      // The code is written into the text, while the type and series are bound through params in
      // the order their ? placeholders appear.
      fb.append(",CONCOD=" + code);
      if (date0 != null)
        fb.append(",FECHAREG>'" + date0 + '\'');
      if (date1 != null)
        fb.append(",FECHAREG<'" + date1 + '\'');
    }

    else {
      if (series != null) {
        fb.append(",SERIE=?");
        params.add(series);
      }
      if (date0 != null)
        fb.append(",FECHAREG>'" + date0 + '\'');
      if (date1 != null)
        fb.append(",FECHAREG<'" + date1 + '\'');
    }

    // Each index term starts with a comma, which substring(1) drops. Example: series "A", no
    // contact and date0 d give ORDER BY SERIE,FECHAREG,ANYO,NUMERO INDEX SERIE=?,FECHAREG>'d' with
    // params ["A"]; with no filters, no INDEX clause is added.
    if (fb.length() > 0)
      sb.append(" INDEX "
        + fb.substring(1));

    entries = createQuery(sb.toString());

    // Parameters are numbered from 1.
    for (int i = 0; i < params.size(); i++)
      entries.set(i + 1, params.get(i));

    entries.run();
  }

  private void queryFiles(String accoFlag)
      throws SQLException {

    files = createQuery("SELECT FILE,F.NAME FROM DOCIVA" + accoFlag
      + ",FILES F WHERE FILE=F.CODE"
      + " ORDER BY ANYO,SERIE,NUMERO,FILE"
      + " INDEX ANYO=?,SERIE=?,NUMERO=?");
  }

  @Override
  public SQLRow fetchRow()
      throws SQLException {

    for (; ; ) {

      // The files of the current record come first; after them, the next record reruns the files
      // query with its ANYO, SERIE and NUMERO.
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

        Object year = entries.get("ANYO");
        Object series = entries.get("SERIE");
        Object number = entries.get("NUMERO");

        row.set("ANYO", year);
        row.set("SERIE", series);
        row.set("NUMERO", number);
        row.set("FILEDATE", entries.getDate("FECHAREG"));

        int col = 1;

        files.set(col++, year);
        files.set(col++, series);
        files.set(col++, number);
        files.run();

        entries.next();
      }

      else

        break;
    }

    // Null once every record is consumed.
    return null;
  }

  @Override
  public void close() throws SQLException {
    closeQuietly(entries);
    entries = null;
    closeQuietly(files);
    files = null;
    closeQuietly(fileSizes);
  }

}
