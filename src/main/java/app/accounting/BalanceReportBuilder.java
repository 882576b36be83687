/*
 * Produces one text record holding a balance sheet and a profit-and-loss report for a date range.
 * processArray reads four arguments, and loadPeriod feeds every epigraph row of the chosen balance
 * and PyG codes to an AccountingBalanceCalculator. Six static page tables are then walked through
 * a RecordWriter, with pages nested under variant, version, Balance and CuentaPyG sections. Each
 * written line adds an epigraph total from the calculator to sign-adjusted account balances from
 * AccountBalanceQuery. The text lands in the single TEXTO column, and fetchRow hands that row out
 * once per processArray call.
 */
package app.accounting;

import apl.AccountingBalanceCalculator;

import client.jdbc.RowTypedSession;
import client.jdbc.SQLRow;
import client.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import lib.util.XArray;
import lib.util.XDate;

public class BalanceReportBuilder extends RowTypedSession {
	/**
	 * Arguments come in order: balance type, model index, start date, end date. The balance type
	 * is used as a column index into the page tables and is expected to be 1 or 3, the columns
	 * holding Integer codes with the epigraph in the next column. The count check is an assert, so
	 * it only runs with assertions enabled.
	 */
	@Override
	public void processArray(XArray args) throws SQLException {
		int argc = 0;
		int balanceType = ((Integer) args.get(argc++)).intValue();
		int modelIndex = ((Integer) args.get(argc++)).intValue();
		XDate iniDate = XDate.get(args.get(argc++));
		XDate endDate = XDate.get(args.get(argc++));
		assert (argc == args.size());

		loadPeriod(balanceType, iniDate, endDate);

		// A model index of 1 gives the outermost section "MOD2001".
		String variant = "MOD200" + modelIndex;
		String version = "Normal";

		// begin and end are called in matching nested pairs, variant outermost, then version, then
		// the two report sections.
		RecordWriter writer = new RecordWriter();
		writer.begin(variant);
		writer.begin(version);
		writeBalanceSheet(writer, balanceType, endDate);
		writePyg(writer, balanceType, endDate);
		writer.end(version);
		writer.end(variant);
		resultRow.set("TEXTO", writer.toString());
		// Marks the row ready; fetchRow clears the flag on its next call.
		done = true;
	}

	/**
	 * The calculator and query are created and attached to this session once and then reused,
	 * while the date range is reset on every call. Both codes come from the first row of the first
	 * balance and PyG table: balance type 1 gives codes 3 and 4, balance type 3 gives 1 and 2.
	 */
	private void loadPeriod(int balanceType, XDate iniDate, XDate endDate)
			throws SQLException {
		if (balanceCalc == null) {
			balanceCalc = new AccountingBalanceCalculator();
			balanceCalc.attach(this);
		}
		if (accountQuery == null) {
			accountQuery = new AccountBalanceQuery();
			accountQuery.attach(this);
		}
		balanceCalc.setDateRange(iniDate, endDate);
		Integer balanceCode = (Integer) balancePage1[0][balanceType];
		Integer pygCode = (Integer) pygPage1[0][balanceType];
		loadBalanceLines(balanceCode);
		loadBalanceLines(pygCode);
	}

	/**
	 * Each epigraph row of the given code reaches the calculator in BALANCE, GRUPO, LINEA order. A
	 * NULL in SOLOPOS or SOLOACT throws NullPointerException when unboxed. The statement is
	 * prepared once and rebound on each call.
	 */
	private void loadBalanceLines(Integer balanceCode) throws SQLException {
		if (balanceStmt == null)
			balanceStmt = prepare("SELECT EPIGRAFE,TIPO,SOLOPOS,SOLOACT,GRUPO"
					+ " FROM BALANEPI ORDER BY BALANCE,GRUPO,LINEA INDEX BALANCE=?");
		balanceStmt.setObject(1, balanceCode);
		ResultSet rs = balanceStmt.executeQuery();
		while (rs.next()) {
			String epigraph = rs.getString("EPIGRAFE");
			String epigraphType = rs.getString("TIPO");
			Boolean soloPositivo = (Boolean) rs.getObject("SOLOPOS");
			Boolean soloActual = (Boolean) rs.getObject("SOLOACT");
			String group = rs.getString("GRUPO");
			balanceCalc.calculateEpigrafe(balanceCode, group, epigraph,
					epigraphType, soloPositivo.booleanValue(), soloActual
							.booleanValue());
		}
	}

