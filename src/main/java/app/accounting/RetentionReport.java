/*
 * Builds a retention summary from an invoice table in two phases that share temporary tables. A
 * worker call reads the invoices in a date range and accumulates totals per retention type,
 * contact and percentage into #SUJETOS, plus per-invoice lines into #FACTURAS when detail is
 * requested, reporting progress as it goes. A reader call opens queries over those tables, and
 * fetchRow walks them, emitting a heading row when the retention type changes, one row per subject
 * and, in detail mode, that subject's invoices after it. Every processArray call starts by closing
 * what the previous call left open.
 */
package app.accounting;

import client.jdbc.DatabaseCopier;
import client.jdbc.SQLQuery;
import client.jdbc.SQLRow;
import client.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

public class RetentionReport extends DatabaseCopier {

	private Statement statement;
	private PreparedStatement insertInvoiceStmt;
	private PreparedStatement updateSubjectStmt;
	private PreparedStatement insertSubjectStmt;
	private SQLQuery invoiceQuery;
	private SQLQuery subjectQuery;
	/**
	 * One row instance is reused: fetchRow clears and refills it on every call, so values from an
	 * earlier fetch are overwritten.
	 */
	private final SQLRow outputRow = newRowOf(outputRowType);
	/**
	 * Retention type of the last heading emitted; a subject with a different type triggers a new
	 * heading.
	 */
	private Integer lastRetentionType;

	private static final SQLRowType outputRowType = new SQLRowType();

	@Override
	public SQLRowType rowType(XArray procArgs) {
		XArray args = (XArray) procArgs.get(0);
		return args.size() == 2 ? outputRowType : messageType;
	}

	@Override
	public void processArray(XArray procArgs) throws SQLException {
		assert procArgs.size() == 1;
		XArray args = (XArray) procArgs.get(0);

		// Closing first drops statements and queries from an earlier call so this run prepares
		// fresh ones lazily.
		close();

		Iterator iterator = args.iterator();
		String fuente = checkTableName((String) iterator.next());
		boolean detalle = (Boolean) iterator.next();

		// The worker fills the temporary tables; the other side only reads them and so expects no
		// further arguments.
		if (isWorker()) {
			XDate desde = XDate.get(iterator.next());
			XDate hasta = XDate.get(iterator.next());
			String contip = (String) iterator.next();
			Integer concod = (Integer) iterator.next();
			Integer tiporet = (Integer) iterator.next();
			assert !iterator.hasNext();

			buildSubjects(fuente, desde, hasta, detalle, contip, concod, tiporet);
		} else {
			assert !iterator.hasNext();
			openQueries(fuente, detalle);
		}
	}

	private static String checkTableName(String name) throws SQLException {
		// The name is spliced into SQL text, so only an identifier of letters, digits and
		// underscores not starting with a digit passes; IVASOP is accepted, IVA SOP is rejected.
		if (name == null || !name.matches("[A-Za-z_][A-Za-z0-9_]*"))
			throw new SQLException("Nombre de tabla erróneo: " + name);
		return name;
	}

	private void buildSubjects(String fuente, XDate desde, XDate hasta,
			boolean detalle, String contip, Integer concod, Integer tiporet) throws SQLException {

		VatBookQuery.checkDateRange(desde, hasta);
		buildInvoiceQuery(fuente, desde, hasta, contip, concod, tiporet);
		int estado = 1;
		String message = "Leyendo facturas";
		createTempTables(detalle);
		// The query runs only after the temporary tables exist, since each invoice read is written
		// into them.
		invoiceQuery.run();

		while (invoiceQuery.hasNext()) {
			// Progress advances by one per invoice read.
			reportCount(message, estado++);

			addSubjectTotals();
			if (detalle)
				insertInvoiceRow();

			invoiceQuery.next();
		}
	}

