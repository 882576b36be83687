/*
 * Builds a two-pass tax-model report over one connection. A setup whose first element has more
 * than four fields runs the build pass, which reads the IVAREP and IVASOP invoice rows, the DUA
 * rows of IVASOP and, when asked, collections, payments and cash-basis retention payments. It
 * folds their amounts into one temporary #CONSUMOS row per contact and flag combination, and can
 * list each counted document in #FACTURAS. A four-field setup runs the summary pass: openSummary
 * selects the #CONSUMOS rows whose group totals pass the limits, and fetchRow streams them, each
 * followed by its #FACTURAS documents. Model flags, withInvoices and the lazily prepared
 * statements live in fields, so processArray must run before fetchRow.
 */
package app.accounting;

import client.jdbc.DatabaseCopier;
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

import lib.util.XArray;
import lib.util.XDate;

public class TaxModelReport extends DatabaseCopier {

	/**
	 * Plain statement opened at the start of each build pass; readEquivalence and both CREATE
	 * TABLE calls use it, so it must exist before they run.
	 */
	private Statement statement;
	/**
	 * Source queries of the build pass. One stays null when the requested contact type does not
	 * need it, and kindOf and the row helpers tell the sources apart by comparing references
	 * against these fields.
	 */
	private SQLQuery repQuery,sopQuery,duaQuery,collectionQuery,paymentQuery;
	private SQLQuery summaryQuery,detailQuery;
	/**
	 * These statements and those on the next lines are prepared on first use, then closed and set
	 * to null by close, so each pass prepares them again.
	 */
	private PreparedStatement insertConsumoStatement,updateConsumoStatement;
	private PreparedStatement insertInvoiceStatement;
	private PreparedStatement contactStatement,clientMailStatement,consumoMatchStatement;
	/**
	 * Next CODIGO handed to a new #CONSUMOS row; close resets it to 1, so codes are unique only
	 * within one build pass.
	 */
	private int sequence;
	private ExistenceChecker filter;
	private CashBasisVatPayments retention;
	/**
	 * Set by setContactType and passed to the filter; both are null when the type is null or "S".
	 */
	private String typeTable,contactTable;
	private boolean filterEnabled;
	/**
	 * A null value turns acceptsRow into a pass-through; processArray sets it to null when one
	 * contact type and number are requested.
	 */
	private XArray filterValues;
	/**
	 * model347 and model349 are never both true; readModel clears both, then sets at most one.
	 */
	private boolean model347,model349,withInvoices;
	/**
	 * True when PARIVA code 1 has REQUIV off; received invoices then also add their RECBIM bases
	 * to the amount.
	 */
	private boolean noEquivalence;
	private GregorianCalendar calendar;
	/**
	 * Cached result of the FACMAIL column check; null means not checked yet, and close keeps the
	 * cached value.
	 */
	private Boolean mailByClient;

	/**
	 * Both limits apply only when model347 is set: openSummary uses the first as the money limit
	 * and the second as the cash limit on EFECTIVO.
	 */
	private final static BigDecimal threshold = new BigDecimal("3005.06");
	private final static BigDecimal cashThreshold = BigDecimal.valueOf(6000L);

	/**
	 * One row object reused by every fetchRow call, so a caller that keeps a returned row sees it
	 * overwritten by the next call.
	 */
	private final SQLRow row = new SQLRow(resultRowType);

	private static final SQLRowType resultRowType;
	private static final String columns;

	static {
		resultRowType = new SQLRowType();
		resultRowType.add("TIPO",Types.CHAR);
		resultRowType.add("NOMBREF",Types.CHAR);
		resultRowType.add("NOMBREC",Types.CHAR);
		resultRowType.add("DOMICILIO",Types.CHAR);
		resultRowType.add("DOMICILIO2",Types.CHAR);
		resultRowType.add("CPOSTAL",Types.CHAR);
		resultRowType.add("POBLACION",Types.CHAR);
		resultRowType.add("PROVINCIA",Types.CHAR);
		resultRowType.add("PAIS",Types.CHAR);
		resultRowType.add("EMAIL",Types.CHAR);
		resultRowType.add("DNICIF",Types.CHAR);
		resultRowType.add("TIPONIF",Types.INTEGER);
		resultRowType.add("RECC",Types.BIT);
		resultRowType.add("ISP",Types.BIT);
		resultRowType.add("SERVICIOS",Types.BIT);
		resultRowType.add("CODPAIS",Types.CHAR);
		resultRowType.add("CONSUMO",Types.DECIMAL);
		resultRowType.add("CONSUMO1",Types.DECIMAL);
		resultRowType.add("CONSUMO2",Types.DECIMAL);
		resultRowType.add("CONSUMO3",Types.DECIMAL);
		resultRowType.add("CONSUMO4",Types.DECIMAL);
		resultRowType.add("ALQUILER",Types.DECIMAL);
		resultRowType.add("ALQUILER1",Types.DECIMAL);
		resultRowType.add("ALQUILER2",Types.DECIMAL);
		resultRowType.add("ALQUILER3",Types.DECIMAL);
		resultRowType.add("ALQUILER4",Types.DECIMAL);
		resultRowType.add("TRANSMISION",Types.DECIMAL);
		resultRowType.add("TRANSMISION1",Types.DECIMAL);
		resultRowType.add("TRANSMISION2",Types.DECIMAL);
		resultRowType.add("TRANSMISION3",Types.DECIMAL);
		resultRowType.add("TRANSMISION4",Types.DECIMAL);
		resultRowType.add("EFECTIVO",Types.DECIMAL);
		resultRowType.add("TOTALRECC",Types.DECIMAL);
		// Columns are listed before the invoice fields are added, so the summary SELECT reads only
		// #CONSUMOS columns, while ANYO to IMPORTEFAC are filled from detailQuery.
		columns = resultRowType.enumColumns();
		resultRowType.add("ANYO",Types.INTEGER);
		resultRowType.add("SERIE",Types.CHAR);
		resultRowType.add("NUMERO",Types.INTEGER);
		resultRowType.add("FECHAREG",Types.DATE);
		resultRowType.add("DOCUMENTO",Types.CHAR);
		resultRowType.add("FECHADOC",Types.DATE);
		resultRowType.add("IMPORTEFAC",Types.DECIMAL);
	}

	public TaxModelReport() {}

	@Override
	public SQLRowType rowType(XArray setup) {
		// Setups whose first element has more than four fields use messageType; the compact
		// four-field setup returns the report rows typed by resultRowType.
		return isExtended((XArray)setup.get(0)) ? messageType : resultRowType;
	}

	/**
	 * Only the field count tells the two passes apart: 11 values (7, model, payment type, 3 flags)
	 * for the build pass, 4 for the summary pass.
	 */
	private boolean isExtended(XArray fields) {
		return fields.size() > 4;
	}

