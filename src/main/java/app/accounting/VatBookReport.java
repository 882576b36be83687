/*
 * Produces a row-by-row book of invoice, DUA and RECC payment entries from IVAREP or IVASOP for a
 * date range, handing out one SQLRow at a time through fetchRow. generate prepares statements over
 * the year up to the day before dateFrom and counts the rows they would yield, which sets the
 * starting row number. It then runs up to three detail queries for the range. fetchRow drains a
 * queue, and when the queue is empty emitRows takes the source whose current row has the earliest
 * date, turns it into a fullColumns row and splits that row into one output row per nonzero base.
 * When withDocuments is set, per-percentage totals are gathered and appended as summary rows once
 * every source is exhausted.
 */
package app.accounting;

import client.jdbc.RowTypedSession;
import client.jdbc.SQLQuery;
import client.jdbc.SQLRow;
import client.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import lib.util.ArrayDeque;
import lib.util.XArray;
import lib.util.XDate;

public class VatBookReport extends RowTypedSession {
	/**
	 * Prior-period statements, used only by countRows; each stays null when dateFrom is the first
	 * of January or the source does not apply to IVAREP.
	 */
	private PreparedStatement ivaStatement, duaStatement,
		paymentStatement;
	/**
	 * Current-period result sets, merged by date in selectEarliestRow; duaQuery and paymentQuery
	 * stay null for IVAREP.
	 */
	private SQLQuery ivaQuery, duaQuery, paymentQuery;
	private boolean ivaNoDeducible, withDocuments;
	/**
	 * Output rows waiting for fetchRow. emitRows only runs when this is empty, so during emitRows
	 * index 1 and getLast refer to the rows of the entry being built.
	 */
	private ArrayDeque output = new ArrayDeque();
	/**
	 * Next row number to hand out; seeded by countRows and incremented in emitRows.
	 */
	private int rowNumber;
	private String tableName;
	/**
	 * Keyed by percentage, with each value a two-element array of summed base and summed amount.
	 * TreeMap compares BigDecimal keys with compareTo, so 21 and 21.00 share one entry.
	 */
	private TreeMap ivaSummary = new TreeMap(),
		recargoSummary = new TreeMap();
	
	/**
	 * baseColumns is the reported row type and carries a single unsuffixed base/percentage/amount
	 * set per row. fullColumns is the intermediate row built from one source row and keeps all
	 * four numbered rate groups together.
	 */
	private static final SQLRowType	baseColumns = new SQLRowType(),
					fullColumns = new SQLRowType();
	
	static {
		baseColumns.add("RESTO", Types.INTEGER);
		baseColumns.add("NUMERO", Types.INTEGER);
		baseColumns.add("FECHA", Types.DATE);
		baseColumns.add("FECHAOPE", Types.DATE);
		baseColumns.add("CONTIP", Types.CHAR);
		baseColumns.add("CONCOD", Types.INTEGER);
		baseColumns.add("NOMBRE", Types.CHAR);
		baseColumns.add("DOCUMENTO", Types.CHAR);
		baseColumns.add("TIPONIF", Types.INTEGER);
		baseColumns.add("DNICIF", Types.CHAR);
		baseColumns.add("ISP", Types.BIT);
		baseColumns.add("INMUEBLE", Types.CHAR);
		baseColumns.add("REBU", Types.BIT);
		baseColumns.add("RECC", Types.CHAR);
		baseColumns.add("CODPAIS", Types.CHAR);
		baseColumns.add("CPOSTAL", Types.CHAR);
		baseColumns.add("CODIGO", Types.CHAR);
		baseColumns.add("IDFACTURA", Types.CHAR);
		baseColumns.add("TIPOFAC", Types.CHAR);
		baseColumns.add("TIPOPER", Types.CHAR);
		baseColumns.add("IVABIM", Types.DECIMAL);
		baseColumns.add("IVAPOR", Types.DECIMAL);
		baseColumns.add("IVAIMP", Types.DECIMAL);
		baseColumns.add("RECBIM", Types.DECIMAL);
		baseColumns.add("RECPOR", Types.DECIMAL);
		baseColumns.add("RECIMP", Types.DECIMAL);
		baseColumns.add("TOTAL", Types.DECIMAL);
		baseColumns.add("TICKETINI", Types.INTEGER);
		baseColumns.add("TICKETFIN", Types.INTEGER);
		baseColumns.add("PAGOCLAVE", Types.CHAR);
		baseColumns.add("PAGODESC", Types.CHAR);
		baseColumns.add("IVANUL", Types.BIT);
		
		fullColumns.add("CODIGO", Types.CHAR);
		fullColumns.add("IDFACTURA", Types.CHAR);
		fullColumns.add("TIPOFAC", Types.CHAR);
		fullColumns.add("TIPOPER", Types.CHAR);
		fullColumns.add("TIPOREG", Types.CHAR);
		fullColumns.add("SERIE", Types.CHAR);
		fullColumns.add("NUMERO", Types.INTEGER);
		fullColumns.add("CONTIP", Types.CHAR);
		fullColumns.add("CONCOD", Types.INTEGER);
		fullColumns.add("NOMBRE", Types.CHAR);
		fullColumns.add("DOCUMENTO", Types.CHAR);
		fullColumns.add("TIPONIF", Types.INTEGER);
		fullColumns.add("DNICIF", Types.CHAR);
		fullColumns.add("ISP", Types.BIT);
		fullColumns.add("INMUEBLE", Types.CHAR);
		fullColumns.add("REBU", Types.BIT);
		fullColumns.add("RECC", Types.CHAR);
		fullColumns.add("CODPAIS", Types.CHAR);
		fullColumns.add("CPOSTAL", Types.CHAR);
		fullColumns.add("FECHA", Types.DATE);
		fullColumns.add("FECHAOPE", Types.DATE);
		fullColumns.add("CAMBIO", Types.DECIMAL);
		fullColumns.add("BASEEX", Types.DECIMAL);
		fullColumns.add("GASTOSF", Types.DECIMAL);
		fullColumns.add("TICKETINI", Types.INTEGER);
		fullColumns.add("TICKETFIN", Types.INTEGER);
		fullColumns.add("PAGO", Types.DECIMAL);
		fullColumns.add("PAGOCLAVE", Types.CHAR);
		fullColumns.add("PAGODESC", Types.CHAR);
		// Suffixes 1 to 4 follow the numbered IVABIMn/DUABIMn columns the detail queries select.
		for (int p = 1; p <= 4; p++) {
			fullColumns.add("IVABIM" + p, Types.DECIMAL);
			fullColumns.add("IVAPOR" + p, Types.DECIMAL);
			fullColumns.add("IVAIMP" + p, Types.DECIMAL);
			fullColumns.add("RECBIM" + p, Types.DECIMAL);
			fullColumns.add("RECPOR" + p, Types.DECIMAL);
			fullColumns.add("RECIMP" + p, Types.DECIMAL);
		}
		fullColumns.add("IVANUL", Types.BIT);
	}
	
