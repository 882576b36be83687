/*
 * Exports one stored remittance to a file, either as a pain.008 direct-debit XML document or as a
 * fixed-width text file of 162-character records. runProcess reads the company name and then the
 * remittance with its bank, checks the bank account fields, and picks the format from the
 * remittance type and the bank suffix. Both writers call loadCollections, which reads each
 * collection line of the remittance into a String[12] row, gathers validation errors and sorts the
 * rows. The small padding and formatting helpers then shape those rows into output fields.
 * Progress text goes to setMessage, and isRunning is polled so that a run cancelled while reading
 * stops before the output file is opened.
 */
package app.accounting;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;

import lib.util.XDate;
import lib.util.XTime;

/**
 * Runs as a ProgressFrame job: runProcess gets its database access from getConnection, reports
 * progress through setMessage and polls isRunning to stop early.
 */
class RemittanceExporter extends ProgressFrame {
	private Integer remittanceId;
	private File outputFile;
	/**
	 * Filled by the first query in runProcess; the fixed-width writer puts it in the concept field
	 * of each row record.
	 */
	private String companyName;

	/**
	 * Produces the six-character day-month-year dates of the fixed-width file; in SEPA mode
	 * formatDate uses getYMD instead.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyy");

	private final RemittanceExport owner;

	RemittanceExporter(RemittanceExport owner, Integer remittanceId, File outputFile) {
		super(owner);
		this.owner = owner;
		this.remittanceId = remittanceId;
		this.outputFile = outputFile;
	}

	@Override
	public void runProcess() throws IOException, SQLException {
		{
			// Reads the company name for the controller code before anything else, so that it is
			// set by the time the row records are written.
			String query = "SELECT NOMBRE FROM CONCONT WHERE CODIGO=?";
			try (PreparedStatement ps = getConnection().prepareStatement(query)) {
				ps.setObject(1, owner.controller.getCode());
				ResultSet result = ps.executeQuery();
				result.next();
				companyName = result.getString("NOMBRE");
			}
		}
		// Joins the remittance with its bank to get the date, the type and every bank field that
		// either writer needs.
		String query = "SELECT EXCLUSIVE FECHA,TIPO,B.IBAN,B.ENTIDAD,B.SUCURSAL," +
			"B.DCONTROL,B.NCUENTA,B.BIC,B.REMIDACR,B.REMNORMA,B.REMSUFIJO " +
			"FROM REMESAS,BANCOS B WHERE CODIGO=? AND BANCO=B.CODIGO ";
		try (PreparedStatement ps = getConnection().prepareStatement(query)) {
			ps.setObject(1, remittanceId);
			ResultSet result = ps.executeQuery();
			if (!result.next()) {
				throw new SQLException("No se ha encontrado la remesa: " + remittanceId);
			}
			XDate remittanceDate = (XDate) result.getDate("FECHA");
			String type = result.getString("TIPO");
			// These reads must run in this order: the account is built on the 8-character entity
			// and branch, and a 4-character IBAN prefix is completed from that account.
			String entityBranch = readEntityBranch(result);
			String account = readAccountNumber(entityBranch, result);
			String iban = readIban(account, result);
			String bic = result.getString("B.BIC");
			String creditorBank = result.getString("B.REMIDACR");
			String suffix = result.getString("B.REMSUFIJO");
			String normaType = readScheme(result);
			// Type C goes to SEPA with the single-date check and the plain id as MsgId; type D
			// goes to SEPA without that check when the bank has no suffix, and to the fixed-width
			// file when it has one.
			if (type.equals("C")) {
				writeSepaXml(creditorBank, iban, bic, normaType, true);
			}
			else if (type.equals("D")) {
				if (suffix == null) {
					writeSepaXml(creditorBank, iban, bic, normaType, false);
				}
				else {
					writeNorma57(remittanceDate, entityBranch, account, suffix);
				}
			}
			else {
				throw new SQLException("Tipo de remesa erróneo: " + type);
			}
		}
	}

	/**
	 * Both codes are required, and together they must be exactly 8 characters, e.g. 4 + 4;
	 * otherwise the export stops with an SQLException.
	 */
	private String readEntityBranch(ResultSet result) throws SQLException {
		String bankCode = result.getString("B.ENTIDAD"), branchCode = result.getString("B.SUCURSAL");
		if (bankCode == null || branchCode == null) {
			throw new SQLException("No se ha definido la entidad y la sucursal del banco.");
		}
		String entityBranch = bankCode + branchCode;
		if (entityBranch.length() != 8) {
			throw new SQLException("La entidad y la sucursal del banco no son correctas.");
		}
		return entityBranch;
	}

