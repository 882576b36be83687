/*
 * Produces the fixed-width 500-character records of a model 347 declaration of operations with
 * third parties. processArray reads the declarant and period parameters, stores the contact data
 * and starts a TaxModelReport query over the fiscal year. Each fetchRow call then returns one
 * record. Lines queued earlier come first. Otherwise each query row is split into rental,
 * transmission and remaining-total lines. Once the query is exhausted, the type 1 declaration
 * record is written from the count and amount summed over all operation lines. The shared buffer
 * holds only the line being emitted, so a line must be queued as a string before the next one is
 * written.
 */
package app.accounting;

import client.jdbc.SQLRow;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

public class ThirdPartyOperations extends FixedWidthRecordBase
{

  private String declarantName;

  private String declarantNif;

  private String declarationMode;

  private String periodCode;

  private Integer fiscalYear;

  private Integer periodIndex;

  private Integer periodOffset;

  private String counterpartyFilter;

  /**
   * Created on the first load and reused by later runs; close ends its session only if it was
   * created.
   */
  private TaxModelReport queryCursor;

  /**
   * Operation lines written since the last clearBuffer, counted in writeOperationLine and reported
   * in the declaration record.
   */
  private int recordCount;

  /**
   * Sum of the CONSUMO of every operation line. The split lines of a row share out that row's
   * CONSUMO, so this matches the rows' own totals, e.g. lines of 100 and 50 for a row of 150.
   */
  private BigDecimal totalAmount;

  /**
   * Set once the declaration record has been emitted.
   */
  private boolean finished;

  // Records waiting to be returned by fetchRow().

  private lib.util.ArrayDeque pendingLines = new lib.util.ArrayDeque();

  /**
   * Expects exactly eleven values in this order: name, tax id, year, mode, period code, period
   * index, period offset, counterparty filter, representative, phone number and force-status flag.
   * A wrong type fails the cast, and too few values make next throw.
   */
  @Override
  public void processArray(XArray params) throws SQLException
  {
    // Resets the count, total and finished flag first, so a rerun does not add to the previous
    // declaration.
    clearBuffer();

    // Read parameters.

    Iterator it = params.iterator();

    declarantName = (String) it.next();

    declarantNif = (String) it.next();

    fiscalYear = (Integer) it.next();

    declarationMode = (String) it.next();

    periodCode = (String) it.next();

    periodIndex = (Integer) it.next();

    periodOffset = (Integer) it.next();

    counterpartyFilter = (String) it.next();

    representative = (String) it.next();

    phoneNumber = (Integer) it.next();

    boolean forceStatus = (Boolean) it.next();

    assert !it.hasNext();

    // Runs only after the representative and phone number have been read from the parameters.
    saveContact();

    // Query operations.

    loadRows(forceStatus);
  }

  @Override
  protected void clearBuffer()
  {
    super.clearBuffer();

    recordCount = 0;

    totalAmount = DecimalConstants.ZERO;

    finished = false;
  }

  /**
   * Creates and attaches the cursor on first use, then runs it with the year-wide parameters and
   * no VAT status filter.
   */
  private void loadRows(boolean forceStatus) throws SQLException
  {
    if (queryCursor == null) {
      queryCursor = new TaxModelReport();

      queryCursor.attach(getConnection());
    }

    XArray query = buildQueryParams(fiscalYear, counterpartyFilter, null,
				    forceStatus);

    queryCursor.runArray(query);
  }

  /**
   * Builds the single-element parameter list for TaxModelReport: an inner list of twelve values
   * whose first two are January 1 and December 31 of the fiscal year. With forceStatus, the same
   * two dates are repeated at positions six and seven; otherwise those positions are null. The
   * model number 347 and the counterparty filter follow.
   */
  public static XArray buildQueryParams(Integer fiscalYear,
					String counterpartyFilter,
					String vatStatusFilter,
					boolean forceStatus)
  {
    GregorianCalendar cal = new GregorianCalendar();

    cal.set(fiscalYear.intValue(), Calendar.JANUARY, 1);

    XDate start = new XDate(cal);

    cal.set(fiscalYear.intValue(), Calendar.DECEMBER, 31);

    XDate end = new XDate(cal);

    XArray query = new XArray();

    query.add(start);

    query.add(end);

    query.add(vatStatusFilter);

    query.add(null);

    query.add(null);

    query.add(forceStatus ? start : null);

    query.add(forceStatus ? end : null);

    query.add(Integer.valueOf(347));

    query.add(counterpartyFilter);

    query.add(false);

    query.add(false);

    query.add(null);

    XArray params = new XArray();

    params.add(query);

    return params;
  }

