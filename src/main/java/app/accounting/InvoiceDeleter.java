/*
 * Deletes a batch of invoices, each given as series, number, date, type and account, after
 * checking them against the stored data. Keys are built with their fiscal year and grouped by type
 * plus series. Each group is sorted in descending order, and then, with all tables locked, every
 * key is deleted. Type "C" invoices found in VENFACTURAS go through a stored procedure. All other
 * keys are checked and deleted in the IVAREP or IVASOP table through a VatEntry. The statements
 * and helpers are created lazily and released by close.
 */
package app.accounting;

import client.jdbc.DatabaseCopier;
import client.jdbc.SQLRow;
import client.jdbc.SQLRowType;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import lib.util.XArray;
import lib.util.XDate;

/**
 * Borra facturas.
 */
public class InvoiceDeleter extends DatabaseCopier {
	/**
	 * Created on first use and reused for every non-procedure deletion until close.
	 */
	private VatEntry invoiceTable;
	private FiscalYearCalculator fiscalYears;
	/**
	 * Prepared only when VENFACTURAS exists. While it stays null, every key takes the
	 * verify-and-delete path.
	 */
	private PreparedStatement findStatement;
	private PreparedStatement deleteStatement;

	private static final SQLRowType invoiceType = new SQLRowType();
	static {
		invoiceType.add("ANYO", Types.INTEGER);
		invoiceType.add("SERIE", Types.CHAR);
		invoiceType.add("NUMERO", Types.INTEGER);
		invoiceType.add("FECHA", Types.DATE);
		invoiceType.add("CONTIP", Types.CHAR);
		invoiceType.add("CONCOD", Types.INTEGER);
	}

	@Override
	public void processArray(XArray arguments) throws SQLException {
		assert arguments.size() == 1;

		// Grouping runs before the first close, so the calculator it creates is released right
		// away and later steps start from empty statements.
		Map map = groupByKey((XArray) arguments.get(0));

		close();
		try {
			prepareInvoiceLookup();
			// The exclusive lock comes before any deletion.
			lockTables();
			deleteAll(map);
		} finally {
			close();
		}
	}

	private void lockTables() throws SQLException {
		try (Statement command = getConnection().createStatement()) {
			reportStep("Bloqueando tablas...");
			command.executeUpdate("LOCK TABLE * IN EXCLUSIVE MODE");
		}
	}

	private Map groupByKey(XArray arguments) throws SQLException {
		Map map = new HashMap();
		for (XArray row : (Iterable<XArray>) arguments) {
			int column = 0;
			String series = (String) row.get(column++);
			Integer number = (Integer) row.get(column++);
			XDate date = (XDate) row.get(column++);
			String type = (String) row.get(column++);
			Integer account = (Integer) row.get(column++);
			assert row.size() == column;

			SQLRow key = new SQLRow(invoiceType);
			key.set("ANYO", fiscalYearOf(date));
			key.set("SERIE", series);
			key.set("NUMERO", number);
			key.set("FECHA", date);
			key.set("CONTIP", type);
			key.set("CONCOD", account);

			// Groups are keyed by type followed by series, so type "C" with series "A" goes into
			// group "CA". Across groups, HashMap order applies.
			String group = type + series;
			ArrayList list = (ArrayList) map.get(group);
			if (list == null) {
				map.put(group, list = new ArrayList());
			}
			list.add(key);
		}
		// Cada grupo se borra en orden descendente
		for (ArrayList list : (Collection<ArrayList>) map.values()) {
			// Negating compareTo reverses SQLRow's ordering within each group.
			list.sort((Comparator<SQLRow>) (SQLRow _1, SQLRow _2) -> -_1.compareTo(_2));
		}
		return map;
	}

	private void prepareInvoiceLookup() {
		if (tableExists("VENFACTURAS")) {
			findStatement = prepare("SELECT CLIENTE,FECHA FROM VENFACTURAS WHERE ANYO=? AND SERIE=? AND NUMERO=?");
		}
	}

	private Integer fiscalYearOf(XDate date) throws SQLException {
		if (fiscalYears == null) {
			(fiscalYears = new FiscalYearCalculator()).attach(this);
		}
		return fiscalYears.getFiscalYear(date);
	}