	public VatBookReport() {
		// Makes baseColumns the row type this session reports.
		setRowType(baseColumns);
	}
	
	@Override
	public void processArray(XArray params) throws SQLException {
		// Parameters are read positionally: start date, end date, table name, show-documents flag.
		// IVA369 series are never excluded on this path.
		Iterator it = params.iterator();
		XDate dateFrom = XDate.get(it.next());
		XDate dateTo = XDate.get(it.next());
		String tableName = (String) it.next();
		boolean showDocuments = (Boolean) it.next();
		assert !it.hasNext();
		generate(dateFrom, dateTo, tableName, showDocuments, false);
	}
	
	public void generate(XDate dateFrom, XDate dateTo, String tableName,
      boolean showDocuments, boolean excludeIva369) throws SQLException {
		// tableName must be set before close and loadIvaRequiv, because isIvaRep reads it and
		// throws AssertionError for any name other than IVAREP or IVASOP.
		this.tableName = tableName;
		withDocuments = showDocuments;
		// Clears queues and summaries and nulls every statement and query, so sources this run
		// does not open stay null and are skipped later.
		close();
		loadIvaRequiv();
		VatBookQuery.checkDateRange(dateFrom, dateTo);
		queryPriorPeriod(dateFrom);
		openInvoiceQuery(dateFrom, dateTo, excludeIva369);
		openDuaDetailQuery(dateFrom, dateTo);
		openPaymentDetailQuery(dateFrom, dateTo);
		// Must run after queryPriorPeriod, because it executes the statements that method
		// prepared.
		countRows();
	}
	
	private void loadIvaRequiv() throws SQLException {
		// For IVAREP the flag is always false. Otherwise it is the negation of REQUIV in PARIVA
		// row CODIGO=1, and it decides both the label of the second summary and whether RECBIM
		// bases are added into TOTAL.
		if (isIvaRep())
			ivaNoDeducible = false;
		else
			try (Statement st = createStatement()) {
				ResultSet rs = st.executeQuery("SELECT REQUIV"
								+ " FROM PARIVA WHERE CODIGO=1");
				rs.next();
				ivaNoDeducible = !rs.getBoolean("REQUIV");
			}
	}
	
	// Prepares the queries for the year up to the day before dateFrom,
	// used to continue the row numbering.
	private void queryPriorPeriod(XDate dateFrom) {
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTime(dateFrom);
		
		// When the range starts on the first of January, nothing comes before it. The prior
		// statements stay null and countRows starts at 1.
		if (cal.get(Calendar.DAY_OF_MONTH) == 1
				&& cal.get(Calendar.MONTH) == Calendar.JANUARY)
			return;
		
		// Steps back one day for the end bound, then rewinds the same calendar to the first of
		// January of that year. For a dateFrom on the 15th of a month, this gives the first of
		// January through the 14th of that month.
		cal.add(Calendar.DAY_OF_MONTH, -1);
		XDate dateTo = new XDate(cal);
		cal.set(Calendar.DAY_OF_MONTH, 1);
		cal.set(Calendar.MONTH, Calendar.JANUARY);
		XDate theDateFrom = new XDate(cal);
		
		openIvaSummaryQuery(theDateFrom, dateTo);
		openDuaQuery(theDateFrom, dateTo);
		openPaymentQuery(theDateFrom, dateTo);
	}