  /**
   * Used by fetchRow when the cursor is in worker mode and returns no row.
   */
  private void submitEmptyBatch() throws SQLException
  {
    queryCursor.runArray(buildEmptyQuery());
  }

  /**
   * Wraps one four-value record (model 347, two nulls and false) in the outer list that runArray
   * takes.
   */
  public static XArray buildEmptyQuery()
  {
    XArray record = new XArray();

    record.add(Integer.valueOf(347));

    record.add(null);

    record.add(null);

    record.add(false);

    XArray query = new XArray();

    query.add(record);

    return query;
  }

  /**
   * Always writes 13 positions: either an empty 13-wide number, or model 347 in three digits
   * followed by the number in ten. This keeps the declaration layout aligned whether or not the
   * value is given.
   */
  private void writeYearRecord(Integer periodIndex)
  {
    // Model code followed by the given number.

    if (periodIndex == null)
      appendNumber(null, 13);
    else {
      appendNumber(347, 3);

      appendNumber(periodIndex, 10);
    }
  }

  /**
   * Writes the type 1 header record over whatever line the buffer held. It reads recordCount and
   * totalAmount, so fetchRow calls it only after the query returns no more rows.
   */
  private void writeDeclarationRecord() throws SQLException
  {
    buffer.setLength(0);

    // Record type and model.

    appendNumber(1, 1);

    appendNumber(347, 3);

    appendNumber(fiscalYear, 4);

    appendTaxId(null, declarantNif, 9);

    appendText(declarantName, 40);

    appendText(declarationMode, 1);

    // Contact data.

    appendText(phoneNumber, 9);

    appendText(representative, 40);

    writeYearRecord(periodIndex);

    appendText(periodCode, 2);

    writeYearRecord(periodOffset);

    // Record count and total.

    appendNumber(recordCount, 9);

    appendSignedDecimal(totalAmount, 13, 2);

    appendNumber(null, 9);

    appendSignedDecimal(null, 13, 2);

    appendText((Object) null, 205);

    appendText((Object) null, 9);

    appendText((Object) null, 88);

    appendText((Object) null, 13);

    // Record length is 500 characters.

    assert buffer.length() == 500;
  }

  /**
   * Writes four characters. For TIPONIF 1, these are the first two postal-code characters, or "00"
   * when the code is missing or shorter, followed by two blanks; e.g. "28001" gives "28". For any
   * other id type, they are "99" and the two-character country code.
   */
  private void writeCounterpartIdentity(SQLRow row)
  {
    // Counterpart identity fields

    if (row.getInt("TIPONIF") == 1) {
      String prefix = row.getString("CPOSTAL");

      // First two digits of the postal code.

      if ((prefix != null) && (prefix.length() >= 2))
	appendText(prefix.substring(0, 2), 2);
      else
	appendText("00", 2);

      appendText((Object) null, 2);
    }
    else {
      appendText("99", 2);

      appendText(row.getString("CODPAIS"), 2);
    }
  }

  /**
   * Maps TIPO "R" to "B" and "S" to "A"; any other value raises AssertionError.
   */
  private void writeOperationType(SQLRow row)
  {
    String type = row.getString("TIPO");

    if (type.equals("R"))
      appendText("B", 1);
    else {
      if (!type.equals("S"))
	throw new AssertionError();

      appendText("A", 1);
    }
  }