	/**
	 * Concatenates entity and branch, check digits and account number, skipping null parts, and
	 * returns null unless the result is exactly 20 characters, e.g. 8 + 2 + 10.
	 */
	private String readAccountNumber(String entityBranch, ResultSet result) throws SQLException {
		StringBuilder builder = new StringBuilder();
		builder.append(entityBranch);
		String checkDigits;
		if ((checkDigits = result.getString("B.DCONTROL")) != null) {
			builder.append(checkDigits);
		}
		String accountNumber;
		if ((accountNumber = result.getString("B.NCUENTA")) != null) {
			builder.append(accountNumber);
		}
		return builder.length() == 20 ? builder.toString() : null;
	}

	/**
	 * A stored IBAN longer than 4 characters is returned as is. Exactly 4 characters are completed
	 * with the 20-digit account, giving 24 characters. Anything shorter, or 4 characters with no
	 * account, yields null.
	 */
	private String readIban(String account, ResultSet result) throws SQLException {
		String iban = result.getString("B.IBAN");
		if (iban == null || iban.length() < 4) {
			return null;
		}
		if (iban.length() > 4) {
			return iban;
		}
		assert iban.length() == 4;
		return account == null ? null : iban + account;
	}

	/**
	 * Maps the stored code 0, 1 or 2 to the value written in LclInstrm/Cd; any other value, null
	 * included, ends in AssertionError.
	 */
	private String readScheme(ResultSet result) throws SQLException {
		String normaCode = result.getString("B.REMNORMA");
		if ("0".equals(normaCode)) {
			return "CORE";
		}
		else if ("1".equals(normaCode)) {
			return "COR1";
		}
		else if ("2".equals(normaCode)) {
			return "B2B";
		}
		else {
			throw new AssertionError();
		}
	}