	@Override
	public void processArray(XArray outside) throws SQLException {
		assert outside.size() == 1;
		final XArray fields = (XArray)outside.get(0);
		final Iterator it = fields.iterator();
		// Resets every query, statement and the sequence before either pass. No temporary table is
		// dropped, so the summary pass reads the tables that an earlier build pass filled.
		close();
		if (isExtended(fields)) {
			final XDate fromDate = (XDate)it.next();
			final XDate toDate = (XDate)it.next();
			final String type = (String)it.next();
			final Integer poolNumber = (Integer)it.next();
			final String serie = (String)it.next();
			final XDate invFromDate = (XDate)it.next();
			final XDate invToDate = (XDate)it.next();
			// Consumes the model number between invToDate and paymentType; the read order must
			// match the setup layout exactly.
			readModel(it);
			final String paymentType = (String)it.next();
			assert model347 || paymentType == null;
			withInvoices = (Boolean)it.next();
			filterEnabled = (Boolean)it.next();
			filterValues = (XArray)it.next();
			assert !it.hasNext();
			// With a single contact chosen by type and number, the existence filter is switched
			// off for the whole pass.
			if (type != null && poolNumber != null) {
				assert !"S".equals(type);
				filterValues = null;
			}
			// La cadena de caracteres “paymentType” indica el tipo de pagos a
			// utilizar para calcular el efectivo.
			buildReport(fromDate,toDate,type,poolNumber,serie,invFromDate,invToDate,paymentType);
		} else {
			// Compact layout: model number, money limit, cash limit and withInvoices. withInvoices
			// must match the build pass, because detailQuery reads #FACTURAS.
			readModel(it);
			final BigDecimal moneyLimit = (BigDecimal)it.next();
			final BigDecimal cashLimit = (BigDecimal)it.next();
			withInvoices = (Boolean)it.next();
			assert !it.hasNext();
			openSummary(moneyLimit,cashLimit);
		}
	}

	/**
	 * A null number leaves both flags false, which gives the plain VAT listing; any number other
	 * than 347 or 349 throws an AssertionError even when assertions are disabled.
	 */
	private void readModel(final Iterator it) {
		model349 = false;
		model347 = false;
		final Integer number = (Integer)it.next();
		if (number != null) {
			if (number.intValue() == 347) {
				model347 = true;
			} else {
				if (number.intValue() != 349)
					throw new AssertionError();
				model349 = true;
			}
		}
	}

	private void buildReport(final XDate fromDate,final XDate toDate,
			String type,Integer poolNumber,String serie,
			final XDate invFromDate,final XDate invToDate,final String paymentType)
				throws SQLException {
		// "F" counts invoices whose payment form has F.TIPO 5 into EFECTIVO, "C" takes EFECTIVO
		// from collections and payments instead, and null adds no cash.
		assert paymentType == null || "F".equals(paymentType) || "C".equals(paymentType);
		final boolean familyPayment = "F".equals(paymentType);
		final boolean newCashPayment = "C".equals(paymentType);
		// Order matters: the statement is needed by readEquivalence and the table creation, and
		// #CONSUMOS must exist before any process method inserts into it.
		statement = createStatement();
		VatBookQuery.checkDateRange(fromDate,toDate);
		if (model347) loadRetention(toDate);
		readEquivalence();
		createConsumptionTable();
		// Si se piden los documentos usados en el cálculo, creamos #FACTURAS
		if (withInvoices) createInvoiceTable();
		setContactType(type);
		openQueries(fromDate,toDate,type,poolNumber,serie,invFromDate,invToDate);
		// Step numbers count only the queries actually opened, so with type "P" the SOP query is
		// reported as step 1.
		int index = 1;
		if (repQuery != null) processInvoices(index++,repQuery,familyPayment);
		if (sopQuery != null) processInvoices(index++,sopQuery,familyPayment);
		if (duaQuery != null) processInvoices(index++,duaQuery,familyPayment);
		if (newCashPayment) {
			openPaymentQueries(fromDate,toDate,type,poolNumber);
			if (collectionQuery != null) processCollections(collectionQuery);
			if (paymentQuery != null) processCollections(paymentQuery);
		}
		// Retention amounts go into TOTALRECC after the invoices, so they merge into the rows
		// already built, or create new "S" rows.
		if (model347) {
			processRetentions(fromDate,toDate,type,poolNumber);
		}
	}
	
	/**
	 * The helper is created and attached once and then reused; every model347 pass checks the cash
	 * criterion against toDate again.
	 */
	private void loadRetention(final XDate toDate) throws SQLException {
		if (retention == null) {
			retention = new CashBasisVatPayments();
			retention.attach(this);
		}
		retention.checkCashCriterion(toDate);
	}

	private void readEquivalence() throws SQLException {
		// Assumes PARIVA holds a row with CODIGO 1; the result of next is not checked before
		// reading REQUIV.
		final ResultSet rset = statement.executeQuery("SELECT REQUIV FROM PARIVA WHERE CODIGO=1");
		rset.next();
		noEquivalence = !rset.getBoolean("REQUIV");
	}

	/**
	 * The first UNIQUE key is the lookup order of findConsumoCode, and the second backs the
	 * summary ORDER BY TIPO,NOMBREF,CODIGO.
	 */
	private void createConsumptionTable() throws SQLException {
		statement.executeUpdate(
		"CREATE TABLE #CONSUMOS ("+
		"TIPO         CHAR NOT NULL,"+
		"CODIGO       INTEGER NOT NULL,"+
		"CONTIP       CHAR,"+
		"CONCOD       INTEGER,"+
		"NOMBREF      CHAR(40) NOT NULL,"+
		"NOMBREC      CHAR(40),"+
		"DOMICILIO    CHAR(40),"+
		"DOMICILIO2   CHAR(40),"+
		"CPOSTAL      CHAR(8),"+
		"POBLACION    CHAR(40),"+
		"PROVINCIA    CHAR(40),"+
		"PAIS         CHAR(40),"+
		"EMAIL        CHAR(120),"+
		"DNICIF       CHAR(15),"+
		"TIPONIF      INTEGER,"+
		"RECC         BIT NOT NULL,"+
		"ISP          BIT NOT NULL,"+
		"SERVICIOS    BIT NOT NULL,"+
		"CODPAIS      CHAR(2),"+
		"CONSUMO      DECIMAL(2) NOT NULL,"+
		"CONSUMO1     DECIMAL(2) NOT NULL,"+
		"CONSUMO2     DECIMAL(2) NOT NULL,"+
		"CONSUMO3     DECIMAL(2) NOT NULL,"+
		"CONSUMO4     DECIMAL(2) NOT NULL,"+
		"ALQUILER     DECIMAL(2) NOT NULL,"+
		"ALQUILER1    DECIMAL(2) NOT NULL,"+
		"ALQUILER2    DECIMAL(2) NOT NULL,"+
		"ALQUILER3    DECIMAL(2) NOT NULL,"+
		"ALQUILER4    DECIMAL(2) NOT NULL,"+
		"TRANSMISION  DECIMAL(2) NOT NULL,"+
		"TRANSMISION1 DECIMAL(2) NOT NULL,"+
		"TRANSMISION2 DECIMAL(2) NOT NULL,"+
		"TRANSMISION3 DECIMAL(2) NOT NULL,"+
		"TRANSMISION4 DECIMAL(2) NOT NULL,"+
		"EFECTIVO     DECIMAL(2) NOT NULL,"+
		"TOTALRECC    DECIMAL(2) NOT NULL,"+
		"PRIMARY KEY (TIPO,CODIGO),"+
		"UNIQUE (TIPO,DNICIF,CONTIP,CONCOD,RECC,ISP,SERVICIOS,CODIGO),"+
		"UNIQUE (TIPO,NOMBREF,CODIGO))");
	}

	/**
	 * One row per counted document, keyed by the owning #CONSUMOS TIPO and CODIGO plus the
	 * document key; a document seen twice for one owner would break the primary key.
	 */
	private void createInvoiceTable() throws SQLException {
		statement.executeUpdate(
		"CREATE TABLE #FACTURAS ("+
		"TIPO       CHAR NOT NULL,"+
		"CODIGO     INTEGER NOT NULL,"+
		"ANYO       INTEGER NOT NULL,"+
		"SERIE      CHAR(2) NOT NULL,"+
		"NUMERO     INTEGER NOT NULL,"+
		"FECHAREG   DATE NOT NULL,"+
		"DOCUMENTO  CHAR(20),"+
		"FECHADOC   DATE NOT NULL,"+
		"IMPORTEFAC DECIMAL(2) NOT NULL,"+
		"PRIMARY KEY (TIPO,CODIGO,ANYO,SERIE,NUMERO))");
	}