  /**
   * Turns one query row into up to three operation lines: rental (ALQUILER), transmission
   * (TRANSMISION), and a line for the rest when those two are both zero or do not add up to
   * CONSUMO. Every line but the last is queued as a string; the last stays in the buffer for
   * fetchRow to emit. A row with nonzero TOTALRECC and a rental or transmission amount raises
   * SQLException.
   */
  private void splitOperationRows(SQLRow recd) throws SQLException
  {
    // fetchRow only reaches this method once the queue is empty, so clearing drops nothing still
    // due.
    pendingLines.clear();

    // Rent operation.

    BigDecimal rental = recd.getBigDecimal("ALQUILER");

    // Transmission operation.

    BigDecimal transmission = recd.getBigDecimal("TRANSMISION");

    // Total operation.

    BigDecimal total = recd.getBigDecimal("CONSUMO");

    // Example: rental 100, transmission 0 and CONSUMO 150 give 100 ≠ 150, so splitTotal is true
    // and lines of 100 and 50 are written. Rental 100 and transmission 50 with CONSUMO 150 give a
    // rental line and a transmission line only.
    boolean splitTotal = (((rental.signum() == 0) &&
			   (transmission.signum() == 0)) ||
			  (rental.add(transmission).compareTo(total) != 0));

    assert (rental.signum() != 0) || (transmission.signum() != 0) ||
      splitTotal;

    if (rental.signum() != 0) {
      if (recd.getBigDecimal("TOTALRECC").signum() != 0)
	throw new SQLException("El sujeto con NIF " + recd.get("DNICIF") +
			       " tiene alquileres con criterio de caja.");

      // Works on a copy so the rental amounts can be overwritten while recd keeps the values the
      // later lines read.
      SQLRow clone = new SQLRow(recd);

      // Rent operation.

      clone.set("CONSUMO", rental);

      clone.set("TRANSMISION", DecimalConstants.ZERO);

      if (splitTotal)
	// Cash is reported on another line.

	clone.set("EFECTIVO", DecimalConstants.ZERO);

      // Per-period amounts.

      for (int index = 1; index <= 4; index++) {
	clone.set("CONSUMO"+index, recd.get("ALQUILER"+index));

	clone.set("TRANSMISION"+index, DecimalConstants.ZERO);
      }

      // Only the rental line passes true, which puts "X" in the column writeOperationLine reserves
      // for this flag.
      writeOperationLine(clone, true);
    }

    if (transmission.signum() != 0) {
      if (recd.getBigDecimal("TOTALRECC").signum() != 0)
	throw new SQLException("El sujeto con NIF " + recd.get("DNICIF") +
			       " tiene transmisiones de bienes con criterio " +
			       "de caja.");

      // The rental line is still in the buffer and writeOperationLine clears it, so it has to be
      // queued first.
      if (rental.signum() != 0)
	// Queue the rental line.

	pendingLines.put(buffer.toString());

      SQLRow clone = new SQLRow(recd);

      // Transmission operation.

      clone.set("CONSUMO", transmission);

      // Cash stays on the transmission line only when that line is the row's single line.
      if (splitTotal || (rental.signum() != 0))
	// Cash is reported on another line.

	clone.set("EFECTIVO", DecimalConstants.ZERO);

      // Per-period amounts.

      for (int index = 1; index <= 4; index++)
	clone.set("CONSUMO"+index, DecimalConstants.ZERO);

      writeOperationLine(clone, false);
    }

    if (splitTotal) {
      if ((rental.signum() != 0) || (transmission.signum() != 0))
	// Queue the previous line.

	pendingLines.put(buffer.toString());

      // recd itself becomes the last line. CONSUMO gets the negated sum of rental and transmission
      // added, e.g. 150 − 100 = 50, and each period amount gets its negated ALQUILER and
      // TRANSMISION parts.
      recd.add("CONSUMO", rental.add(transmission).negate());

      recd.set("TRANSMISION", DecimalConstants.ZERO);

      // Per-period amounts.

      for (int index = 1; index <= 4; index++) {
	recd.add("CONSUMO"+index,
		 recd.getBigDecimal("ALQUILER"+index).
		 add(recd.getBigDecimal("TRANSMISION"+index)).negate());

	recd.set("TRANSMISION"+index, DecimalConstants.ZERO);
      }

      writeOperationLine(recd, false);
    }
  }