	private void openIvaSummaryQuery(XDate dateFrom, XDate dateTo) {
		// Derives the series table from the book table: "IVAREP" gives "IVASREP" and "IVASOP"
		// gives "IVASSOP".
		String summaryTableName = "IVAS" + tableName.substring(3);
		StringBuilder sb = new StringBuilder();
		// countRows reads these four columns by position 1 to 4, so their order and count must
		// stay in step with that loop.
		sb.append("SELECT BASEEX+GASTOSF,IVABIM1,IVABIM2,IVABIM3 ");
		sb.append("FROM " + tableName + "," + summaryTableName + " S");
		if (isIvaRep())
			sb.append(",IVANUL N");
		sb.append(" WHERE SERIE=S.CODIGO");
		if (isIvaRep()) {
			// The *= joins keep invoices that have no IVANUL match, and N.ANYO=NULL then keeps
			// only those, so annulled invoices are left out of the count.
			sb.append(" AND ANYO*=N.ANYO AND SERIE*=N.SERIE");
			sb.append(" AND NUMERO*=N.NUMERO AND N.ANYO=NULL");
		}
		sb.append(" AND S.TIPOFAC<>'D'");
		if (!isIvaRep())
			sb.append(" AND (S.TIPOPER<>'X' OR NOT S.DUA)");
		sb.append(" ORDER BY FECHAREG,ANYO,SERIE,NUMERO");
		sb.append(" INDEX FECHAREG>'" + dateFrom);
		sb.append("',FECHAREG<'" + dateTo + "'");
		ivaStatement = prepare(sb.toString());
	}
	
	private void openDuaQuery(XDate dateFrom, XDate dateTo) {
		if (isIvaRep())
			return;
		StringBuilder sb = new StringBuilder();
		// Same four-column layout as the invoice summary, so countRows can read both statements
		// with one loop.
		sb.append("SELECT DUABASEEX,DUABIM1,DUABIM2,DUABIM3 ");
		sb.append("FROM IVASOP,IVASSOP S WHERE SERIE=S.CODIGO ");
		sb.append("AND S.TIPOPER='X' AND S.DUA ");
		sb.append("ORDER BY DUAFECHAREG,ANYO,SERIE,NUMERO ");
		sb.append("INDEX DUAFECHAREG>'" + dateFrom);
		sb.append("',DUAFECHAREG<'" + dateTo + "'");
		duaStatement = prepare(sb.toString());
	}
	
	private void openPaymentQuery(XDate dateFrom, XDate dateTo) {
		if (isIvaRep())
			return;
		StringBuilder sb = new StringBuilder();
		// Only the row count matters: each RECC payment row becomes one numbered output row.
		sb.append("SELECT CODIGO FROM PAGOS,PAGOSIVA P,IVASOP I ");
		sb.append("WHERE CODIGO=P.PAGO ");
		sb.append("AND P.ANYO=I.ANYO AND P.SERIE=I.SERIE ");
		sb.append("AND P.NUMERO=I.NUMERO AND I.RECC ");
		sb.append("ORDER BY FECHAPAG,CODIGO ");
		sb.append("INDEX FECHAPAG>'" + dateFrom + "',");
		sb.append("FECHAPAG<'" + dateTo + "'");
		paymentStatement = prepare(sb.toString());
	}

	private void openInvoiceQuery(XDate dateFrom, XDate dateTo,
      boolean excludeIva369) throws SQLException {
		String summaryTableName = "IVAS" + tableName.substring(3);
		StringBuilder sb = new StringBuilder();
		
		sb.append("SELECT SERIE,NUMERO,FECHAREG,");
		sb.append("DOCUMENTO,FECHADOC,FECHAOPE,CONTIP,CONCOD,");
		sb.append("C.NOMBREF,C.TIPONIF,C.DNICIF,C.CODPAIS,C.CPOSTAL,");
		sb.append("S.TIPOFAC,S.TIPOPER,S.TIPOREG,S.INMUEBLE,");
		sb.append("DUANUMERO,DUAFECHA,CAMBIO,BASEEX,GASTOSF");
		
		// IVAREP rows carry REBU, ticket range and N.ANYO, and IVASOP rows carry RECC and ISP.
		// buildInvoiceRow reads exactly these per table.
		if (isIvaRep())
			sb.append(",S.REBU");
		else
			sb.append(",RECC,S.ISP");
		
		for (int p = 1; p <= 4; p++) {
			sb.append(",IVABIM" + p);
			sb.append(",IVAPOR" + p);
			sb.append(",IVAIMP" + p);
			sb.append(",RECBIM" + p);
			sb.append(",RECPOR" + p);
			sb.append(",RECIMP" + p);
		}
		
		if (isIvaRep())
			sb.append(",TICKETINI,TICKETFIN,N.ANYO");
		sb.append(" FROM " + tableName + "," + summaryTableName + " S,CONTACTOS C");
		if (isIvaRep())
			sb.append(",IVANUL N");
		sb.append(" WHERE SERIE=S.CODIGO");
		sb.append(" AND CONTIP=C.TIPO AND CONCOD=C.CODIGO ");
		
		// These outer joins leave N.ANYO null for invoices that are not in IVANUL. buildInvoiceRow
		// uses a non-null N.ANYO to mark the row as annulled.
		if (isIvaRep()) {
			sb.append(" AND ANYO*=N.ANYO AND SERIE*=N.SERIE");
			sb.append(" AND NUMERO*=N.NUMERO");
		}
		sb.append(" AND S.TIPOFAC<>'D'");
		if (isIvaRep()) {
			// The excludeIva369 flag has effect only for IVAREP.
			if (excludeIva369)
				sb.append(" AND S.IVA369=NULL");
		} else
			sb.append(" AND (S.TIPOPER<>'X' OR NOT S.DUA)");
		
		sb.append(" ORDER BY FECHAREG,ANYO,SERIE,NUMERO");
		sb.append(" INDEX FECHAREG>'" + dateFrom + "'");
		sb.append(",FECHAREG<'" + dateTo + "'");
		ivaQuery = createQuery(sb.toString());
		// Runs the query at once so that selectEarliestRow can look at its first row.
		ivaQuery.run();
	}
	