	/**
	 * Pages 03 to 06 come from the four balance tables, in that order.
	 */
	private void writeBalanceSheet(RecordWriter writer, int balanceType,
			XDate endDate) throws SQLException {
		writer.begin("Balance");
		writePage(writer, "Pagina03", balancePage1, balanceType, endDate);
		writePage(writer, "Pagina04", balancePage2, balanceType, endDate);
		writePage(writer, "Pagina05", balancePage3, balanceType, endDate);
		writePage(writer, "Pagina06", balancePage4, balanceType, endDate);
		writer.end("Balance");
	}

	private void writePyg(RecordWriter writer, int balanceType, XDate endDate)
			throws SQLException {
		writer.begin("CuentaPyG");
		writePage(writer, "Pagina07", pygPage1, balanceType, endDate);
		writePage(writer, "Pagina08", pygPage2, balanceType, endDate);
		writer.end("CuentaPyG");
	}

	/**
	 * Lines whose code column is null for the chosen type are skipped: with type 3, T00137 is not
	 * written, and with type 1, T00208 is not. The group is read once from the first row and used
	 * for every line's account lookups, including lines without an epigraph. A line whose total is
	 * zero produces no element.
	 */
	private void writePage(RecordWriter writer, String tag,
			Object[][] pageLines, int balanceType, XDate endDate)
			throws SQLException {
		writer.begin(tag);
		int groupCol = 5;
		int accountCol = 6;
		Integer balanceCode = null;
		String groupCode = pageLines[0][groupCol].toString();
		for (int li = 0; li < pageLines.length; li++) {
			Object[] lineInfo = pageLines[li];
			String lineTag = (String) lineInfo[0];
			Integer lineBalanceCode = (Integer) lineInfo[balanceType];
			String epigraphCode = (String) lineInfo[balanceType + 1];
			String lineGroupCode = lineInfo[groupCol].toString();
			if (lineBalanceCode != null) {
				// The first non-null code fixes the page's code; later lines must match it,
				// checked only when assertions are enabled.
				if (balanceCode == null)
					balanceCode = lineBalanceCode;
				else
					assert (balanceCode.equals(lineBalanceCode));
				BigDecimal lineAmount = DecimalConstants.ZERO;
				// The epigraph total comes first and the account columns add on top. For T00110
				// with type 3, that is epigraph A.I of code 1 minus the sign-adjusted balance of
				// account 204, since its entry is negative.
				if (epigraphCode != null) {
					assert (groupCode.equals(lineGroupCode));
					lineAmount = groupAmount(balanceCode, groupCode,
							epigraphCode);
				}
				lineAmount = lineAmount.add(computeAmount(balanceCode,
						groupCode, lineInfo, accountCol, endDate));
				if (lineAmount.signum() != 0)
					writer.element(lineTag, lineAmount);
			}
		}
		writer.end(tag);
	}

	/**
	 * Finds a sign rule by trying the whole account code, then ever shorter prefixes: 2804 is
	 * tried as 2804, 280, 28 and 2, and the first that returns a row wins. Placeholders bind as
	 * group, balance code, account prefix. The ResultSet is returned still positioned on that row
	 * so the caller can read it and look for a second one. null means no prefix matched.
	 */
	private ResultSet findGroupAccount(Integer balanceCode, String groupCode,
			String accountCode) throws SQLException {
		if (groupStmt == null)
			groupStmt = prepare("SELECT SDEUPOS,SACRPOS FROM BALEPICU"
					+ " WHERE GRUPO=? ORDER BY BALANCE,CUENTA"
					+ " INDEX BALANCE=?,CUENTA=?");
		groupStmt.setObject(1, groupCode);
		groupStmt.setObject(2, balanceCode);
		String codeRef = accountCode;
		while (codeRef.length() > 0) {
			groupStmt.setObject(3, codeRef);
			ResultSet rs = groupStmt.executeQuery();
			if (rs.next())
				return rs;
			codeRef = codeRef.substring(0, codeRef.length() - 1);
		}
		return null;
	}