	/**
	 * Maps the contact type to the type and contact tables that the existence filter checks; "C",
	 * "P" and "A" are mapped, and null or "S" clear both.
	 */
	private void setContactType(final String type) {
		if ("C".equals(type)) {
			typeTable = "CLITIPOS";
			contactTable = "CLIENTE";
		} else if ("P".equals(type)) {
			typeTable = "PROTIPOS";
			contactTable = "PROVEEDOR";
		} else if ("A".equals(type)) {
			typeTable = "ACRTIPOS";
			contactTable = "ACREEDOR";
		} else {
			assert type == null || "S".equals(type);
			contactTable = null;
			typeTable = null;
		}
	}

	/**
	 * A null type opens all three queries, "C" only the REP query, and "S", "P" or "A" the SOP
	 * query plus, outside both models, the DUA query.
	 */
	private void openQueries(final XDate fromDate,final XDate toDate,final String type,
					final Integer poolNumber,final String serie,
					final XDate invFromDate,final XDate invToDate) throws SQLException {
		if (type == null || type.equals("C"))
			repQuery = buildInvoiceQuery("REP",fromDate,toDate,type,poolNumber,
									serie,invFromDate,invToDate);
		if (type == null || type.equals("S") ||
		 type.equals("P") || type.equals("A")) {
			sopQuery = buildInvoiceQuery("SOP",fromDate,toDate,type,poolNumber,
									serie,invFromDate,invToDate);
			if (!model347 && !model349)
				duaQuery = buildDuaQuery(fromDate,toDate,type,poolNumber,
									serie,invFromDate,invToDate);
		}
	}

	/**
	 * Builds the invoice SELECT from the IVA and IVAS tables named by the subtable; dates and
	 * poolNumber are written into the text as literals, while the type and serie are bound
	 * afterwards.
	 */
	private SQLQuery buildInvoiceQuery(final String subtable,final XDate fromDate,final XDate toDate,final String type,
						final Integer poolNumber,final String serie,
						final XDate invFromDate,final XDate invToDate)
					throws SQLException {
		final boolean sop = subtable.equals("SOP");
		final String generalTable = "IVA" + subtable;
		final String specificTable = "IVAS" + subtable;
		final StringBuilder b = new StringBuilder();
		b.append("SELECT ANYO,SERIE,NUMERO,FECHAREG,DOCUMENTO,FECHADOC,");
		b.append("CONTIP,CONCOD,CAMBIO,IMPRET,BASEEX,GASTOSF");
		for (int n = 1; n <= 4; n++) {
			b.append(",IVABIM" + n + ",IVAPOR" + n + ",IVAIMP" + n);
			b.append(",RECBIM" + n + ",RECPOR" + n + ",RECIMP" + n);
		}
		if (sop)
			b.append(",RECC");
		b.append(",S.ISP,S.SERVICIOS,S.TIPOPER,S.TIPOFAC,S.INMUEBLE,F.TIPO");
		b.append(" FROM " + generalTable + "," + specificTable + " S,FORMASPAGO F");
		// For model 347 received invoices, vendor and creditor retention types are outer-joined,
		// so invoices with retention can be kept when either retention type has IVA347 set.
		if (model347 && sop) {
			b.append(",PROVEEDORES P,TIPOSRET PT");
			b.append(",ACREEDORES A,TIPOSRET AT");
		}
		// For REP the outer join on IVANUL, together with N.ANYO=NULL, keeps only invoices that
		// have no matching IVANUL row.
		if (!sop) {
			b.append(",IVANUL N");
		}
		b.append(" WHERE SERIE=S.CODIGO AND FORMAPAGO=F.CODIGO");
		if (model347 && sop) {
			b.append(" AND CONTIP*=P.TIPO AND CONCOD*=P.CODIGO");
			b.append(" AND P.TIPORET=PT.CODIGO");
			b.append(" AND CONTIP*=A.TIPO AND CONCOD*=A.CODIGO");
			b.append(" AND A.TIPORET=AT.CODIGO");
		}
		if (!sop) {
			b.append(" AND ANYO*=N.ANYO AND SERIE*=N.SERIE");
			b.append(" AND NUMERO*=N.NUMERO AND N.ANYO=NULL");
		}
		if (model347) {
			b.append(" AND (DIFANYO=NULL OR S.TIPOFAC='D')");
			b.append(" AND S.TIPOREG<>'I' AND S.TIPOPER='N'");
			if (sop)
				b.append(" AND (IMPRET=0" +
					" OR PT.IVA347=TRUE OR AT.IVA347=TRUE)");
		} else { // IVA
			b.append(" AND S.TIPOFAC<>'D'");
		}
		// Model 349 keeps only TIPOPER 'I'; otherwise SOP rows that are DUA imports are left out
		// here, because buildDuaQuery reads them.
		if (model349) {
			// Modelo 349
			b.append(" AND S.TIPOPER='I'");
		} else if (sop) {
			// IVA: no las usadas como DUA
			b.append(" AND (S.TIPOPER<>'X' OR NOT S.DUA)");
		}
		if (invFromDate != null)
			b.append(" AND FECHADOC>='" + invFromDate + "'");
		if (invToDate != null)
			b.append(" AND FECHADOC<='" + invToDate + "'");
		// Type "S" means all received documents, so no CONTIP filter is added; poolNumber is used
		// only together with a concrete type.
		final boolean byType = type != null && !"S".equals(type);
		if (byType) {
			b.append(" AND CONTIP=?");
			if (poolNumber != null)
				b.append(" AND CONCOD=" + poolNumber);
		}
		// Without a serie, rows run by registration date; with one, the INDEX clause also binds
		// SERIE, so rows of that serie come first in date order.
		if (serie == null)
			b.append(" ORDER BY FECHAREG,ANYO,SERIE,NUMERO INDEX ");
		else {
			b.append(" ORDER BY SERIE,FECHAREG,ANYO,NUMERO");
			b.append(" INDEX SERIE=?,");
		}
		// The INDEX bounds use strict comparisons on FECHAREG with the dates as given.
		b.append("FECHAREG>'" + fromDate + "',");
		b.append("FECHAREG<'" + toDate + "'");
		final SQLQuery query = createQuery(b.toString());
		// Placeholders are bound in text order: the CONTIP ? in WHERE comes before the SERIE ? in
		// INDEX.
		int index = 1;
		if (byType)
			query.set(index++,type);
		if (serie != null)
			query.set(index++,serie);
		return query;
	}