	private void openDuaDetailQuery(XDate dateFrom, XDate dateTo)
      throws SQLException {
		if (isIvaRep())
			return;
		
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT SERIE,NUMERO,DUAFECHA,DUAFECHAREG,");
		sb.append("FECHADOC,FECHAOPE,CONTIP,CONCOD,");
		sb.append("C.NOMBREF,C.TIPONIF,C.DNICIF,C.CODPAIS,C.CPOSTAL,");
		sb.append("S.TIPOFAC,S.TIPOPER,S.TIPOREG,S.ISP,S.INMUEBLE,");
		sb.append("RECC,DUANUMERO,DUABASEEX");
		
		for (int p = 1; p <= 4; p++) {
			sb.append(",DUABIM" + p);
			sb.append(",DUAPOR" + p);
			sb.append(",DUAIMP" + p);
		}
		
		sb.append(" FROM IVASOP,IVASSOP S,CONTACTOS C ");
		sb.append("WHERE SERIE=S.CODIGO ");
		sb.append("AND CONTIP=C.TIPO AND CONCOD=C.CODIGO ");
		// Selects exactly the series the invoice query excludes for IVASOP, and dates them by
		// DUAFECHAREG rather than FECHAREG.
		sb.append("AND S.TIPOPER='X' AND S.DUA ");
		sb.append("ORDER BY DUAFECHAREG,ANYO,SERIE,NUMERO ");
		sb.append("INDEX DUAFECHAREG>'" + dateFrom + "'");
		sb.append(",DUAFECHAREG<'" + dateTo + "'");
		
		duaQuery = createQuery(sb.toString());
		duaQuery.run();
	}

	private void openPaymentDetailQuery(XDate dateFrom, XDate dateTo)
      throws SQLException {
		if (isIvaRep())
			return;
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT IMPORTE,FECHAPAG,BANCO,");
		sb.append("I.SERIE,I.NUMERO,I.DOCUMENTO,I.CONTIP,I.CONCOD,");
		sb.append("C.NOMBREF,C.TIPONIF,C.DNICIF,C.CODPAIS,C.CPOSTAL,");
		sb.append("B.IBAN,B.ENTIDAD,B.SUCURSAL,B.DCONTROL,B.NCUENTA,");
		sb.append("T.SERIE,T.NUMERO ");
		sb.append("FROM PAGOS,PAGOSIVA P,IVASOP I,");
		sb.append("CONTACTOS C,BANCOS B,PAGOSTAL T ");
		sb.append("WHERE CODIGO=P.PAGO ");
		sb.append("AND P.ANYO=I.ANYO AND P.SERIE=I.SERIE ");
		sb.append("AND P.NUMERO=I.NUMERO ");
		sb.append("AND I.CONTIP=C.TIPO AND I.CONCOD=C.CODIGO ");
		// The *= join on PAGOSTAL keeps payments that have no cheque, leaving T.SERIE null.
		// buildPaymentRow relies on that to choose between account and cheque.
		sb.append("AND BANCO=B.CODIGO AND CODIGO*=T.PAGO ");
		sb.append("AND I.RECC ");
		sb.append("ORDER BY FECHAPAG,CODIGO INDEX ");
		sb.append("FECHAPAG>'" + dateFrom + "',");
		sb.append("FECHAPAG<'" + dateTo + "'");
		paymentQuery = createQuery(sb.toString());
		paymentQuery.run();
	}

