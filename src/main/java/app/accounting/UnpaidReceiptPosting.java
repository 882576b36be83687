/*
 * Marks a receipt from a bank remittance as unpaid. processArray validates the caller's expense
 * figures, then reads the posting parameters and the receipt together with its remittance, bank
 * and customer. When the remittance is flagged CONTABLE it writes a balanced journal entry. It
 * then updates the receipt, the bank balance, the remittance link and the remittance totals, and
 * inserts a new receipt record linked through IMPAGADO. The private steps share instance fields,
 * so loadParameters and loadReceipt must run before postAccounting, and postAccounting must run
 * before applyBankUpdates because it sets entryId.
 */
package app.accounting;

import client.jdbc.SqlSession;
import client.jdbc.SQLRow;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

public class UnpaidReceiptPosting extends SqlSession
{
	@Override
	public void processArray(XArray array)
		throws SQLException
	{
		// The array must hold exactly six values in this order: receipt code, commission, postage,
		// interest retrocession (nullable), charge-to-customer flag and entry date; any other type
		// fails its cast with ClassCastException.
		Iterator li = array.iterator();

		receiptCode = (Integer) li.next();
		commission = (BigDecimal) li.next();
		postage = (BigDecimal) li.next();
		interestRetrocession = (BigDecimal) li.next();
		chargeToCustomer = (Boolean) li.next();
		entryDate = (XDate) li.next();

		assert !li.hasNext();

		// Commission and postage must be zero or positive, and interest retrocession must be null,
		// zero or negative; its nullness also selects the concept column set in loadParameters.
		if (commission.signum() < 0)
			throw new SQLException("Los gastos de comisiones no pueden ser negativas.");
		if (postage.signum() < 0)
			throw new SQLException("Los gastos de correo no pueden ser negativos.");
		if (interestRetrocession != null && interestRetrocession.signum() > 0)
			throw new SQLException("La retrocesión de intereses no puede ser positiva.");

		// Releases statements left by an earlier call; close nulls each statement field, so the
		// steps below prepare fresh ones.
		close();

		loadParameters();
		loadReceipt();

		postAccounting();

		applyBankUpdates();

		insertCollectionRecord();

		// Reached only when every step succeeded; an SQLException from any step skips this close.
		close();
	}

	private void loadParameters()
		throws SQLException
	{
		// With no retrocession the four concept columns end in IMP, otherwise in REC; null
		// therefore reads RCONEFIMP, RCONGASIMP, RCONCOMIMP and RCONCORIMP. The account columns
		// and RCONRETINT do not depend on the suffix.
		String suffix = (interestRetrocession == null) ? "IMP" : "REC";

		StringBuilder b = new StringBuilder();
		b.append(",RCONEF" + suffix);
		b.append(",RCONGAS" + suffix);
		b.append(",RCONCOM" + suffix);
		b.append(",RCONCOR" + suffix);

		readStatement = prepare("SELECT RCUENTARET,RCUENTACOM,"
		+ "RCUENTACOR,RCONRETINT" + b.toString()
		+ " FROM PARCYP WHERE CODIGO=1");

		ResultSet rs = readStatement.executeQuery();

		rs.next();

		// Values come from the parameter row with CODIGO=1 and stay in fields for postAccounting.
		retentionAccount = rs.getString("RCUENTARET");
		commissionAccount = rs.getString("RCUENTACOM");
		correspondentAccount = rs.getString("RCUENTACOR");
		interestConcept = (Integer) rs.getObject("RCONRETINT");
		effectConcept = (Integer) rs.getObject("RCONEF" + suffix);
		expenseConcept = (Integer) rs.getObject("RCONGAS" + suffix);
		commissionConcept = (Integer) rs.getObject("RCONCOM" + suffix);
		postageConcept = (Integer) rs.getObject("RCONCOR" + suffix);
	}