	/**
	 * Reads DUA rows of IVASOP by DUAFECHAREG, using the DUA base and tax columns; CAMBIO is not
	 * selected, so accumulate adds these amounts unconverted.
	 */
	private SQLQuery buildDuaQuery(final XDate fromDate,final XDate toDate,final String type,
						final Integer poolNumber, final String serie,
						final XDate invFromDate,final XDate invToDate)
					throws SQLException {
		final StringBuilder b = new StringBuilder();
		b.append("SELECT ANYO,SERIE,NUMERO,DOCUMENTO,FECHADOC,");
		b.append("CONTIP,CONCOD,DUAFECHAREG,DUABASEEX");
		for (int n = 1; n <= 4; n++)
			b.append(",DUABIM" + n + ",DUAIMP" + n);
		b.append(",S.TIPOPER,S.TIPOFAC,F.TIPO ");
		b.append("FROM IVASOP,IVASSOP S,FORMASPAGO F ");
		b.append("WHERE SERIE=S.CODIGO AND FORMAPAGO=F.CODIGO");
		b.append(" AND S.TIPOFAC<>'D' AND S.TIPOPER='X' AND S.DUA");
		if (serie != null)
			b.append(" AND SERIE=?");
		if (invFromDate != null)
			b.append(" AND FECHADOC>='" + invFromDate + "'");
		if (invToDate != null)
			b.append(" AND FECHADOC<='" + invToDate + "'");
		final boolean byType = type != null && !"S".equals(type);
		if (byType) {
			b.append(" AND CONTIP=?");
			if (poolNumber != null)
				b.append(" AND CONCOD=" + poolNumber);
		}
		b.append(" ORDER BY DUAFECHAREG,ANYO,SERIE,NUMERO ");
		b.append("INDEX DUAFECHAREG>'" + fromDate + "',");
		b.append("DUAFECHAREG<'" + toDate + "'");
		final SQLQuery query = createQuery(b.toString());
		// Here SERIE=? sits in WHERE before CONTIP=?, so the serie is bound first, the reverse of
		// buildInvoiceQuery.
		int index = 1;
		if (serie != null)
			query.set(index++,serie);
		if (byType)
			query.set(index++,type);
		return query;
	}

	/**
	 * Same type split as openQueries: COBROS for clients, PAGOS for "S", "P" and "A".
	 */
	private void openPaymentQueries(final XDate fromDate,final XDate toDate,
						final String type,final Integer poolNumber) throws SQLException {
		if (type == null || type.equals("C"))
			openCollectionQuery(fromDate,toDate,poolNumber);
		if (type == null || type.equals("S") ||
		 type.equals("P") || type.equals("A"))
			openPaymentQuery(fromDate,toDate,type,poolNumber);
	}

	/**
	 * Only collections of 'C' contacts with TIPONIF 1 and SITUACION '2' are read, and null GESTIPO
	 * and GRUPO are required; the client number filter does not depend on the type.
	 */
	private void openCollectionQuery(final XDate fromDate,final XDate toDate,
						final Integer poolNumber) throws SQLException {
		StringBuilder b = new StringBuilder();
		b.append("SELECT CLIENTE,CAMBIO,IMPORTE ");
		b.append("FROM COBROS,CONTACTOS C ");
		b.append("WHERE 'C'=C.TIPO AND CLIENTE=C.CODIGO AND C.TIPONIF=1 ");
		b.append("AND GESTIPO=NULL AND SITUACION='2' AND GRUPO=NULL");
		if (poolNumber != null)
			b.append(" AND CLIENTE=" + poolNumber);
		b.append(" ORDER BY FECHAPAG,CODIGO INDEX");
		b.append(" FECHAPAG>'" + fromDate + "',FECHAPAG<'" + toDate + "'");
		collectionQuery = createQuery(b.toString());
	}

	/**
	 * Type "S" reads payments of every contact type; the CONTIP placeholder is bound only when a
	 * concrete type was given.
	 */
	private void openPaymentQuery(final XDate fromDate,final XDate toDate,
							final String type,final Integer poolNumber) throws SQLException {
		StringBuilder b = new StringBuilder();
		b.append("SELECT CONTIP,CONCOD,CAMBIO,IMPORTE ");
		b.append("FROM PAGOS,CONTACTOS C ");
		b.append("WHERE CONTIP=C.TIPO AND CONCOD=C.CODIGO AND C.TIPONIF=1 ");
		b.append("AND BANCO=NULL AND SITUACION='2'");
		final boolean byType = type != null && !type.equals("S");
		if (byType) {
			b.append(" AND CONTIP=?");
			if (poolNumber != null)
				b.append(" AND CONCOD=" + poolNumber);
		}
		b.append(" ORDER BY FECHAPAG,CODIGO INDEX");
		b.append(" FECHAPAG>'" + fromDate + "',FECHAPAG<'" + toDate + "'");
		paymentQuery = createQuery(b.toString());
		if (byType)
			paymentQuery.set(1,type);
	}

	/**
	 * Maps a source query to the #CONSUMOS TIPO: "R" for REP and collections, "S" for SOP, DUA and
	 * payments; any other query throws an AssertionError.
	 */
	private String kindOf(final SQLQuery query) {
		if (query == repQuery || query == collectionQuery)
			return "R";
		if (query != sopQuery && query != duaQuery && query != paymentQuery)
			throw new AssertionError();
		return "S";
	}

	// consumosSet{TIPO,DNICIF,CONTIP,CONCOD,RECC,ISP,SERVICIOS,CODIGO}
	// facturasSet{TIPO,CODIGO}
	private void processInvoices(final int index,final SQLQuery query,final boolean familyPayment)
																	throws SQLException {
		// Each outer step takes the current row's contact and flags, then accumulate consumes the
		// run of consecutive rows sharing them, giving one insert or update per run; rows are in
		// date order, so a contact may form many runs that findConsumoCode merges.
		final String xtype = kindOf(query);
		final String dateName = query == duaQuery ? "DUAFECHAREG" : "FECHAREG";
		query.run();
		while (query.hasNext()) {
			reportStep("Paso " + index + ":  " + query.getDate(dateName).getDMY());
			final String type = query.getString("CONTIP");
			final Integer poolNumber = (Integer)query.get("CONCOD");
			final Boolean isp = isReverseCharged(query);
			final Boolean recc = hasRecc(query);
			final Boolean services = isServiceRow(query);
			if (!acceptsRow(query,type,poolNumber))
				continue;
			final ResultSet contactSet = findContact(type,poolNumber);
			final Integer existingCode = findConsumoCode(xtype,recc,isp,services,contactSet);
			// A new code is taken only when no row with the same key exists, so one contact and
			// flag set keeps a single CODIGO across runs.
			final Integer theCode = existingCode == null ? Integer.valueOf(sequence++) : existingCode;
			final BigDecimal[] consumo = {DecimalConstants.ZERO,DecimalConstants.ZERO,DecimalConstants.ZERO,DecimalConstants.ZERO,DecimalConstants.ZERO},
					rental = {DecimalConstants.ZERO,DecimalConstants.ZERO,DecimalConstants.ZERO,DecimalConstants.ZERO,DecimalConstants.ZERO},
							transmission = {DecimalConstants.ZERO,DecimalConstants.ZERO,DecimalConstants.ZERO,DecimalConstants.ZERO,DecimalConstants.ZERO};
			final BigDecimal[] cashDebt = {DecimalConstants.ZERO};
			accumulate(query,recc.booleanValue(),isp.booleanValue(),services.booleanValue(),theCode,type,poolNumber,
						consumo,rental,transmission,cashDebt,familyPayment);
			if (existingCode == null)
				insertConsumo(xtype,recc,isp,services,theCode,
							contactSet,consumo,rental,transmission,cashDebt[0],DecimalConstants.ZERO);
			else
				updateConsumo(xtype,theCode,consumo,rental,transmission,cashDebt[0],DecimalConstants.ZERO);
		}
	}