	private void createTempTables(boolean detalle) throws SQLException {
		reportStep("Creando tablas temporales...");

		statement = createStatement();
		// #SUJETOS holds one row per retention type, contact type, contact code and percentage;
		// this key is what addSubjectTotals updates by.
		statement
		.executeUpdate("CREATE TABLE #SUJETOS "
				+ "(TIPORET INTEGER NOT NULL,"
				+ "CONTIP  CHAR NOT NULL,"
				+ "CONCOD  INTEGER NOT NULL,"
				+ "PORCENT DECIMAL(2) NOT NULL,"
				+ "BASE    DECIMAL(2) NOT NULL,"
				+ "IMPORTE DECIMAL(2) NOT NULL,"
				+ "PRIMARY KEY (TIPORET,CONTIP,CONCOD,PORCENT))");

		// #FACTURAS is only needed for detail and adds the invoice identity to the same key.
		if (detalle)
			statement
			.executeUpdate("CREATE TABLE #FACTURAS "
					+ "(TIPORET INTEGER NOT NULL,"
					+ "CONTIP  CHAR NOT NULL,"
					+ "CONCOD  INTEGER NOT NULL,"
					+ "PORCENT DECIMAL(2) NOT NULL,"
					+ "BASE    DECIMAL(2) NOT NULL,"
					+ "IMPORTE DECIMAL(2) NOT NULL,"
					+ "ANYO    INTEGER NOT NULL,"
					+ "SERIE   CHAR(2) NOT NULL,"
					+ "NUMERO  INTEGER NOT NULL,"
					+ "PRIMARY KEY (TIPORET,CONTIP,CONCOD,PORCENT,ANYO,SERIE,NUMERO))");
	}

	private void buildInvoiceQuery(String fuente, XDate desde, XDate hasta,
			String contip, Integer concod, Integer tiporet) throws SQLException {

		StringBuilder buffer = new StringBuilder();
		buffer.append("SELECT ANYO,SERIE,NUMERO,CONTIP,CONCOD,FECHAREG,");
		buffer.append("DOCUMENTO,FECHADOC,BASERET,PORRET,IMPRET,CAMBIO");
		// Only IVASOP is outer joined to suppliers and creditors, whose TIPORET columns
		// retentionType later reads as P.TIPORET or A.TIPORET; any other source is outer joined to
		// IVANUL, and N.ANYO=NULL keeps only invoices with no match there.
		if (fuente.equals("IVASOP"))
			buffer.append(",P.TIPORET,A.TIPORET");
		buffer.append(" FROM " + fuente);
		if (fuente.equals("IVASOP"))
			buffer.append(",PROVEEDORES P,ACREEDORES A");
		else
			buffer.append(",IVANUL N");
		buffer.append(" WHERE ");
		if (fuente.equals("IVASOP")) {
			buffer.append("CONTIP*=P.TIPO AND CONCOD*=P.CODIGO AND ");
			buffer.append("CONTIP*=A.TIPO AND CONCOD*=A.CODIGO AND ");
		} else {
			buffer.append("ANYO*=N.ANYO AND SERIE*=N.SERIE AND ");
			buffer.append("NUMERO*=N.NUMERO AND N.ANYO=NULL AND ");
		}

		// PORRET<>0 limits the scan to invoices that carry a retention; the retention type filter
		// applies only to IVASOP, where either joined table may match it.
		buffer.append("PORRET<>0 ");
		if (fuente.equals("IVASOP") && tiporet != null) {
			buffer.append("AND (P.TIPORET=" + tiporet);
			buffer.append(" OR A.TIPORET=" + tiporet + ") ");
		}

		if (contip != null) {
			// Quotes in the contact type are doubled before it is embedded in the literal; a
			// contact code is applied only together with a contact type.
			buffer.append(" AND CONTIP='" + contip.replace("'", "''") + "'");

			if (concod != null)
				buffer.append(" AND CONCOD=" + concod);
		}

		// Invoices come in registration date order, and the INDEX clause bounds FECHAREG by desde
		// and hasta.
		buffer.append("ORDER BY FECHAREG,ANYO,SERIE,NUMERO ");
		buffer.append("INDEX FECHAREG>'" + desde + "',");
		buffer.append("FECHAREG<'" + hasta + "'");
		invoiceQuery = createQuery(buffer.toString());
	}