	/**
	 * Returns one row per collection of the remittance. Missing-data errors are collected and
	 * thrown together as one SQLException once reading ends. With checkDates set, a due date that
	 * differs from the first row's throws at once. sepaMode selects the date format and which
	 * checks apply.
	 */
	private ArrayList<String[]> loadCollections(boolean checkDates, boolean sepaMode) throws SQLException {
		XDate defaultDate = null;
		StringBuilder errorBuilder = new StringBuilder();
		ArrayList<String[]> list = new ArrayList<>();
		String query = "SELECT FECHAVEN,CLIENTE,C.DOCUMENTO,C.CAMBIO,C.IMPORTE," +
			"N.NOMBREF,N.TIPONIF,N.DNICIF,B.ENTIDAD,B.SUCURSAL,B.DCONTROL,B.CUENTA," +
			"B.IBAN,B.BIC,B.IDMANDATO,B.FECHAFIRMA " +
			"FROM COBROSREM,COBROS C,CLIENTES L,CONTACTOS N,CLICUBAN B WHERE " +
			"COBRO=C.CODIGO AND CLIENTE=L.CODIGO AND L.TIPO=N.TIPO AND L.CODIGO=N.CODIGO AND " +
			"CLIENTE*=B.CLIENTE AND L.CUEBAN*=B.CODIGO ORDER BY REMESA INDEX REMESA=?";
		try (PreparedStatement ps = getConnection().prepareStatement(query)) {
			ps.setObject(1, remittanceId);
			ResultSet result = ps.executeQuery();
			// Stops reading as soon as isRunning() is false; the partial list is then returned
			// unsorted and unchecked.
			while (isRunning() && result.next()) {
				String client = result.getString("CLIENTE");
				String errorPrefix = "Cliente " + client + ": no se ha definido ";
				XDate date = (XDate) result.getObject("FECHAVEN");
				// The amount is IMPORTE times CAMBIO, rounded half-up to cents, e.g. 10.00 at 1.5
				// gives 15.00.
				BigDecimal localCts = result.getBigDecimal("C.CAMBIO");
				BigDecimal euroAmount = result.getBigDecimal("C.IMPORTE").multiply(localCts).
					setScale(2, RoundingMode.HALF_UP);
				// Row layout: 0 due date, 1 client, 2 document, 3 amount, 4 name, 5 20-digit
				// account or null, 6 IBAN, 7 mandate id, 8 signature date, 9 BIC, 10 tax id type,
				// 11 prefixed tax id.
				String[] values = new String[12];
				list.add(values);
				values[0] = formatDate(date, sepaMode); // Fecha de vencimiento
				values[1] = client;
				values[2] = result.getString("C.DOCUMENTO"); // Factura
				values[3] = euroAmount.toString(); // Importe
				values[4] = result.getString("N.NOMBREF"); // Nombre
				values[5] = readCreditorAccount(result);
				// Passes the client account built just above, so that a 4-character IBAN prefix in
				// the client's bank row can be completed.
				values[6] = readIban(values[5], result);
				values[9] = result.getString("B.BIC"); // BIC
				values[7] = result.getString("B.IDMANDATO"); // Mandato
				XDate dateSign = (XDate) result.getObject("B.FECHAFIRMA"); // Fecha de firma
				values[8] = dateSign == null ? null : dateSign.getYMD();
				// SEPA rows need an IBAN, a BIC, a signature date and a tax id; the fixed-width
				// file only needs the 20-digit account.
				if (sepaMode) {
					checkRecord(errorBuilder, errorPrefix, values);
					readDebtorTaxId(result, errorBuilder, errorPrefix, values);
				}
				else {
					if (values[5] == null) {
						errorBuilder.append(errorPrefix + "la cuenta bancaria por defecto.\n");
					}
				}
				// The first row's date becomes the reference. Rows due on that same day pass, and
				// a second distinct date aborts the whole export.
				if (checkDates) {
					if (defaultDate == null) {
						defaultDate = date;
					}
					else if (!defaultDate.equals(date)) {
						throw new SQLException("La fecha de cargo no es igual en todos los vencimientos.");
					}
				}
				setMessage("Leyendo cobros:  " + list.size());
			}
			getConnection().commit();
		}
		// Skipped after a cancel, so neither the collected errors nor the sort apply to a partial
		// list.
		if (isRunning()) {
			if (errorBuilder.length() > 0) {
				throw new SQLException(errorBuilder.toString());
			}
			setMessage("Ordenando cobros...");
			// Sorts by due date text and then by document. writeSepaXml groups consecutive rows
			// with equal due dates into one PmtInf, so this ordering decides the groups.
			Collections.sort(list, (a, b) -> {
				String d1 = a[0], d2 = b[0];
				String f1 = a[2], f2 = b[2];
				if (f1 != null) {
					d1 += f1;
				}
				if (f2 != null) {
					d2 += f2;
				}
				return d1.compareTo(d2);
			});
		}
		return list;
	}

	/**
	 * Appends one line per missing field, so a single row can add up to three messages;
	 * loadCollections reports them all together.
	 */
	private void checkRecord(StringBuilder errorBuilder, String errorPrefix, String[] values) {
		if (values[6] == null) {
			errorBuilder.append(errorPrefix + "el IBAN por defecto.\n");
		}
		if (values[9] == null) {
			errorBuilder.append(errorPrefix + "el BIC de la cuenta bancaria.\n");
		}
		if (values[8] == null) {
			errorBuilder.append(errorPrefix + "la fecha de firma del mandato.\n");
		}
	}