	/**
	 * Collections and payments add only to EFECTIVO: null arrays bind zeros for the CONSUMO,
	 * ALQUILER and TRANSMISION columns.
	 */
	private void processCollections(final SQLQuery query) throws SQLException {
		final String xtype = kindOf(query);
		int index = 1;
		final String message = "Leyendo " + (query == collectionQuery ? "Cobros" : "Pagos");
		query.run();
		while (query.hasNext()) {
			reportCount(message,index++);
			final String type;
			final Integer poolNumber;
			if (query == collectionQuery) {
				type = "C";
				poolNumber = query.getInteger("CLIENTE");
			} else {
				type = query.getString("CONTIP");
				poolNumber = query.getInteger("CONCOD");
			}
			final Boolean isp = isReverseCharged(query);
			final Boolean recc = hasRecc(query);
			final Boolean services = isServiceRow(query);
			// A rejected row is skipped here by the next call alone, since acceptsRow skips rows
			// only for invoice queries.
			if (acceptsRow(query,type,poolNumber)) {
				final ResultSet contactSet = findContact(type,poolNumber);
				final Integer existingCode = findConsumoCode(xtype,recc,isp,services,contactSet);
				final Integer theCode = existingCode == null ? Integer.valueOf(sequence++) : existingCode;
				// IMPORTE is converted with CAMBIO by amountOf; for example 12.35 at CAMBIO 1.5
				// gives 18.53.
				BigDecimal amount = amountOf(query,"IMPORTE");
				if (existingCode == null)
					insertConsumo(xtype,recc,isp,services,theCode,contactSet,null,null,null,amount,DecimalConstants.ZERO);
				else
					updateConsumo(xtype,theCode,null,null,null,amount,DecimalConstants.ZERO);
			}
			// Advances after every row, accepted or not, because nothing else moves these queries.
			query.next();
		}
	}

	/**
	 * When rejected, invoice queries are moved past every consecutive row of the same CONTIP and
	 * CONCOD, so the caller's continue resumes on the next contact; the flags are not compared in
	 * this skip.
	 */
	private boolean acceptsRow(final SQLQuery query,final String type,final Integer poolNumber)
																			throws SQLException {
		if (filterValues == null)
			return true;
		// Intentamos realizar el filtrado
		if (filter == null) {
			// Created and attached on the first filtered row and reused for later rows and passes.
			filter = new ExistenceChecker();
			filter.attach(this);
		}
		if (filter.exists(typeTable,contactTable,poolNumber,filterEnabled,filterValues))
			return true;
		// No se acepta. Movemos el query
		if (query == repQuery || query == sopQuery || query == duaQuery) {
			while (hasSameKey(query,type,poolNumber))
				query.next();
		}
		return false;
	}

	/**
	 * The three arrays stay all zeros, so each payment adds only to TOTALRECC of an "S" row with
	 * RECC true and ISP and SERVICIOS false.
	 */
	private void processRetentions(final XDate fromDate,final XDate toDate,
									final String type,final Integer poolNumber) throws SQLException {
		final BigDecimal[] consumo = {DecimalConstants.ZERO,DecimalConstants.ZERO,DecimalConstants.ZERO,DecimalConstants.ZERO,DecimalConstants.ZERO},
				rental = {DecimalConstants.ZERO,DecimalConstants.ZERO,DecimalConstants.ZERO,DecimalConstants.ZERO,DecimalConstants.ZERO},
						transmission = {DecimalConstants.ZERO,DecimalConstants.ZERO,DecimalConstants.ZERO,DecimalConstants.ZERO,DecimalConstants.ZERO};
		// The retention helper applies the type and poolNumber itself; acceptsRow is not consulted
		// here.
		final SQLQuery paymentSet = retention.queryFilteredPayments(fromDate,toDate,type,poolNumber);
		while (paymentSet.hasNext()) {
			final BigDecimal amount = paymentSet.getBigDecimal("IMPORTE");
			final BigDecimal addValue = retention.netAmount(paymentSet);
			final BigDecimal substractValue = retention.grossAmount(paymentSet);
			// Payments with a zero IMPORTE or a zero net amount are skipped, and their sign also
			// gates the proportional split.
			if (amount.signum() != 0 && addValue.signum() != 0) {
				final BigDecimal payment = retention.proportionalAmount(amount,addValue,substractValue);
				final ResultSet vendor = findContact(paymentSet.getString("I.CONTIP"),paymentSet.getInteger("I.CONCOD"));
				final Integer existingCode = findConsumoCode("S",Boolean.TRUE,Boolean.FALSE,Boolean.FALSE,vendor);
				final Integer theCode = existingCode == null ? Integer.valueOf(sequence++) : existingCode;
				if (existingCode == null)
					insertConsumo("S",Boolean.TRUE,Boolean.FALSE,Boolean.FALSE,theCode,vendor,
															consumo,rental,transmission,DecimalConstants.ZERO,payment);
				else
					updateConsumo("S",theCode,consumo,rental,transmission,DecimalConstants.ZERO,payment);
			}
			paymentSet.next();
		}
	}

	/**
	 * Looks up an existing #CONSUMOS code by kind, tax id, contact and flags, binding the contact
	 * in the same way that insertConsumo stores it, so lookups hit rows written earlier in the
	 * pass.
	 */
	private Integer findConsumoCode(final String xtype,final Boolean recc,final Boolean isp,final Boolean services,
																final ResultSet contactSet) throws SQLException {
		if (consumoMatchStatement == null) {
			consumoMatchStatement = prepare(
				"SELECT CONTIP,CONCOD,CODIGO" +
				" FROM #CONSUMOS" +
				" ORDER BY TIPO,DNICIF,CONTIP,CONCOD,RECC,ISP,SERVICIOS,CODIGO INDEX" +
				" TIPO=?,DNICIF=?,CONTIP=?,CONCOD=?,RECC=?,ISP=?,SERVICIOS=?");
			// Only the first match is used, so a fetch size of 1 is enough.
			consumoMatchStatement.setFetchSize(1);
		}
		// With a tax id, CONTIP and CONCOD are bound as null, so rows of different contacts that
		// share one tax id merge into one code; without one, the contact type and number identify
		// the row.
		final String contactCode = taxIdOf(contactSet);
		final Object contactType = contactCode == null ? contactSet.getObject("TIPO") : null;
		final Object contactNumber = contactCode == null ? contactSet.getObject("CODIGO") : null;
		int index = 1;
		consumoMatchStatement.setObject(index++,xtype);
		consumoMatchStatement.setObject(index++,contactCode);
		consumoMatchStatement.setObject(index++,contactType);
		consumoMatchStatement.setObject(index++,contactNumber);
		consumoMatchStatement.setObject(index++,recc);
		consumoMatchStatement.setObject(index++,isp);
		consumoMatchStatement.setObject(index++,services);
		final ResultSet rset = consumoMatchStatement.executeQuery();
		return rset.next() ? (Integer)rset.getObject("CODIGO") : null;
	}