	// Starting row number: one past the rows the prior period would produce.
	private void countRows() throws SQLException {
		rowNumber = 1;
		for (PreparedStatement st : new PreparedStatement[]
							{ivaStatement, duaStatement})
			if (st != null) {
				// Each prior row counts one per nonzero amount among its four selected columns, or
				// one if all are zero. For example, 0, 100, 50 and 0 add 2, while 0, 0, 0 and 0
				// add 1.
				ResultSet rs = st.executeQuery();
				while (rs.next()) {
					int rowNumber0 = rowNumber;
					for (int p = 1; p <= 4; p++)
						if (rs.getBigDecimal(p).signum() != 0)
							rowNumber++;
					if (rowNumber0 == rowNumber)
						rowNumber++;
				}
			}
		if (paymentStatement != null) {
			ResultSet rs = paymentStatement.executeQuery();
			// Each prior RECC payment adds exactly one row number.
			while (rs.next())
				rowNumber++;
		}
	}
	
	private boolean isIvaRep() {
		if (tableName.equals("IVAREP"))
			return true;
		if (tableName.equals("IVASOP"))
			return false;
		throw new AssertionError();
	}

	private SQLRow buildInvoiceRow(SQLQuery q) {
		// q must be ivaQuery or duaQuery. DUA rows take their amounts from the DUA columns, CAMBIO
		// becomes 1, and GASTOSF and every recargo base and amount become zero.
		boolean isIva = q == ivaQuery;
		assert isIva || q == duaQuery;
		boolean isIvaNul = isIva && isIvaRep()
						&& ivaQuery.get("N.ANYO") != null;
		
		SQLRow r = new SQLRow(fullColumns);
		String codigo = q.get("SERIE") + "." + q.get("NUMERO");
		String tipoFac = q.getString("S.TIPOFAC");

		XDate fechaOpe = q.getDate("FECHAOPE");
		// Falls back to the document date when the operation date is null.
		if (fechaOpe == null)
			fechaOpe = q.getDate("FECHADOC");

		r.set("CODIGO", codigo);
		r.set("IDFACTURA", q.get(isIva ? "DOCUMENTO" : "DUANUMERO"));
		r.set("TIPOFAC", tipoFac);
		r.set("TIPOPER", q, "S.TIPOPER");
		r.set("TIPOREG", q, "S.TIPOREG");
		r.set("SERIE", q);
		r.set("NUMERO", q);
		r.set("CONTIP", q);
		r.set("CONCOD", q);
		r.set("NOMBRE", q, "C.NOMBREF");
		r.set("TIPONIF", q, "C.TIPONIF");
		r.set("DNICIF", q, "C.DNICIF");
		r.set("IVANUL", isIvaNul);
		
		if (isIvaRep())
			r.set("REBU", q, "S.REBU");
		else {
			r.set("ISP", q, "S.ISP");
			// RECC is set to "F" only when the flag is true, so non-RECC invoices leave it null.
			// Payment rows use "P".
			if (q.getBoolean("RECC"))
				r.set("RECC", "F");
		}
		
		r.set("INMUEBLE", q, "S.INMUEBLE");
		r.set("CODPAIS", q, "C.CODPAIS");
		r.set("CPOSTAL", q, "C.CPOSTAL");

		r.set("FECHA", q, isIva ? "FECHAREG" : "DUAFECHAREG");
		r.set("FECHAOPE", fechaOpe);

		r.set("CAMBIO", isIva ? q.get("CAMBIO") : DecimalConstants.ONE);
		if (isIvaNul) {
			r.set("BASEEX", DecimalConstants.ZERO);
			r.set("GASTOSF", DecimalConstants.ZERO);
		} else {
			r.set("BASEEX", q, isIva ? "BASEEX" : "DUABASEEX");
			r.set("GASTOSF", isIva ? q.get("GASTOSF") : DecimalConstants.ZERO);
		}
		
		for (int p = 1; p <= 4; p++) {
			r.set("IVAPOR" + p, q, (isIva ? "IVAPOR" : "DUAPOR") + p);
			r.set("RECPOR" + p,
				isIva ? q.get("RECPOR" + p) : DecimalConstants.ZERO);

			if (isIvaNul) {
				r.set("IVABIM" + p, DecimalConstants.ZERO);
				r.set("IVAIMP" + p, DecimalConstants.ZERO);
				r.set("RECBIM" + p, DecimalConstants.ZERO);
				r.set("RECIMP" + p, DecimalConstants.ZERO);
			} else {
				r.set("IVABIM" + p, q, (isIva ? "IVABIM" : "DUABIM") + p);
				r.set("IVAIMP" + p, q, (isIva ? "IVAIMP" : "DUAIMP") + p);
				r.set("RECBIM" + p, isIva
					? q.get("RECBIM" + p)
					: DecimalConstants.ZERO);
				r.set("RECIMP" + p, isIva
					? q.get("RECIMP" + p)
					: DecimalConstants.ZERO);
			}
		}
		
		// Ticket invoices get a one-ticket or a from/to label, depending on whether TICKETINI
		// equals TICKETFIN, using null-aware equality. Other rows with a DUANUMERO get a DUA
		// label, and the rest leave DOCUMENTO null.
		if (tipoFac.equals("T")) {
			Integer ticketIni = q.getInteger("TICKETINI");
			Integer ticketFin = q.getInteger("TICKETFIN");
			String tickets;
			if (lib.util.ObjectUtil.equal(ticketIni, ticketFin))
				tickets = "Ticket: " + ticketIni;
			else
				tickets = "Tickets: desde " + ticketIni + " hasta " + ticketFin;
			r.set("DOCUMENTO", tickets);
			r.set("TICKETINI", ticketIni);
			r.set("TICKETFIN", ticketFin);
		}
		else if (q.get("DUANUMERO") != null)
			r.set("DOCUMENTO", "DUA:  " + q.getDate("DUAFECHA").getDMY() + "  "
							+ q.getString("DUANUMERO"));
		
		// TIPOFAC "X" flips the sign of every base and amount, but percentages and CAMBIO are not
		// changed.
		if (tipoFac.equals("X")) {
			negateColumn(r, "BASEEX");
			negateColumn(r, "GASTOSF");
			for (int p = 1; p <= 4; p++) {
				negateColumn(r, "IVABIM" + p);
				negateColumn(r, "IVAIMP" + p);
				negateColumn(r, "RECBIM" + p);
				negateColumn(r, "RECIMP" + p);
			}
		}
		
		// Moves q on, so the next selectEarliestRow sees the following row of this source.
		q.next();
		return r;
	}