	private void loadReceipt()
		throws SQLException
	{
		StringBuilder b = new StringBuilder();
		b.append("SELECT EXCLUSIVE CLIENTE,FECHAVEN,");
		b.append("CAMBIO,IMPORTE,FORMAPAGO,GESTIPO,GESCODIGO,");
		b.append("DOCUMENTO,FECHADOC,C.REMESA,R.BANCO,R.TIPO,");
		b.append("R.RCUEFIMP,R.RCUEFDES,R.RCUDEFDES,");
		b.append("R.CONTABLE,CB.CUENTA,CB.NOMBREF,CL.CUENTA ");
		b.append("FROM COBROS,COBROSREM C,REMESAS R,");
		b.append("BANCOS B,CONTACTOS CB,CLIENTES L,CONTACTOS CL ");
		b.append("WHERE CODIGO=C.COBRO ");
		b.append("AND C.REMESA=R.CODIGO ");
		b.append("AND R.BANCO=B.CODIGO ");
		b.append("AND B.TIPO=CB.TIPO AND B.CODIGO=CB.CODIGO ");
		b.append("AND CLIENTE=L.CODIGO ");
		b.append("AND L.TIPO=CL.TIPO AND L.CODIGO=CL.CODIGO ");
		b.append("ORDER BY CODIGO INDEX CODIGO=?");

		// The join brings the receipt's remittance, the remittance type and accounts, its CONTABLE
		// flag, the bank contact's account and NOMBREF, and the customer contact's account, all
		// read later by these qualified labels.
		receiptQuery = prepare(b.toString());
		receiptQuery.setObject(1, receiptCode);
		// receiptRows stays open on this row, and every later step reads from it.
		receiptRows = receiptQuery.executeQuery();

		if (!receiptRows.next())
			throw new SQLException(noImpagado);

		// amount is CAMBIO times IMPORTE rounded half up to cents, e.g. 0.5 × 10.01 = 5.005
		// becomes 5.01; it drives the journal lines, the bank balance and the remittance totals.
		amount = receiptRows.getBigDecimal("CAMBIO");
		amount = amount.multiply(receiptRows.getBigDecimal("IMPORTE"));
		amount = amount.setScale(2, RoundingMode.HALF_UP);
	}

	private void postAccounting()
		throws SQLException
	{
		// Cleared first, so for a remittance not flagged CONTABLE, applyBankUpdates stores null in
		// COBROSREM.ASIENTO.
		entryId = null;

		if (!receiptRows.getBoolean("R.CONTABLE"))
			return;

		/**
		* Encabezado del asiento.
		*/

		if (journalHeader == null) {
			journalHeader = new JournalEntryEditor();
			journalHeader.attach(this);
		}

		journalHeader.reset();

		SQLRow row = journalHeader.getRow();

		row.set("FECHA", entryDate);
		row.set("DIARIO", Integer.valueOf(1));

		// CODIGO is read back from the header row after the insert, and every line added
		// afterwards carries this entry id.
		journalHeader.insert();

		entryId = (Integer) row.get("CODIGO");
		// Line numbers restart at 1 for each entry, and addJournalLine advances the counter only
		// for lines it writes.
		lineNumber = Integer.valueOf(1);

		/**
		* Si el tipo de la remesa es 'D' y tiene definidas las
		* cuentas de efectos descontados, se imputa el efecto
		* entre ambas cuentas con el concepto de efectos.
		*/
		if (receiptRows.getObject("R.TIPO").equals("D")
		&& receiptRows.getObject("R.RCUEFDES") != null
		&& receiptRows.getObject("R.RCUDEFDES") != null) {
			// The two lines debit the resolved bank-side discount account and credit the resolved
			// customer-side one by amount.
			String contra = resolveAccount(
				receiptRows.getString("CB.CUENTA"),
				receiptRows.getString("R.RCUDEFDES")
			);
			String client = resolveAccount(
				receiptRows.getString("CL.CUENTA"),
				receiptRows.getString("R.RCUEFDES")
			);
			addJournalLine(contra, client, effectConcept, null, true, amount);
			addJournalLine(client, contra, effectConcept, null, false, amount);
		}

		/**
		* Imputación del efecto impagado en la cuenta del cliente
		* con contrapartida en la cuenta del banco.
		*/

		String client = resolveAccount(
			receiptRows.getString("CL.CUENTA"),
			receiptRows.getString("R.RCUEFIMP")
		);
		String contra = receiptRows.getString("CB.CUENTA");
		// Debits the customer's resolved unpaid account and credits the bank account by amount.
		addJournalLine(client, contra, effectConcept, null, true, amount);
		addJournalLine(contra, client, effectConcept, null, false, amount);

		BigDecimal total = commission.add(postage);

		if (chargeToCustomer) {
			// The customer is debited with commission plus postage. A retrocession is debited to
			// the retention account and reduces the bank credit; e.g. commission 3, postage 1 and
			// retrocession -0.5 give a customer debit of 4, a retention debit of -0.5 and a bank
			// credit of 3.5, so debits equal credits.
			addJournalLine(client, contra, expenseConcept, null, true, total);

			if (interestRetrocession == null) addJournalLine(
				contra, client, expenseConcept, null, false, total
			);
			else {
				addJournalLine(
					retentionAccount, contra, interestConcept,
					null, true, interestRetrocession
				);
				addJournalLine(
					contra, null, expenseConcept,
					null, false, total.add(interestRetrocession)
				);
			}
		}
		else {
			// Expenses are debited to the commission and correspondent accounts with the bank's
			// NOMBREF as text, and the bank credit, written with no counterpart, equals commission
			// plus postage plus retrocession.
			String effect = receiptRows.getString("CB.NOMBREF");

			addJournalLine(
				commissionAccount, contra, commissionConcept,
				effect, true, commission
			);
			addJournalLine(
				correspondentAccount, contra, postageConcept,
				effect, true, postage
			);

			if (interestRetrocession == null)
				addJournalLine(
					contra, null, expenseConcept, null, false, total
				);
			else {
				addJournalLine(
					retentionAccount, contra, interestConcept, null,
					true, interestRetrocession
				);
				addJournalLine(
					contra, null, expenseConcept, null,
					false, total.add(interestRetrocession)
				);
			}
		}
	}