	/**
	 * Sums the entries from accountCol to the end of the line, so a line with no account entries
	 * contributes zero. The entries are Integers, so -204 prints as "-204"; its leading '-' marks
	 * subtraction and is stripped before both lookups.
	 */
	private BigDecimal computeAmount(Integer balanceCode, String groupCode,
			Object[] lineInfo, int accountCol, XDate endDate)
			throws SQLException {
		BigDecimal lineAmount = DecimalConstants.ZERO;
		for (int ai = accountCol; ai < lineInfo.length; ai++) {
			String accountCode = lineInfo[ai].toString();
			boolean negate = accountCode.charAt(0) == '-';
			if (negate)
				accountCode = accountCode.substring(1);
			ResultSet rs = findGroupAccount(balanceCode, groupCode, accountCode);
			// With no BALEPICU row, codes 1 and 3 turn every balance positive (-50 becomes 50).
			// Any other code makes positive balances negative (100 becomes -100) and keeps
			// negative ones.
			boolean defaultSign = balanceCode.intValue() == 1
					|| balanceCode.intValue() == 3;
			Boolean sdeupos = defaultSign;
			Boolean sacrpos = defaultSign;
			if (rs != null) {
				sdeupos = (Boolean) rs.getObject("SDEUPOS");
				sacrpos = (Boolean) rs.getObject("SACRPOS");
				// A second row for the same prefix throws AssertionError naming the account and
				// code; it is thrown directly, so it fires even with assertions disabled.
				if (rs.next()) {
					throw new AssertionError("La cuenta " + accountCode
							+ " aparece más de una vez en el balance "
							+ balanceCode + ".");
				}
			}
			// The balance is queried for the stripped code and the end date; no row counts as
			// zero.
			accountQuery.computeBalance(accountCode, endDate);
			SQLRow accountRow = accountQuery.fetchRow();
			BigDecimal accountBalance = (accountRow == null) ? DecimalConstants.ZERO
					: accountRow.getBigDecimal("SALDO");
			// A positive balance follows SDEUPOS and a negative one follows SACRPOS. A NULL flag
			// drops the balance to zero, SDEUPOS false or SACRPOS true negates it, and any other
			// value keeps it. A zero balance passes through unchanged.
			if (accountBalance.signum() > 0) {
				if (sdeupos == null)
					accountBalance = DecimalConstants.ZERO;
				else if (!sdeupos.booleanValue())
					accountBalance = accountBalance.negate();
			} else if (accountBalance.signum() < 0) {
				if (sacrpos == null)
					accountBalance = DecimalConstants.ZERO;
				else if (sacrpos.booleanValue())
					accountBalance = accountBalance.negate();
			}
			if (negate)
				lineAmount = lineAmount.subtract(accountBalance);
			else
				lineAmount = lineAmount.add(accountBalance);
		}
		return lineAmount;
	}

	/**
	 * Only the first element of the calculator's array is used.
	 */
	private BigDecimal groupAmount(Integer balanceCode, String groupCode,
			String epigraphCode) throws SQLException {
		BigDecimal[] amount = balanceCalc.getEpigrafe(balanceCode, groupCode,
				epigraphCode);
		return amount[0];
	}

	/**
	 * Returns the result row on the first call after processArray and null after that, so a reader
	 * sees one row per request.
	 */
	@Override
	public SQLRow fetchRow() {
		boolean flag = done;
		done = false;
		return flag ? resultRow : null;
	}

	/**
	 * Closes the epigraph statement and drops the calculator and query, so the next loadPeriod
	 * creates and attaches new ones.
	 */
	@Override
	public void close() throws SQLException {
		closeQuietly(balanceStmt);
		balanceStmt = null;
		balanceCalc = null;
		accountQuery = null;
	}

	/**
	 * Each statement is prepared on first use and rebound with new parameters on later calls.
	 */
	private PreparedStatement balanceStmt;
	private PreparedStatement groupStmt;
	private AccountingBalanceCalculator balanceCalc;
	private AccountBalanceQuery accountQuery;

	/*
	 * Each line: tag, then balance code and epigraph for each model (the
	 * balance type argument selects the column of the code, the epigraph
	 * follows it), the group at column 5 and account codes from column 6 on;
	 * a leading '-' subtracts the account.
	 */
	private static final Object[][] balancePage1 = {
			{ "T00106", 3, null, 1, null, 1, 204, 2804 },
			{ "T00110", 3, "A.I", 1, "A.I", 1, -204 },
			{ "T00111", 3, "A.II", 1, "A.II", 1 },
			{ "T00115", 3, "A.III", 1, "A.III", 1 },
			{ "T00119", 3, null, 1, null, 1, 2403, 2404, 2493,
					2494, 293 },
			{ "T00127", 3, null, 1, null, 1, 2405, 2495, 250, 259 },
			{ "T00133", 3, "A.V", 1, "A.V", 1, -250 },
			{ "T00134", 3, "A.VI", 1, "A.VI", 1 },
			{ "T00135", 3, "A.VII", 1, "A.VII", 1 },
			{ "T00137", 3, "B.I", null, null, 1 },
			{ "T00138", 3, "B.II", 1, "B.I", 1 }, };