	private SQLRow buildPaymentRow() {
		SQLRow r = new SQLRow(fullColumns);

		String paymentSerie = paymentQuery.getString("I.SERIE"), desc;
		Integer paymentNumero = paymentQuery.getInteger("I.NUMERO");
		String paymentCodigo = paymentSerie + "." + paymentNumero;

		r.set("CODIGO", paymentCodigo);
		r.set("IDFACTURA", paymentQuery.get("I.DOCUMENTO"));
		r.set("SERIE", paymentSerie);
		r.set("NUMERO", paymentNumero);
		r.set("CONTIP", paymentQuery, "I.CONTIP");
		r.set("CONCOD", paymentQuery, "I.CONCOD");
		r.set("NOMBRE", paymentQuery, "C.NOMBREF");
		r.set("TIPONIF", paymentQuery, "C.TIPONIF");
		r.set("DNICIF", paymentQuery, "C.DNICIF");

		r.set("RECC", "P");
		r.set("CODPAIS", paymentQuery, "C.CODPAIS");
		r.set("CPOSTAL", paymentQuery, "C.CPOSTAL");

		r.set("FECHA", paymentQuery, "FECHAPAG");
		r.set("CAMBIO", DecimalConstants.ONE);
		r.set("PAGO", paymentQuery, "IMPORTE");

		Integer banco = paymentQuery.getInteger("BANCO");
		String chequeSerie = paymentQuery.getString("T.SERIE");
		Integer chequeNumero = paymentQuery.getInteger("T.NUMERO");

		// The payment key comes from the joins: no bank gives "O" (cash), a bank with no PAGOSTAL
		// cheque gives "C" with the account label, and otherwise "T" with bank-series-number.
		if (banco == null) {
			r.set("PAGOCLAVE", "O");
			desc = "EFECTIVO";
			r.set("PAGODESC", desc);
			r.set("DOCUMENTO", "RECC Efectivo");
		} else if (chequeSerie == null) {
			desc = bankAccountLabel();
			r.set("PAGOCLAVE", "C");
			r.set("PAGODESC", desc);
			r.set("DOCUMENTO", "RECC Cuenta: " + desc);
		} else {
			desc = banco + "-" + chequeSerie + "-" + chequeNumero;
			r.set("PAGOCLAVE", "T");
			r.set("PAGODESC", desc);
			r.set("DOCUMENTO", "RECC Cheque: " + desc);
		}

		// Advances the payment source, just as buildInvoiceRow does for its query.
		paymentQuery.next();

		return r;
	}
	
	private void negateColumn(SQLRow r, String column) {
		// Assumes the column is non-null, which holds for the amounts buildInvoiceRow sets from
		// queries or from constants.
		r.set(column, r.getBigDecimal(column).negate());
	}

	private String bankAccountLabel() {
		String iban = paymentQuery.getString("B.IBAN");
		// A null IBAN becomes "????". An IBAN longer than 4 characters is used alone; otherwise
		// the prefix has the four account parts appended, with nulls taken as empty.
		if (iban == null)
			iban = "????";
		if (iban.length() > 4)
			return iban;
		return iban + stringOrEmpty("B.ENTIDAD")
						+ stringOrEmpty("B.SUCURSAL")
						+ stringOrEmpty("B.DCONTROL")
						+ stringOrEmpty("B.NCUENTA");
	}

	private String stringOrEmpty(String columnLabel) {
		String s = paymentQuery.getString(columnLabel);
		return s == null ? "" : s;
	}

	private boolean isEarliest(XDate f1, XDate f2, XDate f3) {
		// True when f1 exists and is not later than either other date that exists. Ties resolve in
		// call order: invoice, then DUA, then payment.
		return f1 != null
				&& (f2 == null || f1.compareTo(f2) <= 0)
				&& (f3 == null || f1.compareTo(f3) <= 0);
	}
	