	/**
	 * Reads the debtor's tax id into values[11].
	 * If it is not defined, appends an error message to errorBuilder.
	 * If the tax type is 1 and the id passes neither validator check, appends an error message to errorBuilder.
	 * Otherwise stores the id type in values[10]: "2" if TaxIdValidator.isValidNif accepts it,
	 * "1" if TaxIdValidator.isValidCif accepts it or the tax type is not 1;
	 * then prefixes values[11] with "J" for type "2" and "I" for type "1".
	 * @param result SQL result to call getInt("N.TIPONIF") and getString("N.DNICIF").
	 * @param errorBuilder where any resulting error message is returned.
	 * @param errorPrefix prefix to resulting error message.
	 * @param values Data array to set resulting taxId.
	 * @throws SQLException If an SQL error occurs.
	 */
	private void readDebtorTaxId(ResultSet result, StringBuilder errorBuilder, String errorPrefix, String[] values) throws SQLException {
		int taxType = result.getInt("N.TIPONIF");
		values[11] = result.getString("N.DNICIF");
		if (values[11] == null) {
			errorBuilder.append(errorPrefix + "el NIF.\n");
		}
		else {
			if (taxType == 1) {
				if (TaxIdValidator.isValidNif(values[11])) {
					values[10] = "2";
				}
				else if (TaxIdValidator.isValidCif(values[11])) {
					values[10] = "1";
				}
				else {
					errorBuilder.append(errorPrefix + "el NIF correctamente.\n");
				}
			}
			else {
				values[10] = "1";
			}
			// When taxType is 1 and both checks fail, values[10] stays null and the id gets no
			// prefix; the error already appended makes loadCollections throw unless the run was
			// cancelled.
			if ("1".equals(values[10])) {
				values[11] = "I" + values[11];
			}
			else if ("2".equals(values[10])) {
				values[11] = "J" + values[11];
			}
		}
	}

	/**
	 * Builds the client's account from the entity, branch, check digit and account columns, with
	 * the same 20-character rule as readAccountNumber; it becomes the debtor account in row slot
	 * 5.
	 */
	private String readCreditorAccount(ResultSet result) throws SQLException {
		StringBuilder builder = new StringBuilder();
		String code;
		if ((code = result.getString("B.ENTIDAD")) != null) {
			builder.append(code);
		}
		if ((code = result.getString("B.SUCURSAL")) != null) {
			builder.append(code);
		}
		if ((code = result.getString("B.DCONTROL")) != null) {
			builder.append(code);
		}
		if ((code = result.getString("B.CUENTA")) != null) {
			builder.append(code);
		}
		return builder.length() == 20 ? builder.toString() : null;
	}

	/**
	 * Keeps only the digits and uppercase ASCII letters of the controller's tax id and requires
	 * exactly 9 of them, e.g. B-12345678 becomes B12345678. Each record of the fixed-width file
	 * calls it again.
	 */
	private String companyTaxId() throws SQLException {
		String taxId = owner.controller.getTaxId();
		StringBuilder builder = new StringBuilder();
		if (taxId == null) {
			throw new SQLException("No se ha definido el DNI/CIF.");
		}
		for (int i = 0; i < taxId.length(); i++) {
			char c = taxId.charAt(i);
			if ('0' <= c && c <= '9' || 'A' <= c && c <= 'Z') {
				builder.append(c);
			}
		}
		if (builder.length() != 9) {
			throw new SQLException("El DNI/CIF está mal definido.");
		}
		return builder.toString();
	}

	/**
	 * pain selects getYMD text for SEPA; otherwise it uses the six-character ddMMyy format that
	 * the fixed-width date fields need.
	 */
	private String formatDate(XDate fechavto, boolean pain) {
		return pain ? fechavto.getYMD() : dateFormat.format(fechavto);
	}