	// Adds the current invoice to its subject's totals, inserting the subject if it is new
	private void addSubjectTotals() throws SQLException {
		int parameterIndex;

		// Both statements are prepared on the first invoice and reused for the rest of the run.
		if (insertSubjectStmt == null)
			insertSubjectStmt = prepare("INSERT INTO #SUJETOS "
					+ "(BASE,IMPORTE,TIPORET,CONTIP,CONCOD,PORCENT) "
					+ "VALUES (?,?,?,?,?,?)");

		if (updateSubjectStmt == null)
			updateSubjectStmt = prepare("UPDATE #SUJETOS "
					+ "SET BASE=BASE+?,IMPORTE=IMPORTE+? "
					+ "WHERE TIPORET=? AND CONTIP=? AND CONCOD=? AND PORCENT=?");

		// Update first: if no row has this key yet, executeUpdate returns 0 and the same six
		// values are inserted instead, in the same parameter order. Example: two invoices of
		// contact P 7 at 15 with bases 100 and 50 and the same type leave one row with BASE 150.
		parameterIndex = 1;
		updateSubjectStmt.setObject(parameterIndex++, retentionBase());
		updateSubjectStmt.setObject(parameterIndex++, retentionAmount());
		updateSubjectStmt.setObject(parameterIndex++, retentionType());
		updateSubjectStmt.setObject(parameterIndex++, invoiceQuery.get("CONTIP"));
		updateSubjectStmt.setObject(parameterIndex++, invoiceQuery.get("CONCOD"));
		updateSubjectStmt.setObject(parameterIndex++, invoiceQuery.get("PORRET"));
		if (updateSubjectStmt.executeUpdate() == 0) {
			parameterIndex = 1;
			insertSubjectStmt.setObject(parameterIndex++, retentionBase());
			insertSubjectStmt.setObject(parameterIndex++, retentionAmount());
			insertSubjectStmt.setObject(parameterIndex++, retentionType());
			insertSubjectStmt.setObject(parameterIndex++, invoiceQuery.get("CONTIP"));
			insertSubjectStmt.setObject(parameterIndex++, invoiceQuery.get("CONCOD"));
			insertSubjectStmt.setObject(parameterIndex++, invoiceQuery.get("PORRET"));
			insertSubjectStmt.executeUpdate();
		}
	}

	private void insertInvoiceRow() throws SQLException {
		// Prepared once; each invoice gives one row, keyed by the subject key plus ANYO, SERIE and
		// NUMERO.
		if (insertInvoiceStmt == null)
			insertInvoiceStmt = prepare("INSERT INTO #FACTURAS "
					+ "(TIPORET,CONTIP,CONCOD,PORCENT,BASE,IMPORTE,ANYO,SERIE,NUMERO) "
					+ "VALUES (?,?,?,?,?,?,?,?,?)");

		int parameterIndex = 1;
		insertInvoiceStmt.setObject(parameterIndex++, retentionType());
		insertInvoiceStmt.setObject(parameterIndex++, invoiceQuery.get("CONTIP"));
		insertInvoiceStmt.setObject(parameterIndex++, invoiceQuery.get("CONCOD"));
		insertInvoiceStmt.setObject(parameterIndex++, invoiceQuery.get("PORRET"));
		insertInvoiceStmt.setObject(parameterIndex++, retentionBase());
		insertInvoiceStmt.setObject(parameterIndex++, retentionAmount());
		insertInvoiceStmt.setObject(parameterIndex++, invoiceQuery.get("ANYO"));
		insertInvoiceStmt.setObject(parameterIndex++, invoiceQuery.get("SERIE"));
		insertInvoiceStmt.setObject(parameterIndex++, invoiceQuery.get("NUMERO"));
		insertInvoiceStmt.executeUpdate();
	}

	private BigDecimal retentionBase() {
		BigDecimal base = invoiceQuery.getBigDecimal("BASERET");
		BigDecimal exchange = invoiceQuery.getBigDecimal("CAMBIO");
		// When CAMBIO differs from DecimalConstants.ONE the base is multiplied by it and rounded
		// HALF_UP to two decimals, so BASERET 100 with CAMBIO 1.5 gives 150.00; otherwise BASERET
		// is returned unchanged.
		if (exchange.compareTo(DecimalConstants.ONE) != 0)
			base = base.multiply(exchange).setScale(2, RoundingMode.HALF_UP);
		return base;
	}

	private BigDecimal retentionAmount() {
		// With the unit exchange the stored IMPRET is used as is; otherwise the amount is
		// recomputed from the converted base times PORRET, divided by DecimalConstants.HUNDRED to
		// two decimals HALF_UP, instead of converting IMPRET.
		if (invoiceQuery.getBigDecimal("CAMBIO").compareTo(DecimalConstants.ONE) == 0)
			return invoiceQuery.getBigDecimal("IMPRET");
		else
			return retentionBase().multiply(invoiceQuery.getBigDecimal("PORRET"))
					.divide(DecimalConstants.HUNDRED, 2, RoundingMode.HALF_UP);
	}