	/**
	 * Sums the run of rows that share contact and flags, adding to the per-row amount arrays;
	 * index 0 holds the total and indexes 1 to 4 hold the quarters.
	 */
	private void accumulate(final SQLQuery query,final boolean recc,final boolean isp,final boolean services,
				final Integer theCode,final String type,final Integer poolNumber,
				final BigDecimal[] consumo,final BigDecimal[] rental,final BigDecimal[] transmission,
				final BigDecimal[] cashDebt,final boolean familyPayment)
																		throws SQLException {
		// Stops at the first row whose contact or any flag differs, or at the end, leaving that
		// row current for the caller's next step.
		while (hasSameKey(query,type,poolNumber) && recc == hasRecc(query) &&
				isp == isReverseCharged(query) && services == isServiceRow(query)) {
			final boolean isDua = query == duaQuery;
			BigDecimal amount;
			if (isDua) {
				assert !model349;
				amount = query.getBigDecimal("DUABASEEX");
			} else {
				// Worked example with CAMBIO 1 outside both models: BASEEX 100, IVABIM1 200 and
				// IVAIMP1 42 give 342, and TIPOFAC 'X' turns that into -342.
				amount = amountOf(query,"BASEEX").add(amountOf(query,"GASTOSF"));
			}
			for (int i = 1; i <= 4; i++) {
				// DUA amounts add the base and tax of each slot directly, with no currency
				// conversion and no equivalence surcharge.
				if (isDua) {
					assert !model349;
					amount = amount.add(query.getBigDecimal("DUABIM" + i)).add(query.getBigDecimal("DUAIMP" + i));
					continue;
				}
				amount = amount.add(amountOf(query,"IVABIM" + i));
				// Model 349, and model 347 reverse-charge rows, count the taxable bases only; VAT
				// and surcharge amounts are left out.
				if (model349 || (model347 && isp)) continue;
				amount = amount.add(vatAmount(query,"IVA",i)).add(vatAmount(query,"REC",i));
				// Received invoices add the surcharge base as well when PARIVA has equivalence
				// off.
				if (query == sopQuery && noEquivalence)
					amount = amount.add(amountOf(query,"RECBIM" + i));
			}
			if (query.getString("S.TIPOFAC").equals("X"))
				amount = amount.negate();
			// Model 347 subtracts the retention and adds to the quarter buckets; cash-criterion
			// rows skip the CONSUMO quarters but still add to CONSUMO, the total below.
			if (model347) {
				amount = amount.subtract(amountOf(query,"IMPRET"));
				final int quarter = quarterOf(query.getDate("FECHAREG"));
				final String estate = query.getString("S.INMUEBLE");
				if (!recc) {
					consumo[quarter] = consumo[quarter].add(amount);
				}
				// INMUEBLE 'A' feeds ALQUILER and 'T' feeds TRANSMISION, each in its total and its
				// quarter; these amounts also stay in CONSUMO.
				if ("A".equals(estate)) {
					rental[0] = rental[0].add(amount);
					rental[quarter] = rental[quarter].add(amount);
				} else if ("T".equals(estate)) {
					transmission[0] = transmission[0].add(amount);
					transmission[quarter] = transmission[quarter].add(amount);
				}
			}
			consumo[0] = consumo[0].add(amount);
			// Under the "F" payment type, only invoices whose payment form has F.TIPO 5 add to
			// EFECTIVO.
			if (familyPayment && query.getInt("F.TIPO") == 5)
				cashDebt[0] = cashDebt[0].add(amount);
			if (withInvoices)
				insertInvoice(query,theCode,amount,isDua);
			// The row is advanced here, so every row counted toward the totals is consumed exactly
			// once.
			query.next();
		}
	}

	/**
	 * Checks hasNext first, so an exhausted query ends the loops without reading columns.
	 */
	private boolean hasSameKey(final SQLQuery query,final String type,final Integer poolNumber) {
		return query.hasNext() && type.equals(query.get("CONTIP")) && poolNumber.equals(query.get("CONCOD"));
	}

	/**
	 * Returns the contact result set already moved to its row; next is not checked, so the caller
	 * assumes CONTACTOS holds the type and number.
	 */
	private ResultSet findContact(final String type,final Integer poolNumber)
																throws SQLException {
		if (contactStatement == null)
			contactStatement = prepare("SELECT TIPO,CODIGO,NOMBREF,NOMBREC,"+
					"DOMICILIO,DOMICILIO2,CPOSTAL,POBLACION,PROVINCIA,PAIS,"+
					"EMAIL,CODPAIS,TIPONIF,DNICIF FROM CONTACTOS WHERE TIPO=? AND CODIGO=?");
		contactStatement.setObject(1,type);
		contactStatement.setObject(2,poolNumber);
		final ResultSet rset = contactStatement.executeQuery();
		rset.next();
		return rset;
	}

	/**
	 * Converts a money column by CAMBIO and rounds HALF_UP to 2 places; a CAMBIO equal to 1 in
	 * value, such as 1.00, leaves the amount untouched.
	 */
	private BigDecimal amountOf(final SQLQuery query,final String varCol) {
		BigDecimal result = query.getBigDecimal(varCol);
		final BigDecimal exchange = query.getBigDecimal("CAMBIO");
		if (exchange.compareTo(DecimalConstants.ONE) != 0)
			result = result.multiply(exchange).setScale(2,RoundingMode.HALF_UP);
		return result;
	}

	/**
	 * At CAMBIO 1 the stored tax amount is used; otherwise the tax is recomputed from the
	 * converted base, so base 100 at CAMBIO 2 and a rate of 21 gives 200 × 21 / 100 = 42.00.
	 */
	private BigDecimal vatAmount(final SQLQuery query,final String baseName,final int n) {
		if (query.getBigDecimal("CAMBIO").compareTo(DecimalConstants.ONE) == 0)
			return query.getBigDecimal(baseName + "IMP" + n);
		return amountOf(query,baseName + "BIM" + n).multiply(query.getBigDecimal(baseName + "POR" + n)).divide(DecimalConstants.HUNDRED,2,RoundingMode.HALF_UP);
	}

	/**
	 * Suppliers and creditors always use the contact EMAIL; clients use FACMAIL when that column
	 * exists and is not null, falling back to EMAIL.
	 */
	private String emailFor(final String type,final Integer poolNumber,final ResultSet contactSet)
																		throws SQLException {
		if ("P".equals(type) || "A".equals(type))
			return contactSet.getString("EMAIL");
		if (!hasClientMail())
			return contactSet.getString("EMAIL");
		assert "C".equals(type);
		final String mail = findClientMail(poolNumber);
		return mail == null ? contactSet.getString("EMAIL") : mail;
	}

	/**
	 * Checks for the column once and caches the answer for all later contacts and passes.
	 */
	private boolean hasClientMail() throws SQLException {
		if (mailByClient == null) {
			mailByClient = columnExists("CLIENTES","FACMAIL");
		}
		return mailByClient.booleanValue();
	}

	/**
	 * Assumes CLIENTES holds the client; a null FACMAIL makes emailFor fall back to the contact
	 * address.
	 */
	private String findClientMail(final Integer poolNumber) throws SQLException {
		if (clientMailStatement == null)
			clientMailStatement = prepare("SELECT FACMAIL FROM CLIENTES WHERE CODIGO=?");
		clientMailStatement.setObject(1,poolNumber);
		final ResultSet rset = clientMailStatement.executeQuery();
		rset.next();
		return rset.getString("FACMAIL");
	}