	/**
	 * With type 3, T00151 reads code 1, epigraph B.II.1.a, group 1 and no accounts; with type 1 it
	 * reads code 3 and epigraph B.III.1.a instead.
	 */
	private static final Object[][] balancePage2 = {
			{ "T00151", 3, "B.III.1.a", 1, "B.II.1.a", 1 },
			{ "T00152", 3, "B.III.1.b", 1, "B.II.1.b", 1 },
			{ "T00158", 3, "B.III.2", 1, "B.II.2", 1 },
			{ "T00159", 3, null, 1, null, 1, 44, 460, 470, 471,
					472, 544 },
			{ "T00161", 3, null, 1, null, 1, 5303, 5304, 5393, 5394,
					593 },
			{ "T00169", 3, null, 1, null, 1, 5305, 540, 5395, 549 },
			{ "T00175", 3, "B.V", 1, "B.IV", 1, -540 },
			{ "T00176", 3, "B.VI", 1, "B.V", 1 },
			{ "T00177", 3, "B.VII", 1, "B.VI", 1 } };

	/**
	 * Group 2 throughout. T00193 takes epigraph A.1.III minus account 114, and T01001 reports 114
	 * on its own line.
	 */
	private static final Object[][] balancePage3 = {
			{ "T00188", 3, "A.1.I.1", 1, "A.1.I.1", 2 },
			{ "T00189", 3, "A.1.I.2", 1, "A.1.I.2", 2 },
			{ "T00190", 3, "A.1.II", 1, "A.1.II", 2 },
			{ "T00193", 3, "A.1.III", 1, "A.1.III", 2, -114 },
			{ "T01001", 3, null, 1, null, 2, 114 },
			{ "T01002", 3, null, 1, null, 2, 479 },
			{ "T00194", 3, "A.1.IV", 1, "A.1.IV", 2 },
			{ "T00195", 3, "A.1.V", 1, "A.1.V", 2 },
			{ "T00198", 3, "A.1.VI", 1, "A.1.VI", 2 },
			{ "T00199", 3, "A.1.VII", 1, "A.1.VII", 2 },
			{ "T00200", 3, "A.1.VIII", 1, "A.1.VIII", 2 },
			{ "T00201", 3, "A.1.IX", null, null, 2 },
			{ "T00202", 3, null, null, null, 2, 133, 1340, 135, 136,
					137 },
			{ "T00208", null, null, 1, "A.2", 2 },
			{ "T00209", 3, "A.3", 1, "A.3", 2 },
			{ "T00211", 3, "B.I", 1, "B.I", 2 },
			{ "T00218", 3, "B.II.1", 1, "B.II.1", 2 },
			{ "T00219", 3, "B.II.2", 1, "B.II.2", 2 },
			{ "T00222", 3, "B.II.3", 1, "B.II.3", 2 },
			{ "T00223", 3, "B.III", 1, "B.III", 2 },
			{ "T00224", 3, "B.IV", 1, "B.IV", 2 },
			{ "T00225", 3, "B.V", 1, "B.V", 2 },
			{ "T00226", 3, "B.VI", 1, "B.VI", 2 },
			{ "T00227", 3, "B.VII", 1, "B.VII", 2 } };

	/**
	 * T00237 has no epigraph, so its amount is the signed sum of its listed accounts alone.
	 */
	private static final Object[][] balancePage4 = {
			{ "T00229", 3, "C.I", null, null, 2 },
			{ "T00230", 3, "C.II", 1, "C.I", 2 },
			{ "T00233", 3, "C.III.1", 1, "C.II.1", 2 },
			{ "T00234", 3, "C.III.2", 1, "C.II.2", 2 },
			{ "T00237", 3, null, 1, null, 2, 1034, 1044, 190, 192,
					194, 500, 505, 506, 509, 5115, 5135, 5145,
					521, 522, 523, 525, 526, 528, 551, 5525,
					555, 5565, 5566, 5595, 560, 561 },
			{ "T00238", 3, "C.IV", 1, "C.III", 2 },
			{ "T00241", 3, "C.V.1.a", 1, "C.IV.1.a", 2 },
			{ "T00242", 3, "C.V.1.b", 1, "C.IV.1.b", 2 },
			{ "T00249", 3, null, 1, null, 2, 41, 438, 465, 466,
					475, 476, 477 },
			{ "T00250", 3, "C.VI", 1, "C.V", 2 },
			{ "T00251", 3, "C.VII", 1, "C.VI", 2 } };