	private void addJournalLine(
		String account, String counter, Integer
		concept, String document, boolean debit, BigDecimal value
	)
		throws SQLException
	{
		// A zero value writes nothing and takes no line number, so zero postage leaves out the
		// correspondent line and a zero retrocession leaves out only the retention line.
		if (value.signum() == 0)
			return;

		if (journalLine == null) {
			journalLine = new JournalLineEditor();
			journalLine.attach(this);
		}

		/**
		* Texto del concepto del asiento. Si no se ha proporcionado en
		* una variable, se utilizan fecha y documento del vencimiento.
		* Se trunca a la longitud máxima permitida para ese campo.
		*/

		if (document == null) document =
			dateFormat.format(receiptRows.getDate("FECHAVEN"))
			+ ' ' + receiptRows.getString("DOCUMENTO");
		// Text is capped at 20 characters; the default prefix "dd-MM-yy " takes 9, leaving 11 for
		// DOCUMENTO.
		if (document.length() > 20)
			document = document.substring(0, 20);

		journalLine.reset();

		SQLRow row = journalLine.getRow();

		row.set("ASIENTO", entryId);
		// Post-increment gives this line the current number and moves the shared counter on, so
		// the lines of one entry are numbered in call order.
		row.set("LINEA", lineNumber++);
		row.set("FECHA", entryDate);
		row.set("CUENTA", account);
		row.set("CONCEP", concept);
		row.set("DOCUM", document);
		row.set("CONTRAP", counter);
		row.set("ESDEBE", debit);
		row.set("VALOR", value);

		journalLine.refreshImputation();
	}

	private String resolveAccount(String cpa, String account)
		throws SQLException
	{
		// Created on first use and attached to this session, then reused for every account lookup.
		if (accountResolver == null) {
			accountResolver = new AccountCodeResolver();
			accountResolver.attach(this);
		}

		return accountResolver.resolveAccountCode(cpa, account);
	}