	/**
	 * Inserts a new #CONSUMOS row; the binding order below must follow the column list given to
	 * prepareInsert one for one.
	 */
	private void insertConsumo(final String xtype,final Boolean recc,final Boolean isp,final Boolean services,
						final Integer theCode,final ResultSet contactSet,
						final BigDecimal[] consumo,final BigDecimal[] rental,
						final BigDecimal[] transmission,final BigDecimal cashValue,
						final BigDecimal retentionValue)
																	throws SQLException {
		if (insertConsumoStatement == null) {
			insertConsumoStatement = prepareInsert("#CONSUMOS",
				"TIPO","CODIGO","CONTIP","CONCOD",
				"NOMBREF","NOMBREC","DOMICILIO","DOMICILIO2","CPOSTAL",
				"POBLACION","PROVINCIA","PAIS","EMAIL",
				"DNICIF","TIPONIF","RECC","ISP","SERVICIOS","CODPAIS",
				"CONSUMO","CONSUMO1","CONSUMO2","CONSUMO3","CONSUMO4",
				"ALQUILER","ALQUILER1","ALQUILER2","ALQUILER3","ALQUILER4",
				"TRANSMISION","TRANSMISION1","TRANSMISION2","TRANSMISION3","TRANSMISION4",
				"EFECTIVO","TOTALRECC");
		}
		final String contactCode = taxIdOf(contactSet);
		final String contactType = contactSet.getString("TIPO");
		final Integer contactNumber = (Integer)contactSet.getObject("CODIGO");
		// A cash-criterion row cannot also be reverse-charge or services; such a combination
		// aborts the pass with an SQLException naming the contact.
		if (recc && (isp || services)) {
			throw new SQLException("El sujeto " + contactType + '.' +
					contactNumber + " tiene una factura con criterio de caja," +
					" que adem\u00E1s, es inversi\u00F3n de sujeto pasivo o prestaci\u00F3n de servicios");
		}
		int index = 1;
		insertConsumoStatement.setObject(index++,xtype);
		insertConsumoStatement.setObject(index++,theCode);
		// CONTIP and CONCOD are stored only when there is no tax id, matching the key
		// findConsumoCode looks up.
		insertConsumoStatement.setObject(index++,contactCode == null ? contactType : null);
		insertConsumoStatement.setObject(index++,contactCode == null ? contactNumber : null);
		insertConsumoStatement.setObject(index++,contactSet.getObject("NOMBREF"));
		insertConsumoStatement.setObject(index++,contactSet.getObject("NOMBREC"));
		insertConsumoStatement.setObject(index++,contactSet.getObject("DOMICILIO"));
		insertConsumoStatement.setObject(index++,contactSet.getObject("DOMICILIO2"));
		insertConsumoStatement.setObject(index++,contactSet.getObject("CPOSTAL"));
		insertConsumoStatement.setObject(index++,contactSet.getObject("POBLACION"));
		insertConsumoStatement.setObject(index++,contactSet.getObject("PROVINCIA"));
		insertConsumoStatement.setObject(index++,contactSet.getObject("PAIS"));
		insertConsumoStatement.setObject(index++,emailFor(contactType,contactNumber,contactSet));
		insertConsumoStatement.setObject(index++,contactCode);
		insertConsumoStatement.setObject(index++,contactSet.getObject("TIPONIF"));
		insertConsumoStatement.setObject(index++,recc);
		insertConsumoStatement.setObject(index++,isp);
		insertConsumoStatement.setObject(index++,services);
		insertConsumoStatement.setObject(index++,contactSet.getObject("CODPAIS"));
		// Each call binds five amounts, total and four quarters, and moves the index past them.
		index = bindAmounts(insertConsumoStatement,index,consumo);
		index = bindAmounts(insertConsumoStatement,index,rental);
		index = bindAmounts(insertConsumoStatement,index,transmission);
		insertConsumoStatement.setObject(index++,cashValue);
		insertConsumoStatement.setObject(index++,retentionValue);
		insertConsumoStatement.executeUpdate();
	}

	/**
	 * Adds the deltas to every amount column of the row with this kind and code; updating no row
	 * throws an SQLException, because findConsumoCode has just found that row.
	 */
	private void updateConsumo(final String xtype,final Integer theCode,final BigDecimal[] consumo,
						final BigDecimal[] rental,final BigDecimal[] transmission,
						final BigDecimal cashValue,final BigDecimal retentionValue)
																	throws SQLException {
		if (updateConsumoStatement == null) {
			final StringBuilder b = new StringBuilder("UPDATE #CONSUMOS" +
					" SET CONSUMO=CONSUMO+?,CONSUMO1=CONSUMO1+?,CONSUMO2=CONSUMO2+?," +
						"CONSUMO3=CONSUMO3+?,CONSUMO4=CONSUMO4+?,ALQUILER=ALQUILER+?," +
						"ALQUILER1=ALQUILER1+?,ALQUILER2=ALQUILER2+?,ALQUILER3=ALQUILER3+?,ALQUILER4=ALQUILER4+?," +
						"TRANSMISION=TRANSMISION+?,TRANSMISION1=TRANSMISION1+?," +
						"TRANSMISION2=TRANSMISION2+?,TRANSMISION3=TRANSMISION3+?," +
						"TRANSMISION4=TRANSMISION4+?,EFECTIVO=EFECTIVO+?," +
						"TOTALRECC=TOTALRECC+?");
			b.append(" WHERE TIPO=? AND CODIGO=?");
			updateConsumoStatement = prepare(b.toString());
		}
		int index = 1;
		index = bindAmounts(updateConsumoStatement,index,consumo);
		index = bindAmounts(updateConsumoStatement,index,rental);
		index = bindAmounts(updateConsumoStatement,index,transmission);
		updateConsumoStatement.setObject(index++,cashValue);
		updateConsumoStatement.setObject(index++,retentionValue);
		updateConsumoStatement.setObject(index++,xtype);
		updateConsumoStatement.setObject(index++,theCode);
		if (updateConsumoStatement.executeUpdate() == 0)
			throw new SQLException();
	}

	/**
	 * A null array binds five zeros, which lets collection and retention callers leave the other
	 * groups unchanged.
	 */
	private int bindAmounts(final PreparedStatement cndStatement,int index,
										final BigDecimal[] values) throws SQLException {
		for (int n = 0; n < 5; n++)
			cndStatement.setObject(index++,values == null ? DecimalConstants.ZERO : values[n]);
		return index;
	}

	/**
	 * Stores the amount as accumulate computed it, after sign, conversion and retention; DUA rows
	 * use DUAFECHAREG as the registration date.
	 */
	private void insertInvoice(final SQLQuery query,final Integer theCode,final BigDecimal amount,
						final boolean isDua) throws SQLException {
		if (insertInvoiceStatement == null) {
			insertInvoiceStatement = prepareInsert("#FACTURAS",
									"TIPO","CODIGO","ANYO","SERIE","NUMERO",
									"FECHAREG","DOCUMENTO","FECHADOC","IMPORTEFAC");
		}
		int index = 1;
		insertInvoiceStatement.setObject(index++,kindOf(query));
		insertInvoiceStatement.setObject(index++,theCode);
		insertInvoiceStatement.setObject(index++,query.get("ANYO"));
		insertInvoiceStatement.setObject(index++,query.get("SERIE"));
		insertInvoiceStatement.setObject(index++,query.get("NUMERO"));
		insertInvoiceStatement.setObject(index++,query.get(isDua ? "DUAFECHAREG" : "FECHAREG"));
		insertInvoiceStatement.setObject(index++,query.get("DOCUMENTO"));
		insertInvoiceStatement.setObject(index++,query.get("FECHADOC"));
		insertInvoiceStatement.setObject(index++,amount);
		insertInvoiceStatement.executeUpdate();
	}

	private String taxIdOf(final ResultSet contactSet) throws SQLException {
		// Se añade el país si TIPONIF==2 y el DNICIF no empieza ya por él
		final int type = contactSet.getInt("TIPONIF");
		String result = contactSet.getString("DNICIF");
		final String prefix = contactSet.getString("CODPAIS");
		if (type == 2 && prefix != null &&
				result != null && !result.startsWith(prefix))
			result = prefix + result;
		return result;
	}

	/**
	 * Converts a date to its quarter 1 to 4 with one shared calendar, so a May date gives month 4
	 * and 1 + 4/3 = 2.
	 */
	private int quarterOf(final XDate date) {
		if (calendar == null)
			calendar = new GregorianCalendar();
		calendar.setTime(date);
		return 1 + calendar.get(Calendar.MONTH)/3;
	}

	/**
	 * Only model runs honour the ISP flag, and only on REP and SOP rows; DUA and cash rows always
	 * give false.
	 */
	private boolean isReverseCharged(final SQLQuery query) {
		return (model347 || model349) && (query == repQuery || query == sopQuery) && query.getBoolean("S.ISP");
	}