  /**
   * Writes one type 2 record of 500 characters. It counts the record in recordCount and adds its
   * CONSUMO to totalAmount before any field is formatted.
   */
  private void writeOperationLine(SQLRow recd, boolean inPlaceOfTotal)
  {
    recordCount++;

    buffer.setLength(0);

    int idType = recd.getInt("TIPONIF");

    String nif = recd.getString("DNICIF");

    String countryCode = recd.getString("CODPAIS");

    boolean recc = recd.getBoolean("RECC");

    boolean isp = recd.getBoolean("ISP");

    BigDecimal consumed = recd.getBigDecimal("CONSUMO");

    BigDecimal cash = recd.getBigDecimal("EFECTIVO");

    BigDecimal ieaAmount = recd.getBigDecimal("TOTALRECC");

    // Cash amounts below 6000 are not reported.

    if (cash.compareTo(BigDecimal.valueOf(6000)) < 0)
      cash = DecimalConstants.ZERO;

    // Example: cash of 5999.99 becomes zero and is written with year 0, while 6000 is kept and
    // dated with the fiscal year.
    totalAmount = totalAmount.add(consumed);

    // Record type and model.

    appendNumber(2, 1);

    appendNumber(347, 3);

    appendNumber(fiscalYear, 4);

    appendText(declarantNif, 9);

    // A TIPONIF 1 id is written here. Other ids go into the 17-wide block near the end, after
    // their country code.
    if (idType == 1)
      appendText(nif, 9);
    else
      appendText((Object) null, 9);

    appendText((Object) null, 9);

    appendText(recd.getString("NOMBREF"), 40);

    appendText("D", 1);

    writeCounterpartIdentity(recd);

    appendText((Object) null, 1);

    writeOperationType(recd);

    appendSignedDecimal(consumed, 13, 2);

    appendText((Object) null, 1);

    appendText(inPlaceOfTotal ? "X" : null, 1);

    appendDecimal(cash, 13, 2);

    appendSignedDecimal(recd.getBigDecimal("TRANSMISION"), 13, 2);

    // Year of the cash payments.

    if ((cash == null) || (cash.signum() == 0))
      appendNumber(0, 4);
    else
      appendNumber(fiscalYear, 4);

    // Per-period amounts.

    for (int index = 1; index <= 4; index++) {
      appendSignedDecimal(recd.getBigDecimal("CONSUMO"+index), 13, 2);

      appendSignedDecimal(recd.getBigDecimal("TRANSMISION"+index), 13, 2);
    }

    if (idType == 1)
      appendText((Object) null, 17);
    else {
      appendText(countryCode, 2);

      appendText(nif, 15);
    }

    appendText(recc ? "X" : null, 1);

    appendText(isp ? "X" : null, 1);

    appendText((Object) null, 1);

    appendSignedDecimal(ieaAmount, 13, 2);

    appendText((Object) null, 201);

    // Record length is 500 characters.

    assert buffer.length() == 500;
  }

  /**
   * Returns one record per call and null once everything is out. Queued lines are returned before
   * another query row is read. Each row always leaves at least one line in the buffer, which is
   * emitted at the end of the call.
   */
  @Override
  public SQLRow fetchRow() throws SQLException
  {
    if (!pendingLines.isEmpty()) {
      buffer.setLength(0);

      buffer.append((String) pendingLines.take());

      assert buffer.length() == 500;

      emit(false);

      return output;
    }

    while (true) {
      SQLRow recd = queryCursor.readRow();

      // In worker mode, a row carries a MESSAGE that is returned in LINEA with TOTAL null instead
      // of a record. A null row reruns the empty query, and reading goes on.
      if (queryCursor.isWorker()) {
	if (recd == null) {
	  // Run the query again with the empty parameters.

	  submitEmptyBatch();

	  continue;
	}
	else {
	  // Report the message:

	  output.setNull("TOTAL");

	  output.set("LINEA", recd, "MESSAGE");

	  return output;
	}
      }

      // The declaration is written only after the last row, when recordCount and totalAmount are
      // complete; the finished flag makes later calls return null.
      if (recd == null) {
	if (finished)
	  // The declaration record was already returned.

	  return null;

	writeDeclarationRecord();

	emit(true);

	// Return the declaration only once.

	finished = true;

	return output;
      }
      else
	splitOperationRows(recd);

      break;
    }

    emit(false);

    return output;
  }

  /**
   * Does nothing when no query was ever loaded.
   */
  @Override
  public void close() throws SQLException
  {
    if (queryCursor != null)
      queryCursor.closeSession();
  }
}