	private String blanks(int count) {
		return padRight("", count);
	}

	/**
	 * For a non-negative length, returns exactly length characters: longer text is cut, shorter
	 * text is padded with spaces, and null counts as empty.
	 */
	private String padRight(String text, int length) {
		if (text == null) {
			text = "";
		}
		StringBuilder builder = new StringBuilder(length);
		if (text.length() > length) {
			builder.append(text.substring(0, length));
		}
		else {
			builder.append(text);
			for (int i = text.length(); i < length; i++) {
				builder.append(' ');
			}
		}
		return builder.toString();
	}

	/**
	 * Keeps only the digits of value and pads them with zeros on the left, throwing IOException if
	 * more digits remain than length. For example, amount 123.45 at length 10 gives 0000012345, so
	 * the field holds cents.
	 */
	private String zeroPad(String value, int length) throws IOException {
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if ('0' <= c && c <= '9') {
				result.append(c);
			}
		}
		for (int pos = result.length(); pos < length; pos++) {
			result.insert(0, '0');
		}
		if (result.length() != length) {
			throw new IOException("Error escribiendo remesa.");
		}
		return result.toString();
	}

	/**
	 * Every field goes through here, so a field of the wrong width aborts the export instead of
	 * shifting later columns. Each char is written as one byte through write(int), which keeps
	 * only its low 8 bits.
	 */
	private void writeFixed(OutputStream stream, int length, String text) throws IOException {
		if (length != text.length()) {
			throw new IOException("Error escribiendo remesa.");
		}
		for (int i = 0; i < length; i++) {
			stream.write(text.charAt(i));
		}
	}

	/**
	 * softErrors is passed to loadCollections as checkDates and also picks the MsgId form. The
	 * creditor checks run before any collection is read, and a cancel during reading returns
	 * before the file is created.
	 */
	private void writeSepaXml(
		String creditorBank,
		String iban,
		String bic,
		String scheme,
		boolean softErrors
	) throws IOException, SQLException {
		if (creditorBank == null) {
			throw new SQLException("No se ha definido el ID de acreedor.");
		}
		if (iban == null) {
			throw new SQLException("No se ha definido el IBAN.");
		}
		if (bic == null) {
			throw new SQLException("No se ha definido el BIC.");
		}
		ArrayList<String[]> list = loadCollections(softErrors, true);
		// Group-header CtrlSum is the sum of all row amounts, e.g. 15.00 and 4.50 give 19.50.
		BigDecimal total = DecimalConstants.zero;
		for (String[] values : list) {
			total = total.add(new BigDecimal(values[3]));
		}
		if (!isRunning()) {
			return;
		}
		// The creation time is today's date with hours and minutes; the seconds are always written
		// as 00.
		String dateTimeNow = new XDate().getYMD() + "T" + new XTime().getHM() + ":00";
		try (SepaXmlWriter writer = SepaXmlWriter.createPain008Writer(outputFile)) {
			writer.openTag("CstmrDrctDbtInitn");
			{
				// Group header
				writer.openTag("GrpHdr");
				String remittanceRef = remittanceId.toString();
				writer.writeElement("MsgId", softErrors ? remittanceRef : "FSDD" + remittanceRef);
				writer.writeElement("CreDtTm", dateTimeNow);
				writer.writeElement("NbOfTxs", Integer.toString(list.size()));
				writer.writeElement("CtrlSum", total.toString());
				writer.openTag("InitgPty");
				writer.writeElement("Nm", owner.controller.getName());
				writer.openTag("Id");
				writer.openTag("OrgId");
				writer.openTag("Othr");
				writer.writeElement("Id", creditorBank);
				writer.openTag("SchmeNm");
				writer.writeElement("Cd", "CORE");
				writer.closeTag("SchmeNm");
				writer.closeTag("Othr");
				writer.closeTag("OrgId");
				writer.closeTag("Id");
				writer.closeTag("InitgPty");
				writer.closeTag("GrpHdr");
			}
			// Only the inner loop advances i, so each PmtInf block covers one run of rows that
			// share a due date. An empty list writes the group header alone.
			for (int i = 0; i < list.size(); ) {
				// Payment information
				writer.openTag("PmtInf");
				String dueDate = list.get(i)[0];
				writer.writeElement("PmtInfId", "Remesa " + remittanceId + " " + dueDate);
				writer.writeElement("PmtMtd", "DD");
				// Both helpers scan forward from i over the same run that the inner loop writes,
				// so the block's NbOfTxs and CtrlSum match its transactions.
				writer.writeElement("NbOfTxs", countPayments(list, i, dueDate));
				writer.writeElement("CtrlSum", sumPayments(list, i, dueDate));
				writer.openTag("PmtTpInf");
				writer.openTag("SvcLvl");
				writer.writeElement("Cd", "SEPA");
				writer.closeTag("SvcLvl");
				writer.openTag("LclInstrm");
				writer.writeElement("Cd", scheme);
				writer.closeTag("LclInstrm");
				writer.writeElement("SeqTp", "RCUR");
				writer.openTag("CtgyPurp");
				writer.writeElement("Cd", "TRAD");
				writer.closeTag("CtgyPurp");
				writer.closeTag("PmtTpInf");
				writer.writeElement("ReqdColltnDt", dueDate);
				writer.openTag("Cdtr");
				writer.writeElement("Nm", owner.controller.getName());
				writer.closeTag("Cdtr");
				writer.openTag("CdtrAcct");
				writer.openTag("Id");
				writer.writeElement("IBAN", iban);
				writer.closeTag("Id");
				writer.closeTag("CdtrAcct");
				writer.openTag("CdtrAgt");
				writer.openTag("FinInstnId");
				writer.writeElement("BIC", bic);
				writer.closeTag("FinInstnId");
				writer.closeTag("CdtrAgt");
				writer.writeElement("ChrgBr", "SLEV");
				writer.openTag("CdtrSchmeId");
				writer.openTag("Id");
				writer.openTag("PrvtId");
				writer.openTag("Othr");
				writer.writeElement("Id", creditorBank);
				writer.openTag("SchmeNm");
				writer.writeElement("Prtry", "SEPA");
				writer.closeTag("SchmeNm");
				writer.closeTag("Othr");
				writer.closeTag("PrvtId");
				writer.closeTag("Id");
				writer.closeTag("CdtrSchmeId");
				// Writes one DrctDbtTxInf per row of the run, using the document both as
				// EndToEndId and in the remittance text.
				while (i < list.size() && dueDate.equals(list.get(i)[0])) {
					String[] values = list.get(i++);
					BigDecimal amount = new BigDecimal(values[3]);
					writer.openTag("DrctDbtTxInf");
					writer.openTag("PmtId");
					writer.writeElement("EndToEndId", values[2]);
					writer.closeTag("PmtId");
					writer.writeElement("InstdAmt Ccy=\"EUR\"", amount.toString());
					writer.openTag("DrctDbtTx");
					writer.openTag("MndtRltdInf");
					writer.writeElement("MndtId", values[7]);
					writer.writeElement("DtOfSgntr", values[8]);
					writer.closeTag("MndtRltdInf");
					writer.closeTag("DrctDbtTx");
					writer.openTag("DbtrAgt");
					writer.openTag("FinInstnId");
					writer.writeElement("BIC", values[9]);
					writer.closeTag("FinInstnId");
					writer.closeTag("DbtrAgt");
					writer.openTag("Dbtr");
					writer.writeElement("Nm", values[4]);
					writer.closeTag("Dbtr");
					writer.openTag("DbtrAcct");
					writer.openTag("Id");
					writer.writeElement("IBAN", values[6]);
					writer.closeTag("Id");
					writer.closeTag("DbtrAcct");
					writer.openTag("RmtInf");
					writer.writeElement("Ustrd", "Factura " + values[2]);
					writer.closeTag("RmtInf");
					writer.closeTag("DrctDbtTxInf");
				}
				writer.closeTag("PmtInf");
			}
			writer.closeTag("CstmrDrctDbtInitn");
		}
	}

	/**
	 * Counts consecutive rows from index that carry this due date, e.g. dates A, A, B counted from
	 * 0 give 2.
	 */
	private String countPayments(ArrayList<String[]> list, int index, String dueDate) {
		int result = 0;
		while (index < list.size() && dueDate.equals(list.get(index)[0])) {
			++ result;
			++ index;
		}
		return Integer.toString(result);
	}

	/**
	 * Sums the amounts of the same run that countPayments counts, returned as BigDecimal text.
	 */
	private String sumPayments(ArrayList<String[]> list, int start, String dueDate) {
		BigDecimal total = DecimalConstants.zero;
		for (int i = start; i < list.size(); i++) {
			String[] values = list.get(i);
			if (!dueDate.equals(values[0])) {
				break;
			}
			total = total.add(new BigDecimal(values[3]));
		}
		return total.toString();
	}

	/**
	 * Requires the 20-digit bank account and fits the suffix into 3 characters by padding or
	 * cutting. It then loads rows without the date check and returns before opening the file if
	 * the run was cancelled.
	 */
	private void writeNorma57(
		XDate remittanceDate,
		String entityBranch,
		String account,
		String suffix
	) throws IOException, SQLException {
		if (account == null) {
			throw new SQLException("La cuenta bancaria es incorrecta.");
		}
		suffix = padRight(suffix, 3);
		ArrayList<String[]> list = loadCollections(false, false);
		if (!isRunning()) {
			return;
		}
		// Buffered so that the many single-byte writes from writeFixed do not each reach the file.
		try (OutputStream stream = new BufferedOutputStream(new FileOutputStream(outputFile))) {
			writeRecords(stream, remittanceDate, entityBranch, account, suffix, list);
		}
	}

	/**
	 * Writes five kinds of record, each 162 characters followed by CRLF: order header, creditor
	 * header, one record per row, creditor total and order total. Both totals carry the summed
	 * amount, the row count and a record count.
	 */
	private void writeRecords(
		OutputStream stream,
		XDate remittanceDate,
		String entityBranch,
		String account,
		String suffix,
		ArrayList<String[]> list
	) throws IOException, SQLException {
		// Header of order
		{
			writeFixed(stream, 4, "5170"); // Code
			writeFixed(stream, 9, companyTaxId()); // NIF
			writeFixed(stream, 3, suffix); // Sufijo
			writeFixed(stream, 6, formatDate(remittanceDate, false)); // Fecha
			writeFixed(stream, 6, blanks(6)); // Modalidad
			writeFixed(stream, 40, padRight(owner.controller.getName(), 40)); // Nombre
			writeFixed(stream, 20, blanks(20)); // Referencia
			writeFixed(stream, 8, entityBranch); // Entidad/sucursal
			writeFixed(stream, 66, blanks(66)); // Reservado
		}
		writeFixed(stream, 2, "\r\n"); // Fin de línea
		// Header of creditor
		{
			writeFixed(stream, 4, "5370"); // Código
			writeFixed(stream, 9, companyTaxId()); // NIF
			writeFixed(stream, 3, suffix); // Sufijo
			writeFixed(stream, 6, formatDate(remittanceDate, false)); // Fecha
			writeFixed(stream, 6, blanks(6)); // Modalidad
			writeFixed(stream, 40, padRight(owner.controller.getName(), 40)); // Nombre
			writeFixed(stream, 20, account); // Cuenta
			writeFixed(stream, 8, blanks(8)); // Reservado
			writeFixed(stream, 2, "06"); // Código de pago
			writeFixed(stream, 52, blanks(52)); // Reservado
			// The receipt count field of the creditor header is always nine zeros.
			writeFixed(stream, 9, zeroPad("0", 9)); // Recibos
			writeFixed(stream, 3, blanks(3)); // Reservado
		}
		writeFixed(stream, 2, "\r\n"); // Fin de línea
		// Records of creditors
		BigDecimal total = DecimalConstants.zero;
		// Starts at 1 for the creditor header. Each row adds one and the creditor total adds one,
		// so with 3 rows the creditor total reports 5.
		int registerCount = 1;
		// A cancel stops the row records here, but the totals below are still written.
		for (int i = 0; i < list.size() && isRunning(); i++) {
			setMessage("Escribiendo cobros:  " + i);
			String[] values = list.get(i);
			total = total.add(new BigDecimal(values[3]));
			++ registerCount;
			writeFixed(stream, 4, "5670"); // Código
			writeFixed(stream, 9, companyTaxId()); // NIF
			writeFixed(stream, 3, suffix); // Sufijo
			writeFixed(stream, 12, zeroPad(values[1], 12)); // Cliente
			writeFixed(stream, 40, padRight(values[4], 40)); // Nombre
			// In this mode loadCollections raises an error for any row without a 20-character
			// account, so this field has the required width when it is reached.
			writeFixed(stream, 20, values[5]); // Cuenta cliente
			writeFixed(stream, 10, zeroPad(values[3], 10)); // Importe
			writeFixed(stream, 16, blanks(16)); // Referencia interna del ordenante
			// Company name from the first query in runProcess, then the document, cut or padded to
			// 40 characters.
			writeFixed(stream, 40, padRight(companyName + " " + values[2], 40)); // Concepto
			// values[0] holds ddMMyy text here because the rows were loaded with sepaMode false.
			writeFixed(stream, 6, values[0]); // Fecha
			writeFixed(stream, 2, blanks(2)); // Tipo de dato
			writeFixed(stream, 2, "\r\n"); // Fin de línea
		}
		// Total of creditor
		++ registerCount;
		{
			writeFixed(stream, 4, "5870"); // Código
			writeFixed(stream, 9, companyTaxId()); // NIF
			writeFixed(stream, 3, suffix); // Sufijo
			writeFixed(stream, 72, blanks(72)); // Reservado
			writeFixed(stream, 10, zeroPad(total.toString(), 10)); // Total
			writeFixed(stream, 6, blanks(6)); // Reservado
			writeFixed(stream, 10, zeroPad(Integer.toString(list.size()), 10)); // Recibos
			writeFixed(stream, 10, zeroPad(Integer.toString(registerCount), 10)); // Registros
			writeFixed(stream, 38, blanks(38)); // Reservado
		}
		writeFixed(stream, 2, "\r\n"); // Fin de línea
		// Adds the order header and the order total, so the order total counts every record, e.g.
		// 7 for 3 rows.
		registerCount += 2;
		// Total of order
		{
			writeFixed(stream, 4, "5970"); // Código
			writeFixed(stream, 9, companyTaxId()); // NIF
			writeFixed(stream, 3, suffix); // Sufijo
			writeFixed(stream, 52, blanks(52)); // Reservado
			writeFixed(stream, 4, "0001"); // Cod. acreedores
			writeFixed(stream, 16, blanks(16)); // Reservado
			writeFixed(stream, 10, zeroPad(total.toString(), 10)); // Total
			writeFixed(stream, 6, blanks(6)); // Reservado
			writeFixed(stream, 10, zeroPad(Integer.toString(list.size()), 10)); // Recibos
			writeFixed(stream, 10, zeroPad(Integer.toString(registerCount), 10)); // Registros
			writeFixed(stream, 38, blanks(38)); // Reservado
		}
		writeFixed(stream, 2, "\r\n"); // Fin de línea
	}
}