	/**
	 * Only model 347 SOP rows with RECC set and TIPOPER 'N' count as cash criterion.
	 */
	private boolean hasRecc(final SQLQuery query) {
		return model347 && query == sopQuery && query.getBoolean("RECC") && query.getString("S.TIPOPER").equals("N");
	}

	/**
	 * The services flag is honoured only under model 349.
	 */
	private boolean isServiceRow(final SQLQuery query) {
		return model349 && query.getBoolean("S.SERVICIOS");
	}

	/**
	 * Builds the summary SELECT over #CONSUMOS; the QUERY clause sums CONSUMO, EFECTIVO and
	 * TOTALRECC over all rows sharing TIPO, DNICIF, CONTIP and CONCOD, so the limits test group
	 * totals and every row of a passing group is listed.
	 */
	private void openSummary(BigDecimal moneyLimit,BigDecimal cashLimit)
																throws SQLException {
		final StringBuilder b = new StringBuilder();
		b.append("SELECT CODIGO," + columns + " FROM #CONSUMOS");
		// Model 347 ignores the given limits: the fixed threshold applies to CONSUMO or TOTALRECC
		// in either sign, and the cash threshold to EFECTIVO, all joined by OR.
		if (model347) {
			moneyLimit = threshold;
			cashLimit = null;
		}
		// With both limits null outside model 347, no WHERE is added and every row is listed.
		if (moneyLimit != null || cashLimit != null) {
			final String consumoColumns = "'CONSUMO DECIMAL,EFECTIVO DECIMAL,TOTALRECC DECIMAL'";
			final String selectString = "'SELECT SUM(CONSUMO),SUM(EFECTIVO),SUM(TOTALRECC) FROM #CONSUMOS WHERE TIPO=? AND DNICIF=? AND CONTIP=? AND CONCOD=?'";
			final String poolString = "TIPO,DNICIF,CONTIP,CONCOD";
			b.append(",QUERY(" + consumoColumns + "," + selectString + "," + poolString + ") Q");
			//	 QUERY(consumo,query,pool)
			b.append(" WHERE");
			boolean and = false;
			if (moneyLimit != null) {
				and = true;
				b.append(" Q.CONSUMO>=" + moneyLimit);
				if (model347) {
					b.append(" OR Q.CONSUMO<=-" + moneyLimit);
					b.append(" OR Q.TOTALRECC>=" + moneyLimit);
					b.append(" OR Q.TOTALRECC<=-" + moneyLimit);
				}
			}
			// Outside model 347 both limits form a range, so money 100 with cash 500 keeps groups
			// whose CONSUMO lies from 100 to 500.
			if (cashLimit != null) {
				if (and)
					b.append(" AND");
				b.append(" Q.CONSUMO<=" + cashLimit);
			}
			if (model347) {
				b.append(" OR Q.EFECTIVO>=" + cashThreshold);
				b.append(" OR Q.EFECTIVO<=-" + cashThreshold);
			}
		}
		// Rows come out by kind and then name, with CODIGO breaking ties between rows of the same
		// name.
		b.append(" ORDER BY TIPO,NOMBREF,CODIGO");
		summaryQuery = createQuery(b.toString());
		summaryQuery.run();
		// The detail query is prepared without being run; fetchRow binds and runs it for each
		// summary row.
		if (withInvoices) {
			detailQuery = createQuery("SELECT ANYO,SERIE,NUMERO,FECHAREG,DOCUMENTO,FECHADOC,IMPORTEFAC "
							+ "FROM #FACTURAS ORDER BY TIPO,CODIGO INDEX TIPO=?,CODIGO=?");
		}
	}

	/**
	 * Each summary row is followed by its #FACTURAS documents: after a summary row reruns
	 * detailQuery, the next calls return detail rows until that query runs out; null marks the
	 * end.
	 */
	@Override
	public SQLRow fetchRow() throws SQLException {
		// Clears every column first, so detail rows carry only the invoice fields and summary rows
		// none of them.
		row.setNulls();
		if (detailQuery != null && detailQuery.hasNext()) {
			row.set("ANYO",detailQuery);
			row.set("SERIE",detailQuery);
			row.set("NUMERO",detailQuery);
			row.set("FECHAREG",detailQuery);
			row.set("DOCUMENTO",detailQuery);
			row.set("FECHADOC",detailQuery);
			row.set("IMPORTEFAC",detailQuery);
			detailQuery.next();
		} else if (summaryQuery != null && summaryQuery.hasNext()) {
			final String typeString = summaryQuery.getString("TIPO");
			BigDecimal effectiveAmount = summaryQuery.getBigDecimal("EFECTIVO");
			// Under model 347, "S" rows report a zero EFECTIVO, whatever was accumulated.
			if (model347 && typeString.equals("S"))
				effectiveAmount = DecimalConstants.ZERO;
			row.set("TIPO",typeString);
			row.set("NOMBREF",summaryQuery);
			row.set("NOMBREC",summaryQuery);
			row.set("DOMICILIO",summaryQuery);
			row.set("DOMICILIO2",summaryQuery);
			row.set("CPOSTAL",summaryQuery);
			row.set("POBLACION",summaryQuery);
			row.set("PROVINCIA",summaryQuery);
			row.set("PAIS",summaryQuery);
			row.set("EMAIL",summaryQuery);
			row.set("DNICIF",summaryQuery);
			row.set("TIPONIF",summaryQuery);
			row.set("RECC",summaryQuery);
			row.set("ISP",summaryQuery);
			row.set("SERVICIOS",summaryQuery);
			row.set("CODPAIS",summaryQuery);
			row.set("EFECTIVO",effectiveAmount);
			row.set("TOTALRECC",summaryQuery);
			final String[] names = {"CONSUMO","ALQUILER","TRANSMISION"};
			for (final String name : names) {
				row.set(name,summaryQuery);
				for (int n = 1; n <= 4; n++)
					row.set(name + n,summaryQuery);
			}
			// Binding TIPO and CODIGO before the next step selects this row's documents for the
			// following calls.
			if (detailQuery != null) {
				detailQuery.set(1,summaryQuery.get("TIPO"));
				detailQuery.set(2,summaryQuery.get("CODIGO"));
				detailQuery.run();
			}
			summaryQuery.next();
		} else {
			return null;
		}
		return row;
	}

	@Override
	public void close() throws SQLException {
		// Runs at the start of each processArray call as well; the cached mail check, the calendar
		// and the helper objects are kept.
		sequence = 1;
		closeQuietly(statement);
		statement = null;
		closeQuietly((AutoCloseable)repQuery);
		repQuery = null;
		closeQuietly((AutoCloseable)sopQuery);
		sopQuery = null;
		closeQuietly((AutoCloseable)duaQuery);
		duaQuery = null;
		closeQuietly((AutoCloseable)collectionQuery);
		collectionQuery = null;
		closeQuietly((AutoCloseable)paymentQuery);
		paymentQuery = null;
		closeQuietly((AutoCloseable)summaryQuery);
		summaryQuery = null;
		closeQuietly((AutoCloseable)detailQuery);
		detailQuery = null;
		closeQuietly(insertConsumoStatement);
		insertConsumoStatement = null;
		closeQuietly(updateConsumoStatement);
		updateConsumoStatement = null;
		closeQuietly(insertInvoiceStatement);
		insertInvoiceStatement = null;
		closeQuietly(contactStatement);
		contactStatement = null;
		closeQuietly(clientMailStatement);
		clientMailStatement = null;
		closeQuietly(consumoMatchStatement);
		consumoMatchStatement = null;
		closeQuietly(filter);
		closeQuietly(retention);
	}
}