	/**
	 * PyG lines carry code 4 or 2 and group 1. T00278 and T00294 have no code under type 3, so
	 * they are written only under type 1.
	 */
	private static final Object[][] pygPage1 = {
			{ "T00255", 4, "1", 2, "1", 1 },
			{ "T00258", 4, "2", 2, "2", 1 },
			{ "T00259", 4, "3", 2, "3", 1 },
			{ "T00760", 4, null, 2, null, 1, 600, 606, 608, 609 },
			{ "T00761", 4, null, 2, null, 1, 610 },
			{ "T00762", 4, null, 2, null, 1, 601, 602 },
			{ "T00763", 4, null, 2, null, 1, 611, 612 },
			{ "T00263", 4, null, 2, null, 1, 607 },
			{ "T00264", 4, null, 2, null, 1, 6931, 6932, 6933,
					7931, 7932, 7933 },
			{ "T00267", 4, null, 2, null, 1, 752 },
			{ "T00269", 4, null, 2, null, 1, 740, 747 },
			{ "T00271", 4, null, 2, null, 1, 640 },
			{ "T00273", 4, null, 2, null, 1, 641 },
			{ "T00274", 4, null, 2, null, 1, 642 },
			{ "T00275", 4, null, 2, null, 1, 643 },
			{ "T00276", 4, null, 2, null, 1, 6450 },
			{ "T00277", 4, null, 2, null, 1, 649 },
			{ "T00278", 4, null, null, null, 1, 644, 6457, 7950,
					7957 },
			{ "T00253", 4, null, 2, null, 1, 623 },
			{ "T00254", 4, null, 2, null, 1, 620, 621, 622, 624,
					625, 626, 627, 628, 629 },
			{ "T00281", 4, null, 2, null, 1, 631, 634, 636, 639 },
			{ "T00282", 4, null, 2, null, 1, 650, 694, 695, 794,
					7954 },
			{ "T00283", 4, null, 2, null, 1, 651, 659 },
			{ "T00284", 4, "8", 2, "8", 1 },
			{ "T00285", 4, null, 2, null, 1, 746 },
			{ "T00286", 4, null, 2, null, 1, 7951, 7952, 7955,
					7956 },
			{ "T00289", 4, null, 2, null, 1, 690, 691, 692 },
			{ "T00290", 4, null, 2, null, 1, 790, 791, 792 },
			{ "T00292", 4, null, 2, null, 1, 770, 771, 772 },
			{ "T00293", 4, null, 2, null, 1, 670, 671, 672 },
			{ "T00294", 4, null, null, null, 1, 774 },
			{ "T00295", 4, "12", 2, "12", 1 }, };

	/**
	 * Account 746 appears here on T00304 and also on T00285 in the first PyG table, so its balance
	 * counts in both lines.
	 */
	private static final Object[][] pygPage2 = {
			{ "T00299", 4, null, 2, null, 1, 7600, 7601 },
			{ "T00300", 4, null, 2, null, 1, 7602, 7603 },
			{ "T00302", 4, null, 2, null, 1, 7610, 7611, 76200,
					76201, 76210, 76211 },
			{ "T00303", 4, null, 2, null, 1, 7612, 7613, 76202,
					76203, 76212, 76213, 767, 769 },
			{ "T00304", 4, null, 2, null, 1, 746 },
			{ "T00306", 4, null, 2, null, 1, 6610, 6611, 6615,
					6616, 6620, 6621, 6640, 6641, 6650, 6651,
					6654, 6655 },
			{ "T00307", 4, null, 2, null, 1, 6612, 6613, 6617,
					6618, 6622, 6623, 6624, 6642, 6643, 6652,
					6653, 6656, 6657, 669 },
			{ "T00308", 4, null, 2, null, 1, 660 },
			{ "T00312", 4, "17", 2, "16", 1 },
			{ "T00326", 4, "19", 2, "18", 1 }, };

	/**
	 * One CHAR column, TEXTO, carries the whole report text.
	 */
	private static final SQLRowType resultRowType = new SQLRowType();

	static {
		resultRowType.add("TEXTO", Types.CHAR);
	}

	/**
	 * Set by processArray, cleared by fetchRow.
	 */
	private boolean done;

	private final SQLRow resultRow = newRowOf(resultRowType);
}
