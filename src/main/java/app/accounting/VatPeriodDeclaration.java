/*
 * Produces the fixed-width records of a model 340 declaration for one quarter or one month.
 * processArray reads the parameters, derives the first and last day of the period, saves the
 * contact data and runs a VatBookReport for IVAREP. fetchRow then returns one 500-character record
 * per call: one for each IVAREP row, then, after a second query for IVASOP, one for each of those
 * rows, and finally the type 1 closing record. The closing record carries the line count and the
 * totals summed by writeDetailRecord. firstPassFlag tracks which of the three stages is active.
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

public class VatPeriodDeclaration extends FixedWidthRecordBase
{

  private String declarantName;

  private String declarantNif;

  private String quarterCode;

  private String monthCode;

  private String complementaryFlag;

  private String contactPrefix;

  private Integer fiscalYear;

  private Integer supportCount;

  private Integer periodSequence;

  private XDate periodStart;

  private XDate periodEnd;

  /**
   * Row being written. loadNextRow copies its fields into the members below, and amounts are read
   * from it directly.
   */
  private SQLRow currentRow;

  private XDate issueDate;

  private XDate operationDate;

  private Boolean isProfessional;

  private Integer taxIdType;

  private Integer ticketEnd;

  private Integer ticketStart;

  private String nifValue;

  private String equivalenceSurcharge;

  private String premisesCode;

  private String countryCode;

  private String postalCode;

  private String customerName;

  private String invoiceType;

  private String operationType;

  private String invoiceId;

  private String invoiceCode;

  private VatBookReport invoiceQuery;

  /**
   * True while IVAREP rows are read, false during IVASOP, and null once the closing record has
   * been returned.
   */
  private Boolean firstPassFlag;

  /**
   * Detail records written so far, reported in the closing record.
   */
  private int recordLineCount;

  /**
   * Sums of base, tax, and base plus tax over the detail rows whose RECC is not "P".
   */
  private BigDecimal baseTotal, taxTotal, grandTotal;

  /**
   * Expects eleven values in this order: name, tax id, year, quarter code, month code,
   * complementary flag, contact prefix, support count, period sequence, representative and phone.
   * Exactly one of the quarter and month codes is set. The period end is computed from the start,
   * so the two computations must run in this order.
   */
  @Override
  public void processArray(XArray xa) throws SQLException
  {
    clearBuffer();

    // Read parameters.

    Iterator it = xa.iterator();

    declarantName = (String) it.next();

    declarantNif = (String) it.next();

    fiscalYear = (Integer) it.next();

    quarterCode = (String) it.next();

    monthCode = (String) it.next();

    complementaryFlag = (String) it.next();

    contactPrefix = (String) it.next();

    supportCount = (Integer) it.next();

    periodSequence = (Integer) it.next();

    representative = (String) it.next();

    phoneNumber = (Integer) it.next();

    assert !it.hasNext();

    // Compute period start.

    computePeriodStart();

    // Compute period end.

    computePeriodEnd();

    // Save contact data.

    saveContact();

    // Query operations.

    queryInvoices(periodStart, periodEnd, "IVAREP");
  }

  /**
   * Also sets firstPassFlag back to true and zeroes the count and totals, so the next fetchRow
   * starts again with IVAREP rows.
   */
  @Override
  protected void clearBuffer()
  {
    super.clearBuffer();

    currentRow = null;

    operationDate = null;

    issueDate = null;

    ticketStart = null;

    isProfessional = null;

    ticketEnd = null;

    taxIdType = null;

    premisesCode = null;

    equivalenceSurcharge = null;

    nifValue = null;

    customerName = null;

    postalCode = null;

    countryCode = null;

    invoiceCode = null;

    invoiceId = null;

    operationType = null;

    invoiceType = null;

    firstPassFlag = true;

    recordLineCount = 0;

    grandTotal = taxTotal = baseTotal = DecimalConstants.ZERO;
  }

  /**
   * Sets the first day of the period. Quarters 1T to 4T map to January, April, July and October 1,
   * and any other quarter code raises AssertionError. Otherwise monthCode gives the month, e.g.
   * "05" gives 5 − 1 = Calendar.MAY, so May 1.
   */
  private void computePeriodStart()
  {
    GregorianCalendar cal = new GregorianCalendar();

    if (quarterCode != null) {
      // <quarterCode> = '1T' para el primer trimestre
      // <quarterCode> = '2T' para el segundo trimestre
      // <quarterCode> = '3T' para el tercer trimestre
      // <quarterCode> = '4T' para el cuarto trimestre

      assert monthCode == null;

      if (quarterCode.equals("1T")) {
	cal.set(fiscalYear.intValue(), Calendar.JANUARY, 1);
      }
      else if (quarterCode.equals("2T")) {
	cal.set(fiscalYear.intValue(), Calendar.APRIL, 1);
      }
      else if (quarterCode.equals("3T")) {
	cal.set(fiscalYear.intValue(), Calendar.JULY, 1);
      }
      else {
	if (!quarterCode.equals("4T"))
	  throw new AssertionError();
	cal.set(fiscalYear.intValue(), Calendar.OCTOBER, 1);
      }
    }
    else {
      // Contiene dos dígitos y representa el mes de la declaración del que se
      // presentan datos.

      assert monthCode.length() == 2;

      cal.set(fiscalYear.intValue(), Integer.parseInt(monthCode)-1, 1);
    }

    periodStart = new XDate(cal);
  }

  /**
   * Needs periodStart. It adds three months for a quarter or one for a month, then steps back a
   * day. For example, 2T runs from April 1 to July 1 minus one day, which is June 30.
   */
  private void computePeriodEnd()
  {
    GregorianCalendar cal = new GregorianCalendar();
    cal.setTime(periodStart);

    if (quarterCode != null) {
      assert monthCode == null;

      // Add three months.

      cal.add(Calendar.MONTH, 3);
    }
    else {
      assert monthCode != null;

      // Add one month.

      cal.add(Calendar.MONTH, 1);
    }

    // Subtract one day.

    cal.add(Calendar.DAY_OF_MONTH, -1);

    periodEnd = new XDate(cal);
  }

  /**
   * Creates and attaches the report on first use. Each call regenerates it for the given operation
   * over the same period.
   */
  private void queryInvoices(XDate start, XDate end, String op)
    throws SQLException
  {
    if (invoiceQuery == null) {
      invoiceQuery = new VatBookReport();

      invoiceQuery.attach(this);
    }

    invoiceQuery.generate(start, end, op, false, true);
  }

  /**
   * Advances to the next row whose IVANUL is false and copies its fields; returns false at the
   * end. A row with null FECHA is still returned, but the copied fields keep the previous row's
   * values. For a type 2 id, a leading country code is removed case-insensitively, e.g. "fr123"
   * with country "FR" becomes "123".
   */
  private boolean loadNextRow()
  {
    do {
      currentRow = invoiceQuery.fetchRow();

    } while ((currentRow != null) && currentRow.getBoolean("IVANUL"));

    if ((currentRow != null) && !currentRow.isNull("FECHA")) {
      issueDate = currentRow.getDate("FECHA");

      operationDate = currentRow.getDate("FECHAOPE");

      taxIdType = currentRow.getInteger("TIPONIF");

      nifValue = currentRow.getString("DNICIF");

      isProfessional = currentRow.getBoolean("ISP");

      premisesCode = currentRow.getString("INMUEBLE");

      equivalenceSurcharge = currentRow.getString("RECC");

      countryCode = currentRow.getString("CODPAIS");

      postalCode = currentRow.getString("CPOSTAL");

      customerName = currentRow.getString("NOMBRE");

      invoiceType = currentRow.getString("TIPOFAC");

      operationType = currentRow.getString("TIPOPER");

      invoiceId = currentRow.getString("IDFACTURA");

      invoiceCode = currentRow.getString("CODIGO");

      ticketStart = currentRow.getInteger("TICKETINI");

      ticketEnd = currentRow.getInteger("TICKETFIN");

      // Remove country code prefixes in VAT identifications.

      if ((taxIdType.intValue() == 2) &&
	  (countryCode != null) && (nifValue != null) &&
	  nifValue.toUpperCase().startsWith(countryCode.toUpperCase()))
	nifValue = nifValue.substring(countryCode.length());
    }

    return currentRow != null;
  }

  /**
   * Writes into a cleared buffer the first 235 characters shared by both detail kinds and counts
   * the line. writeSummaryRecord and writeTotalRecord append the rest.
   */
  private void writeDetailRecord(String op) throws SQLException
  {
    recordLineCount++;

    buffer.setLength(0);

    // Record type and model.

    appendNumber(2, 1);

    appendNumber(340, 3);

    appendNumber(fiscalYear, 4);

    appendTaxId(null, declarantNif, 9);

    // Counterparty tax id, only for id type 1.

    if (taxIdType.intValue() == 1)
      appendTaxId(null, nifValue, 9);
    else
      appendTaxId(null, null, 9);

    appendTaxId(null, null, 9);

    appendText(customerName, 40);

    appendText(countryCode, 2);

    appendNumber(taxIdType, 1);

    // Both branches fill 20 positions: blanks for type 1 ids, or for other types the country (type
    // 2 only), the id in 15 and 3 blanks.
    if (taxIdType.intValue() == 1)
      appendTaxId(null, null, 20);
    else {
      if (taxIdType.intValue() == 2)
	appendText(countryCode, 2);
      else
	appendText((Object) null, 2);

      appendTaxId(countryCode, nifValue, 15);

      appendText((Object) null, 3);
    }

    // Operation code.

    if (op.equals("IVAREP"))
      appendText("E", 1);
    else {
      assert op.equals("IVASOP");

      appendText("R", 1);
    }

    // Operation key.

    if (op.equals("IVASOP")) {
      // The first matching rule wins: ISP gives I, any RECC value gives Z, TIPOPER "I" gives P, a
      // special postal region gives W, invoice type R or X gives D, and anything else is left
      // blank.
      if (isProfessional.booleanValue())
	appendText("I", 1);
      else if (equivalenceSurcharge != null)
	appendText("Z", 1);
      else if (operationType.equals("I"))
	appendText("P", 1);
      else if (isSpecialRegion()) {
	appendText("W", 1);
      }
      else if (invoiceType.equals("R") || invoiceType.equals("X"))
	appendText("D", 1);
      else
	appendText((Object) null, 1);
    }
    else {
      assert op.equals("IVAREP");

      // Same order as the rule above, except that premises "A" gives R and ticket invoices (type
      // T) take J or B from writeOperationKey before the region test.
      if (isProfessional.booleanValue())
	appendText("I", 1);
      else if ("A".equals(premisesCode))
	appendText("R", 1);
      else if (invoiceType.equals("T"))
	writeOperationKey();
      else if (isSpecialRegion()) {
	appendText("W", 1);
      }
      else if (invoiceType.equals("R") || invoiceType.equals("X"))
	appendText("D", 1);
      else
	appendText((Object) null, 1);
    }

    // Issue and operation dates.

    if ("P".equals(equivalenceSurcharge)) {
      // RECC "P" rows get zero dates here; their issue date is written as the payment date in
      // writeTotalRecord.
      appendNumber(0, 8);

      appendNumber(0, 8);
    }
    else {
      appendNumber(issueDate.getInt(), 8);

      appendNumber(operationDate.getInt(), 8);
    }

    appendDecimal(readAmount("IVAPOR"), 3, 2);

    // Bases and taxes.

    BigDecimal base = readAmount("IVABIM");

    BigDecimal tax = readAmount("IVAIMP");

    // IVASOP rows add RECBIM to the base, and both kinds add RECIMP to the tax. Example: base 100,
    // IVAIMP 21 and RECIMP 5.20 give tax 26.20 and a total of 126.20.
    if (op.equals("IVASOP"))
      base = base.add(readAmount("RECBIM"));

    BigDecimal recc = readAmount("RECIMP");

    tax = tax.add(recc);

    // Update totals, except for rows whose RECC is "P".

    if (!"P".equals(equivalenceSurcharge)) {
      baseTotal = baseTotal.add(base);

      taxTotal = taxTotal.add(tax);

      grandTotal = grandTotal.add(base.add(tax));
    }

    appendSignedDecimal(base, 11, 2);

    appendSignedDecimal(tax, 11, 2);

    appendSignedDecimal(base.add(tax), 11, 2);

    appendText((Object) null, 1);

    appendNumber(null, 13);

    // IVAREP writes the invoice id alone. IVASOP prefixes it with CODIGO without dots and a space,
    // e.g. "A.01" and "7" give "A01 7".
    appendText(op.equals("IVAREP") ? invoiceId :
	       (invoiceCode.replace(".", "") + " " + invoiceId), 40);

    // Invoice number

    appendText(currentRow.getInt("NUMERO"), 18);

    // Record length must be 235 at this point.

    assert buffer.length() == 235;
  }

  /**
   * True only for a type 1 id whose postal code starts with "51" or "52".
   */
  private boolean isSpecialRegion()
  {
    return (taxIdType.intValue() == 1) &&
      (postalCode != null) &&
      (postalCode.startsWith("51") || postalCode.startsWith("52"));
  }

  /**
   * Writes J when a ticket bound is missing or both bounds are equal, and B for a real range.
   */
  private void writeOperationKey()
  {
    if ((ticketEnd == null) || (ticketStart == null) ||
	ticketEnd.equals(ticketStart))
      appendText("J", 1);
    else
      appendText("B", 1);
  }

  /**
   * Treats a null amount column as zero, so sums and formatting never see null.
   */
  private BigDecimal readAmount(String name)
  {
    BigDecimal amount = currentRow.getBigDecimal(name);

    return (amount != null) ? amount : DecimalConstants.ZERO;
  }

  /**
   * Completes an IVAREP record to 500 characters after the shared prefix. The ticket count is end
   * − start + 1, e.g. tickets 101 to 150 give 50; it is 1 when either bound is missing.
   */
  private void writeSummaryRecord() throws SQLException
  {
    writeDetailRecord("IVAREP");

    if ((ticketEnd != null) && (ticketStart != null)) {
      // Number of invoices in the ticket set.

      appendNumber(ticketEnd.intValue()-ticketStart.intValue()+1, 8);

      appendNumber(1, 2);
    }
    else {
      // Only ticket - one invoice.

      appendNumber(1, 8);

      appendNumber(1, 2);
    }

    // First ticket number

    appendText(ticketStart, 40);

    // Last ticket number

    appendText(ticketEnd, 40);

    appendText(null, 40);

    appendDecimal(readAmount("RECPOR"), 3, 2);

    appendSignedDecimal(readAmount("RECIMP"), 11, 2);

    appendNumber(0, 1);

    appendText((Object) null, 25);

    appendDecimal(DecimalConstants.ZERO, 13, 2);

    appendNumber(0, 4);

    appendDecimal(DecimalConstants.ZERO, 13, 2);

    appendNumber(0, 8);

    appendDecimal(DecimalConstants.ZERO, 11, 2);

    appendText(null, 1);

    appendText((Object) null, 34);

    // Record length is 500 characters.

    assert buffer.length() == 500;
  }

  /**
   * Completes an IVASOP record to 500 characters. The payment block (issue date, TOTAL, PAGOCLAVE,
   * PAGODESC) is filled only for RECC "P" rows and is zero or blank otherwise.
   */
  private void writeTotalRecord() throws SQLException
  {
    writeDetailRecord("IVASOP");

    appendNumber(1, 18);

    appendNumber(1, 2);

    appendText((Object) null, 80);

    appendSignedDecimal(readAmount("IVAIMP"), 11, 2);

    if ("P".equals(equivalenceSurcharge)) {
      // Payment data.

      appendNumber(issueDate.getInt(), 8);

      appendDecimal(currentRow.getBigDecimal("TOTAL"), 11, 2);

      appendText(currentRow.getString("PAGOCLAVE"), 1);

      appendText(currentRow.getString("PAGODESC"), 34);
    }
    else {
      appendNumber(0, 8);

      appendDecimal(DecimalConstants.ZERO, 11, 2);

      appendText((Object) null, 1);

      appendText((Object) null, 34);
    }

    appendText((Object) null, 95);

    // Record length is 500 characters.

    assert buffer.length() == 500;
  }

  /**
   * Writes the type 1 record over the buffer. It reports recordLineCount and the three totals, so
   * it must run after every detail record.
   */
  private void writeClosingRecord() throws SQLException
  {
    buffer.setLength(0);

    // Record type and model.

    appendNumber(1, 1);

    appendNumber(340, 3);

    appendNumber(fiscalYear, 4);

    appendTaxId(null, declarantNif, 9);

    appendText(declarantName, 40);

    appendText(complementaryFlag, 1);

    // Contact data.

    appendText(phoneNumber, 9);

    appendText(representative, 40);

    writePeriodRecord(supportCount);

    appendText(contactPrefix, 2);

    writePeriodRecord(periodSequence);

    // Period code.

    if (quarterCode != null) {
      assert monthCode == null;

      appendText(quarterCode, 2);
    }
    else {
      assert monthCode != null;

      appendText(monthCode, 2);
    }

    // Record count and totals.

    appendNumber(recordLineCount, 9);

    appendSignedDecimal(baseTotal, 15, 2);

    appendSignedDecimal(taxTotal, 15, 2);

    appendSignedDecimal(grandTotal, 15, 2);

    appendText((Object) null, 190);

    appendText((Object) null, 9);

    appendText((Object) null, 16);

    appendText((Object) null, 85);

    // Record length is 500 characters.

    assert buffer.length() == 500;
  }

  /**
   * Writes 13 positions either way: 340, the year, the last month of the period and the number in
   * four digits (3 + 4 + 2 + 4). For example, quarter 3T writes "09" as the month. A null number
   * leaves an empty 13-wide field.
   */
  private void writePeriodRecord(Integer num)
  {
    // Model, year, period end month and the given number.

    if (num == null)
      appendNumber(null, 13);
    else {
      appendNumber(340, 3);

      appendNumber(fiscalYear, 4);

      if (quarterCode != null) {
	assert monthCode == null;

	// Last month of the quarter.

	if (quarterCode.equals("1T"))
	  appendText("03", 2);
	else if (quarterCode.equals("2T"))
	  appendText("06", 2);
	else if (quarterCode.equals("3T"))
	  appendText("09", 2);
	else {
	  if (!quarterCode.equals("4T"))
	    throw new AssertionError();
	  appendText("12", 2);
	}
      }
      else {
	assert monthCode != null;

	appendText(monthCode, 2);
      }

      appendNumber(num, 4);
    }
  }

  // Emits the detail records for IVAREP, then those for IVASOP, and
  // finally the closing record.

  @Override
  public SQLRow fetchRow() throws SQLException
  {
    if (firstPassFlag == null)
      // All records already emitted.

      return null;

    // Loops only to move between stages. A row yields one record and breaks; an exhausted first
    // pass requeries, and an exhausted second pass writes the closing record.
    while (true) {
      if (loadNextRow()) {
	if (firstPassFlag.booleanValue())
	  writeSummaryRecord();
	else
	  writeTotalRecord();

	break;
      }

      if (firstPassFlag.booleanValue()) {
	// IVAREP rows exhausted; continue with IVASOP rows.

	firstPassFlag = false;

	// Same period, now for IVASOP; the next iteration reads its first row.
	queryInvoices(periodStart, periodEnd, "IVASOP");
      }
      else {
	// Reached end of record.

	firstPassFlag = null;

	writeClosingRecord();

	emit(true);

	return output;
      }
    }

    emit(false);

    return output;
  }

  /**
   * Closes the report through closeQuietly, so nothing is thrown from here by that call.
   */
  @Override
  public void close() throws SQLException
  {
    closeQuietly(invoiceQuery);
  }
}