	private Integer retentionType() {
		Integer retention = null;
		String contip = invoiceQuery.getString("CONTIP");
		// Contact type C has no retention type and gets 0. Any other contact type is used as the
		// table alias, so P reads P.TIPORET and A reads A.TIPORET; a null value also becomes 0,
		// which keeps the NOT NULL key column filled.
		if (!contip.equals("C"))
			retention = invoiceQuery.getInteger(contip + ".TIPORET");
		return retention == null ? 0 : retention;
	}

	private void openSubjectsQuery() throws SQLException {
		assert subjectQuery == null;
		StringBuilder buffer = new StringBuilder();
		// The inner join to CONTACTOS drops subjects without a contact record, while TIPOSRET is
		// outer joined so an unknown type still appears with a null name. Ordering by the full key
		// groups subjects by retention type, which isNewRetentionType relies on.
		buffer.append("SELECT TIPORET,T.NOMBRE,");
		buffer.append("CONTIP,CONCOD,PORCENT,BASE,IMPORTE,");
		buffer.append("C.NOMBREF,C.NOMBREC,C.DOMICILIO,C.DOMICILIO2,");
		buffer.append("C.CPOSTAL,C.POBLACION,C.PROVINCIA,C.PAIS,C.DNICIF ");
		buffer.append("FROM #SUJETOS,TIPOSRET T,CONTACTOS C ");
		buffer.append("WHERE TIPORET*=T.CODIGO AND ");
		buffer.append("CONTIP=C.TIPO AND CONCOD=C.CODIGO ");
		buffer.append("ORDER BY TIPORET,CONTIP,CONCOD,PORCENT");
		subjectQuery = createQuery(buffer.toString());
		subjectQuery.run();
	}

	private void openInvoicesQuery(String fuente) throws SQLException {
		assert invoiceQuery == null;
		// Prepared once with the subject key as parameters and run again for each subject by
		// setInvoiceParams; nothing is read until then.
		StringBuilder buffer = new StringBuilder();
		buffer.append("SELECT ANYO,SERIE,NUMERO,");
		buffer.append("F.FECHAREG,F.DOCUMENTO,F.FECHADOC,");
		buffer.append("PORCENT,BASE,IMPORTE ");
		buffer.append("FROM #FACTURAS," + fuente + " F ");
		buffer.append("WHERE ANYO=F.ANYO AND SERIE=F.SERIE AND NUMERO=F.NUMERO ");
		buffer.append("ORDER BY TIPORET,CONTIP,CONCOD,PORCENT ");
		buffer.append("INDEX TIPORET=?,CONTIP=?,CONCOD=?,PORCENT=?");
		invoiceQuery = createQuery(buffer.toString());
	}

	private void openQueries(String fuente, boolean detalle) throws SQLException {
		openSubjectsQuery();
		if (detalle)
			openInvoicesQuery(fuente);
	}

	private void fillOutputRow() {
		// Copies one invoice line and advances, so the next fetchRow continues with the following
		// invoice.
		outputRow.set("ANYO", invoiceQuery);
		outputRow.set("SERIE", invoiceQuery);
		outputRow.set("NUMERO", invoiceQuery);
		outputRow.set("FECHAREG", invoiceQuery, "F.FECHAREG");
		outputRow.set("DOCUMENTO", invoiceQuery, "F.DOCUMENTO");
		outputRow.set("FECHADOC", invoiceQuery, "F.FECHADOC");
		outputRow.set("BASE", invoiceQuery);
		outputRow.set("PORCENT", invoiceQuery);
		outputRow.set("IMPORTE", invoiceQuery);
		invoiceQuery.next();
	}

	private void setInvoiceParams() throws SQLException {
		int parameterIndex = 1;
		// Parameters follow the INDEX order TIPORET, CONTIP, CONCOD, PORCENT, read from the
		// current subject before fillSubjectRow advances it.
		invoiceQuery.set(parameterIndex++, subjectQuery.get("TIPORET"));
		invoiceQuery.set(parameterIndex++, subjectQuery.get("CONTIP"));
		invoiceQuery.set(parameterIndex++, subjectQuery.get("CONCOD"));
		invoiceQuery.set(parameterIndex++, subjectQuery.get("PORCENT"));
		invoiceQuery.run();
	}