	private SQLRow selectEarliestRow() {
		// Each date is taken from the current row of a source that still has rows. A null date
		// means the source is absent or exhausted.
		XDate ivaDate = (ivaQuery != null && ivaQuery.hasNext())
				? ivaQuery.getDate("FECHAREG") : null;
		XDate duaDate = (duaQuery != null && duaQuery.hasNext())
				? duaQuery.getDate("DUAFECHAREG") : null;
		XDate paymentDate = (paymentQuery != null && paymentQuery.hasNext())
				? paymentQuery.getDate("FECHAPAG") : null;
		
		if (ivaDate == null && duaDate == null && paymentDate == null)
			return null;
		else if (isEarliest(ivaDate, duaDate, paymentDate))
			return buildInvoiceRow(ivaQuery);
		else if (isEarliest(duaDate, ivaDate, paymentDate))
			return buildInvoiceRow(duaQuery);
		else if (isEarliest(paymentDate, duaDate, ivaDate))
			return buildPaymentRow();
		else
			throw new AssertionError();
	}
	
	private BigDecimal convertedAmount(SQLRow r, String columnPrefix) {
		BigDecimal c = r.getBigDecimal(columnPrefix),
			exchangeRate = r.getBigDecimal("CAMBIO");

		// Compared with compareTo, so 1.00 also counts as no conversion. For example, 10.00 at
		// rate 1.2345 is 12.345000, which rounds HALF_UP to 12.35.
		if (exchangeRate.compareTo(DecimalConstants.ONE) != 0)
			c = c.multiply(exchangeRate)
					.setScale(2, RoundingMode.HALF_UP);

		return c;
	}
	
	private BigDecimal ivaAmount(SQLRow r, String tipo, int p) {
		BigDecimal exchangeRate = r.getBigDecimal("CAMBIO");
		// At rate 1 the stored amount is used as is. Otherwise the amount is recomputed from the
		// converted base: 12.35 at 21 gives 259.35, divided by 100 and rounded to two places gives
		// 2.59.
		if (exchangeRate.compareTo(DecimalConstants.ONE) == 0)
			return r.getBigDecimal(tipo + "IMP" + p);
		else
			return convertedAmount(r, tipo + "BIM" + p)
       			.multiply(r.getBigDecimal(tipo + "POR" + p))
       			.divide(DecimalConstants.HUNDRED, 2, RoundingMode.HALF_UP);
	}
	
	private void accumulate(TreeMap summary, BigDecimal bim, BigDecimal por,
      BigDecimal imp) {
		// Totals are kept only when documents are shown, so without them no summary rows are ever
		// emitted.
		if (!withDocuments)
			return;

		// The first entry for a percentage stores bim and imp as given, even null (the base row
		// passes a null amount). Later nulls leave the running sums unchanged.
		BigDecimal[] total = (BigDecimal[]) summary.get(por);
		if (total == null)
			summary.put(por, new BigDecimal[]{bim, imp});
		else {
			if (bim != null)
				total[0] = total[0] == null ? bim : total[0].add(bim);
			if (imp != null)
				total[1] = total[1] == null ? imp : total[1].add(imp);
		}
	}
	
	private void flushSummary(TreeMap summary, String s) {
		// Emits one summary row per percentage in ascending key order, then clears the map so the
		// next call at end of input emits nothing.
		for (Map.Entry e : (Set<Map.Entry>) summary.entrySet()) {
			SQLRow r = newRow();
			BigDecimal[] bims = (BigDecimal[]) e.getValue();
			r.set("NOMBRE", s);
			r.set("IVABIM", bims[0]);
			r.set("IVAPOR", e.getKey());
			r.set("IVAIMP", bims[1]);
			output.enqueue(r);
		}
		summary.clear();
	}
	