	private void deleteAll(Map map) throws SQLException {
		int count = 1;
		for (Iterator i = map.values().iterator(); i.hasNext();) {
			for (SQLRow key : (ArrayList<SQLRow>) i.next()) {
				// The counter runs across all groups, starting at 1.
				reportCount("Borrando factura", count++);
				deleteInvoice(key);
			}
		}
	}

	private void deleteInvoice(SQLRow key) throws SQLException {
		Integer year = key.getInteger("ANYO");
		String series = key.getString("SERIE");
		Integer number = key.getInteger("NUMERO");
		XDate date = key.getDate("FECHA");
		String type = key.getString("CONTIP");
		Integer account = key.getInteger("CONCOD");

		// Only type "C" checks VENFACTURAS. If a row is found there with a different date or
		// client, the check throws instead of falling back.
		if ("C".equals(type) && matchesStoredInvoice(year, series, number, date, account)) {
			deleteByProcedure(year, series, number);
		} else {
			deleteAfterVerify(year, series, number, date, type, account);
		}
	}

	private void deleteByProcedure(Integer year, String series, Integer number) throws SQLException {
		if (deleteStatement == null) {
			// Prepared on first use and reused with new parameters for each invoice.
			deleteStatement = prepare("CALL VENFACTURAS_DELETE (?,?,?)");
		}
		int index = 1;
		deleteStatement.setObject(index++, year);
		deleteStatement.setObject(index++, series);
		deleteStatement.setObject(index++, number);
		deleteStatement.executeUpdate();
	}

	private void deleteAfterVerify(Integer year, String series, Integer number, XDate date, String type, Integer account) throws SQLException {
		if (invoiceTable == null) {
			(invoiceTable = new VatEntry()).attach(this);
		}
		// The table name comes from taxTableFor: "C" gives IVAREP, while "P" and "A" give IVASOP.
		invoiceTable.applyOperation(taxTableFor(type));
		if (!invoiceTable.findByKey(new Object[]{year, series, number})) {
			throw new SQLException("No existe la factura: " + year + "-" + series + "." + number);
		}

			boolean equal = true;
			SQLRow row = invoiceTable.getCurrentRow();
			{
				// The entry is deleted only if FECHAREG, CONTIP and CONCOD all match the request.
				// Otherwise the method throws.
				if (!date.equals(row.get("FECHAREG")) || !type.equals(row.get("CONTIP")) || !account.equals(row.get("CONCOD"))) {
					equal = false;
				}
			}
			if (equal) {
				invoiceTable.delete();
			} else {
				throw new SQLException("La fecha y el sujeto pasivo no coinciden en la factura: " + year + "-" + series + "." + number);
			}
	}

	private boolean matchesStoredInvoice(Integer year, String series, Integer number, XDate date, Integer account) throws SQLException {
		boolean r = false;

		// Returns false when VENFACTURAS is absent or holds no row for the key, which sends the
		// invoice to deleteAfterVerify.
		if (findStatement != null) {
			int index = 1;
			findStatement.setObject(index++, year);
			findStatement.setObject(index++, series);
			findStatement.setObject(index++, number);
			ResultSet resultSet = findStatement.executeQuery();
			if (resultSet.next()) {
				if (date.equals(resultSet.getObject("FECHA")) && account.equals(resultSet.getObject("CLIENTE"))) {
					r = true;
				} else {
					throw new SQLException("La fecha y el cliente no coinciden en la factura: " + year + "-" + series + "." + number);
				}
			}
		}
		return r;
	}

	private String taxTableFor(String type) {
		switch (type) {
		case "C":
			return "IVAREP";
		case "P":
		case "A":
			return "IVASOP";
		default:
			// Any type other than C, P or A raises AssertionError whether or not assertions are
			// enabled.
			throw new AssertionError();
		}
	}

	@Override
	public void close() throws SQLException {
		// Each resource is closed and its field cleared, so the lazy creators build fresh ones on
		// the next use.
		closeQuietly(findStatement);
		findStatement = null;
		closeQuietly(deleteStatement);
		deleteStatement = null;
		closeQuietly(fiscalYears);
		fiscalYears = null;
		closeQuietly(invoiceTable);
		invoiceTable = null;
	}
}