	private void applyBankUpdates()
		throws SQLException
	{
		// Each of the four updates must touch at least one row, or the same error is raised and
		// the later updates are skipped; this one sets SITUACION to '3' and clears FECHAPAG.
		receiptUpdate = prepare(receiptUpate);
		receiptUpdate.setObject(1, receiptCode);

		if (receiptUpdate.executeUpdate() == 0)
			throw new SQLException(noImpagado);

		// Subtracts amount from the bank's RACTUAL.
		bankBalanceUpdate = prepare(bankBalance);
		bankBalanceUpdate.setObject(1, amount);
		bankBalanceUpdate.setObject(2, receiptRows.getObject("R.BANCO"));

		if (bankBalanceUpdate.executeUpdate() == 0)
			throw new SQLException(noImpagado);

		remittanceReceiptUpdate = prepare(remittanceReceiptUpdateSQL);
		// Links the remittance entry to the journal entry, or to null when none was posted.
		remittanceReceiptUpdate.setObject(1, entryId);
		remittanceReceiptUpdate.setObject(2, receiptCode);

		if (remittanceReceiptUpdate.executeUpdate() == 0)
			throw new SQLException(noImpagado);

		remittanceUpdate = prepare(remittanceUpdateSQL);
		// Moves amount from TOTALC to TOTIMP, so their sum is unchanged.
		remittanceUpdate.setObject(1, amount);
		remittanceUpdate.setObject(2, amount);
		remittanceUpdate.setObject(3, receiptRows.getObject("C.REMESA"));

		if (remittanceUpdate.executeUpdate() == 0)
			throw new SQLException(noImpagado);
	}

	private void insertCollectionRecord()
		throws SQLException
	{
		Integer client = (Integer) receiptRows.getObject("CLIENTE");
		BigDecimal exchangeRate = receiptRows.getBigDecimal("CAMBIO");
		BigDecimal receiptAmount = receiptRows.getBigDecimal("IMPORTE");

		insertStatement = prepareInsert("COBROS", "CLIENTE",
			"FECHAVEN", "FECHAINI", "CAMBIO", "IMPORTE", "SITUACION",
			"FORMAPAGO", "GESTIPO", "GESCODIGO", "DOCUMENTO", "FECHADOC",
			"IMPAGADO", "IMPAGASTO", "RECIBIDO", "INDEX", "CODIGO"
		);

		// Parameters follow the column order; amountIndex and flagIndex record where CAMBIO and
		// IMPAGASTO sit, so the second insert can overwrite just those.
		int index = 1;
		insertStatement.setObject(index++, client); // CLIENTE
		insertStatement.setObject(index++, receiptRows.getObject("FECHAVEN")); // FECHAVEN
		insertStatement.setObject(index++, receiptRows.getObject("FECHAVEN")); // FECHAINI
		int amountIndex = index; // Índice del parámetro CAMBIO.
		insertStatement.setObject(index++, exchangeRate); // CAMBIO (1º)
		insertStatement.setObject(index++, receiptAmount); // IMPORTE (1º)
		insertStatement.setObject(index++, "0"); // SITUACION
		insertStatement.setObject(index++, receiptRows.getObject("FORMAPAGO")); // FORMAPAGO
		insertStatement.setObject(index++, receiptRows.getObject("GESTIPO")); // GESTIPO
		insertStatement.setObject(index++, receiptRows.getObject("GESCODIGO")); // GESCODIGO
		insertStatement.setObject(index++, receiptRows.getObject("DOCUMENTO")); // DOCUMENTO
		insertStatement.setObject(index++, receiptRows.getObject("FECHADOC")); // FECHADOC
		// IMPAGADO points the new record at the unpaid receipt.
		insertStatement.setObject(index++, receiptCode); // IMPAGADO
		int flagIndex = index; // índice del parámetro IMPAGASTO.
		insertStatement.setObject(index++, Boolean.FALSE); // IMPAGASTO
		insertStatement.setObject(index++, Boolean.FALSE); // RECIBIDO

		// The first record repeats the unpaid receipt's exchange rate and amount.
		insertStatement.executeUpdate();

		BigDecimal total = commission.add(postage);

		// JDBC keeps bound parameters between executions, so the second record differs only in
		// CAMBIO, IMPORTE and IMPAGASTO; commission 3 and postage 1 give CAMBIO 1 and IMPORTE 4.
		if (chargeToCustomer && total.signum() != 0) {
			index = amountIndex;
			insertStatement.setObject(index++, DecimalConstants.ONE); // CAMBIO (2º)
			insertStatement.setObject(index++, total); // IMPORTE (2º)
			insertStatement.setObject(flagIndex, Boolean.TRUE); // IMPAGASTO
			insertStatement.executeUpdate();

			// Expenses charged to the customer also go to the customer's balance.
			addLedgerEntry(client, total);
		}
	}