	private void emitRows() {
		SQLRow src = selectEarliestRow();
		
		if (src == null) {
			// With every source exhausted, both summaries are flushed if either has entries, and
			// an empty queue then makes fetchRow return null.
			if (!ivaSummary.isEmpty() || !recargoSummary.isEmpty()) {
				flushSummary(ivaSummary, "% de IVA");
				flushSummary(recargoSummary, ivaNoDeducible
          ? "% de IVA No Deducible"
          : "% de Recargo de Equivalencia");
			}
			return;
		}
		
		SQLRow r = newRow();
		// The first row of an entry carries the header fields and takes the next row number.
		r.set("NUMERO", rowNumber++);
		r.set("FECHA", src);
		r.set("FECHAOPE", src);
		r.set("CONTIP", src);
		r.set("CONCOD", src);
		r.set("NOMBRE", src);
		r.set("TIPONIF", src);
		r.set("DNICIF", src);
		r.set("ISP", src);
		r.set("INMUEBLE", src);
		r.set("REBU", src);
		r.set("RECC", src);
		r.set("CODPAIS", src);
		r.set("CPOSTAL", src);
		r.set("CODIGO", src);
		r.set("IDFACTURA", src);
		r.set("TIPOFAC", src);
		r.set("TIPOPER", src);
		// With documents shown, the header row leaves DOCUMENTO empty and the text goes on the
		// entry's second row instead, as below.
		r.set("DOCUMENTO", withDocuments ? null : src.get("DOCUMENTO"));
		r.set("TICKETINI", src);
		r.set("TICKETFIN", src);
		r.set("IVANUL", src);
		
		BigDecimal paymentAmount = src.getBigDecimal("PAGO");
		// Only payment rows set PAGO. A payment entry is a single row whose TOTAL is the payment
		// amount, plus a blank row holding DOCUMENTO when documents are shown.
		if (paymentAmount != null) {
			r.set("TOTAL", paymentAmount);
			r.set("PAGOCLAVE", src);
			r.set("PAGODESC", src);
			output.enqueue(r);
			if (withDocuments) {
				output.enqueue(newRow());
				((SQLRow) output.get(1)).set("DOCUMENTO", src);
			}
			return;
		}
		
		BigDecimal total = DecimalConstants.ZERO;
		// Exempt base plus expenses, after conversion. If nonzero it fills the header row, is
		// recorded under percentage zero and starts the total.
		BigDecimal bim0 = convertedAmount(src, "BASEEX")
			.add(convertedAmount(src, "GASTOSF"));
		
		if (bim0.signum() != 0) {
			r.set("IVABIM", bim0);
			output.enqueue(r);
			r = null;
			total = bim0;
			accumulate(ivaSummary, bim0, DecimalConstants.ZERO, null);
		}
		
		for (int p = 1; p <= 4; p++) {
			BigDecimal bim = convertedAmount(src, "IVABIM" + p),
				bimRec = convertedAmount(src, "RECBIM" + p);
			if (bim.signum() != 0 || bimRec.signum() != 0) {
				BigDecimal por = src.getBigDecimal("IVAPOR" + p),
					porRec = src.getBigDecimal("RECPOR" + p),
					imp = ivaAmount(src, "IVA", p),
					impRec = ivaAmount(src, "REC", p);
				// A rate row after the header gets CODIGO, and gets a new row number only when its
				// VAT base is nonzero. A recargo-only row stays unnumbered.
				if (r == null) {
					r = newRow();
					r.set("CODIGO", src);
					if (bim.signum() != 0)
						r.set("NUMERO", rowNumber++);
				}

				if (bim.signum() != 0) {
					r.set("IVABIM", bim);
					r.set("IVAPOR", por);
					r.set("IVAIMP", imp);
					accumulate(ivaSummary, bim, por, imp);
				}

				if (bimRec.signum() != 0) {
					r.set("RECBIM", bimRec);
					r.set("RECPOR", porRec);
					r.set("RECIMP", impRec);
					accumulate(recargoSummary, bimRec, porRec, impRec);
				}
				
				if (bim.signum() != 0 || bimRec.signum() != 0) {
					output.enqueue(r);
					r = null;
					// For example, base 100, amount 21 and recargo amount 5.20 add 126.20. When
					// ivaNoDeducible is set, the recargo base 100 is added too, giving 226.20.
					total = total.add(bim).add(imp).add(impRec);
					if (ivaNoDeducible)
						total = total.add(bimRec);
				}
			}
		}
		
		// The header was never queued because every base was zero. It is queued with a zero base
		// unless the entry is annulled.
		if (r != null) {
			if (!r.getBoolean("IVANUL"))
				r.set("IVABIM", DecimalConstants.ZERO);
			output.enqueue(r);
		}
		
		// The last row of the entry carries the total, except for annulled entries, whose total is
		// left unset.
		if (!((SQLRow) output.getLast()).getBoolean("IVANUL"))
			((SQLRow) output.getLast()).set("TOTAL", total);
		
		if (withDocuments && !src.isNull("DOCUMENTO")) {
			// DOCUMENTO always goes on the entry's second row, and a blank row is added first when
			// the entry produced only one row.
			if (output.size() == 1)
				output.enqueue(newRow());
			((SQLRow) output.get(1)).set("DOCUMENTO", src);
		}
	}
	
	@Override
	public SQLRow fetchRow() {
		// Refills the queue with the next entry's rows only when the previous entry is fully
		// handed out.
		if (output.isEmpty())
			emitRows();
		SQLRow r = null;
		if (!output.isEmpty()) {
			r = (SQLRow) output.removeFirst();
			// RESTO counts this row and those still queued for the same entry. An entry of three
			// rows gets 3, 2 and 1.
			r.set("RESTO", output.size() + 1);
		}
		return r;
	}
	
	@Override
	public void close() throws SQLException {
		// Also resets the summaries, so a new generate never reuses totals from an earlier run.
		// rowNumber is reset by countRows instead.
		output.clear();
		ivaSummary.clear();
		recargoSummary.clear();
		closeQuietly(ivaStatement);
		ivaStatement = null;
		closeQuietly(duaStatement);
		duaStatement = null;
		closeQuietly(paymentStatement);
		paymentStatement = null;
		closeQuietly((AutoCloseable) ivaQuery);
		ivaQuery = null;
		closeQuietly((AutoCloseable) duaQuery);
		duaQuery = null;
		closeQuietly((AutoCloseable) paymentQuery);
		paymentQuery = null;
	}
}