	private void fillSubjectRow() throws SQLException {
		outputRow.set("CONTIP", subjectQuery);
		outputRow.set("CONCOD", subjectQuery);
		outputRow.set("BASE", subjectQuery);
		outputRow.set("PORCENT", subjectQuery);
		outputRow.set("IMPORTE", subjectQuery);
		for (String columna : new String[] { "NOMBREF", "NOMBREC", "DOMICILIO", "DOMICILIO2", "CPOSTAL",
				"POBLACION", "PROVINCIA", "PAIS", "DNICIF" })
			outputRow.set(columna, subjectQuery, "C." + columna);
		// In detail mode the subject's invoices are queried now, while subjectQuery still points
		// at this subject; the following fetchRow calls return them.
		if (invoiceQuery != null)
			setInvoiceParams();

		subjectQuery.next();
	}

	private boolean isNewRetentionType() {
		String contip = subjectQuery.getString("CONTIP");
		// Contacts of type C never start a heading; only P and A subjects are grouped under their
		// retention type.
		if (!contip.equals("C")) {
			assert contip.equals("P") || contip.equals("A");

			Integer tiporet = (Integer) subjectQuery.get("TIPORET");
			// On a change the heading carries only TIPORET and NOMBRE, and lastRetentionType is
			// updated so the same subject then passes as not new.
			if (!tiporet.equals(lastRetentionType)) {
				lastRetentionType = tiporet;
				outputRow.set("TIPORET", tiporet);
				outputRow.set("NOMBRE", subjectQuery, "T.NOMBRE");
				return true;
			}
		}

		return false;
	}

	@Override
	public SQLRow fetchRow() throws SQLException {

		// Priority: pending invoices of the previous subject, then the next subject, then end of
		// data. A heading returns without advancing subjectQuery, so the same subject is emitted
		// by the next call. Example order: heading for type 1, subject P 7, its invoices, subject
		// P 8, heading for type 2.
		outputRow.setNulls();

		if (invoiceQuery != null && invoiceQuery.hasNext())
			fillOutputRow();
		else if (subjectQuery.hasNext()) {
			if (isNewRetentionType())
				return outputRow;
			fillSubjectRow();
		} else
			return null;

		return outputRow;
	}

	@Override
	public void close() throws SQLException {
		// Each statement and query is set to null as well as closed, so lazy preparation and the
		// invoiceQuery null test in fetchRow start from a clean state.
		closeQuietly(statement);
		statement = null;
		closeQuietly(insertInvoiceStmt);
		insertInvoiceStmt = null;
		closeQuietly(invoiceQuery);
		invoiceQuery = null;
		closeQuietly(insertSubjectStmt);
		insertSubjectStmt = null;
		closeQuietly(updateSubjectStmt);
		updateSubjectStmt = null;
		closeQuietly(subjectQuery);
		subjectQuery = null;
	}

	static {
		// One layout serves headings, subjects and invoice lines; each kind fills only its own
		// columns and leaves the others null.
		outputRowType.add("TIPORET", Types.INTEGER);
		outputRowType.add("NOMBRE", Types.CHAR);
		outputRowType.add("CONTIP", Types.CHAR);
		outputRowType.add("CONCOD", Types.INTEGER);
		outputRowType.add("NOMBREF", Types.CHAR);
		outputRowType.add("NOMBREC", Types.CHAR);
		outputRowType.add("DOMICILIO", Types.CHAR);
		outputRowType.add("DOMICILIO2", Types.CHAR);
		outputRowType.add("CPOSTAL", Types.CHAR);
		outputRowType.add("POBLACION", Types.CHAR);
		outputRowType.add("PROVINCIA", Types.CHAR);
		outputRowType.add("PAIS", Types.CHAR);
		outputRowType.add("DNICIF", Types.CHAR);
		outputRowType.add("BASE", Types.DECIMAL);
		outputRowType.add("PORCENT", Types.DECIMAL);
		outputRowType.add("IMPORTE", Types.DECIMAL);
		outputRowType.add("ANYO", Types.INTEGER);
		outputRowType.add("SERIE", Types.CHAR);
		outputRowType.add("NUMERO", Types.INTEGER);
		outputRowType.add("FECHAREG", Types.DATE);
		outputRowType.add("DOCUMENTO", Types.CHAR);
		outputRowType.add("FECHADOC", Types.DATE);
	}

}