	private void addLedgerEntry(Integer client, BigDecimal total)
		throws SQLException
	{
		// Created on first use and reused afterwards.
		if (ledger == null) {
			ledger = new AccountBalanceUpdater();
			ledger.attach(this);
		}

		ledger.applyBalance("C", client, total);
	}

	@Override
	public void close()
		throws SQLException
	{
		// Statements are closed and nulled so the next call prepares new ones, while the four
		// helper objects are closed but stay assigned.
		closeQuietly(readStatement);
		readStatement = null;
		closeQuietly(receiptQuery);
		receiptQuery = null;
		closeQuietly(receiptUpdate);
		receiptUpdate = null;
		closeQuietly(bankBalanceUpdate);
		bankBalanceUpdate = null;
		closeQuietly(insertStatement);
		insertStatement = null;
		closeQuietly(remittanceReceiptUpdate);
		remittanceReceiptUpdate = null;
		closeQuietly(remittanceUpdate);
		remittanceUpdate = null;
		closeQuietly(journalHeader);
		closeQuietly(journalLine);
		closeQuietly(accountResolver);
		closeQuietly(ledger);
	}

	/**
	 * Each is prepared in the step that uses it and released by close.
	 */
	private PreparedStatement
		readStatement,
		receiptQuery,
		receiptUpdate,
		bankBalanceUpdate,
		insertStatement,
		remittanceReceiptUpdate,
		remittanceUpdate;

	/**
	 * Current receipt row from loadReceipt.
	 */
	private ResultSet receiptRows;

	private AccountBalanceUpdater ledger;
	private JournalEntryEditor journalHeader;
	private JournalLineEditor journalLine;
	private AccountCodeResolver accountResolver;

	/**
	 * Posting accounts read from PARCYP.
	 */
	private String
		retentionAccount,
		commissionAccount,
		correspondentAccount;

	private Integer
		effectConcept,
		expenseConcept,
		commissionConcept,
		postageConcept,
		interestConcept,

	// Clave primaria del efecto
		receiptCode,
	// Clave primaria del asiento
		entryId,
	// Número de la línea (variable de trabajo)
		lineNumber;

	/**
	 * After validation, commission and postage are non-negative and interestRetrocession is null
	 * or non-positive; amount holds the rounded receipt value.
	 */
	private BigDecimal
		commission,
		postage,
		interestRetrocession,
		amount;

	/**
	 * Decides who bears the expenses in postAccounting and whether a second record is inserted.
	 */
	private boolean chargeToCustomer;
	private XDate entryDate;

	/**
	 * Formats FECHAVEN as day-month-two-digit-year for the default line text.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yy");

	// Constantes literales de trabajo.

	private static final String
		noImpagado = "No se ha podido cambiar la situación del efecto a 'impagado'.",

		receiptUpate = ("UPDATE COBROS SET SITUACION='3',"
			+ "FECHAPAG=NULL WHERE CODIGO=?"),

		bankBalance = "UPDATE BANCOS SET RACTUAL=RACTUAL-? WHERE CODIGO=?",

		remittanceReceiptUpdateSQL = "UPDATE COBROSREM SET "
			+ "ASIENTO=? WHERE COBRO=?",

		remittanceUpdateSQL = ("UPDATE REMESAS SET TOTALC=TOTALC-?,"
			+ "TOTIMP=TOTIMP+? WHERE CODIGO=?"
		);
}
