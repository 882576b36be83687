/*
 * Builds a trial balance of accounting entries grouped by imputation and by account code cut to a
 * chosen length, in two calls on the same instance. When isWorker() is true, the call reads six
 * parameters and creates the #SUMAS work table. It then adds each entry's amount into the row for
 * its imputation and account prefix. With no imputation given, it also keeps the SQL for entries
 * without imputation. The later call takes no parameters and opens the detail and totals queries,
 * relying on codeLength, detailSql and detailParams left by the worker call. fetchRow then streams
 * the unimputed group first, then each imputation header followed by its account totals.
 */
package app.accounting;

import client.jdbc.DatabaseCopier;
import client.jdbc.SQLQuery;
import client.jdbc.SQLRow;
import client.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

/**
 * Sumas y Saldos
 * <p>
 *   Genera un informe de <i>Sumas y Saldos</i> para los apuntes de un
 *   determinado periodo, agrupados por imputaciones y cuentas.
 * <p>
 *   Los parámetros de entrada son:
 *   <ul>
 *     <li>Código de la imputación. Si es {@code null}, se procesan todas las
 *     imputaciones y además los apuntes sin imputación.</li>
 *     <li>Código de cuenta inicial. Puede ser nulo.</li>
 *     <li>Código de cuenta final. Puede ser nulo.</li>
 *     <li>Longitud del código de cuenta por la que se agrupa.</li>
 *     <li>Fecha de inicio del periodo. Este campo puede ser nulo, en cuyo caso
 *     no se aplica restricción por fecha inicial.</li>
 *     <li>Fecha final del periodo. Si se omite, no hay restricción.</li>
 *   </ul>
 * </p>
 */
public class ImputationTrialBalance extends DatabaseCopier {
	/**
	 * apuntesQuery is built once per worker call and run again for each imputation with only its
	 * imputation value changed. imputacionQuery lists the imputation codes when none is given.
	 */
	private SQLQuery imputacionQuery, apuntesQuery;
	/**
	 * detailQuery reads entries without imputation and exists only when detailSql was built.
	 * sumasQuery reads the accumulated #SUMAS totals joined to account names.
	 */
	private SQLQuery detailQuery, sumasQuery;
	/**
	 * Prepared on first use and reused for every amount. close() sets them to null, so the next
	 * use prepares them again.
	 */
	private PreparedStatement insertSumasStmt, updateSumasStmt;
	private PreparedStatement cuentaNameStmt, imputacionNameStmt;
	/**
	 * Imputation of the group fetchRow is writing. It is null before any output, an empty string
	 * once the unimputed header is out, and then each code read from #SUMAS.
	 */
	private String currentImputacion;
	/**
	 * SQL and its bound values for entries without imputation. The worker call sets them only when
	 * no imputation is given, and openResultQueries runs them later.
	 */
	private String detailSql;
	private ArrayList<String> detailParams;
	/**
	 * 1-based position of the IMPUTACION=? placeholder in apuntesQuery, counted after the account
	 * values.
	 */
	private int imputacionParam;
	/**
	 * Number of leading account characters used as the grouping key, both for #SUMAS rows and for
	 * the unimputed group.
	 */
	private int codeLength;

	/**
	 * The same row is reused for every output row, so each row fetchRow returns is overwritten by
	 * the next call. baseRowType is already filled here because static initialization completes
	 * before any instance is built.
	 */
	private final SQLRow row = new SQLRow(baseRowType);

	private static final SQLRowType baseRowType = new SQLRowType();
	static {
		baseRowType.add("CODIGO",   Types.CHAR);
		baseRowType.add("NOMBRE",   Types.CHAR);
		baseRowType.add("DEBE",     Types.DECIMAL);
		baseRowType.add("HABER",    Types.DECIMAL);
	}

	@Override
	public SQLRowType rowType(XArray args) {
		// Argument arrays with more than three entries are the six-parameter worker call and get
		// messageType. The empty result call gets the four-column report layout.
		return ((XArray)args.get(0)).size() > 3 ? messageType : baseRowType;
	}

	@Override
	public void processArray(XArray args) throws SQLException {
		assert args.size() == 1;
		Iterator<Object> iter = ((XArray)args.get(0)).iterator();
		if (isWorker()) {
			String imputacion = (String)iter.next();
			String cuentaInicial = (String)iter.next();
			String cuentaFinal = (String)iter.next();
			codeLength = (Integer)iter.next();
			XDate fechaInicial = XDate.get(iter.next());
			XDate fechaFinal = XDate.get(iter.next());
			assert !iter.hasNext();
			// Cleared on every worker call, so a single-imputation run leaves no unimputed detail
			// and fetchRow starts with no current imputation.
			detailSql = null;
			currentImputacion = null;
			loadRange(imputacion, cuentaInicial, cuentaFinal, fechaInicial, fechaFinal);
		} else {
			assert !iter.hasNext();
			openResultQueries();
		}
	}

	private void loadRange(String imputacion,
			String inicio, String fin, XDate fechaInicial, XDate fechaFinal)
			throws SQLException
	{
		setAutoCommitMode(true);
		createSumsTable();
		buildDetailQuery(inicio, fin, fechaInicial, fechaFinal);
		// With no imputation, every code in IMPUTACIONES is accumulated in turn and the unimputed
		// query is prepared for the result call. Otherwise only the given code is accumulated.
		if (imputacion == null) {
			buildDetailSql(inicio, fin, fechaInicial, fechaFinal);
			imputacionQuery = createQuery("SELECT CODIGO FROM IMPUTACIONES");
			imputacionQuery.run();
			while (imputacionQuery.hasNext()) {
				accumulateImputacion(imputacionQuery.getString(1));
				imputacionQuery.next();
			}
		} else {
			accumulateImputacion(imputacion);
		}
	}

	private void createSumsTable() throws SQLException {
		reportStep("Creando tabla SUMAS...");
		try (Statement stmt = createStatement()) {
			// The primary key on IMPUTACION and CUENTA keeps one row per imputation and account
			// prefix, and addAmount's update-then-insert depends on that.
			stmt.executeUpdate("CREATE TABLE #SUMAS" +
				" (IMPUTACION CHAR(4),CUENTA CHAR(10)" +
				",DEBE DECIMAL(2) NOT NULL,HABER DECIMAL(2) NOT NULL" +
				",PRIMARY KEY (IMPUTACION,CUENTA))");
		}
	}

	private void buildDetailQuery(String inicio, String fin,
			XDate fechaInicial, XDate fechaFinal) throws SQLException
	{
		StringBuilder sb = new StringBuilder();
		ArrayList<String> params = new ArrayList<>();
		sb.append("SELECT CUENTA,ESDEBE,VALOR FROM APUNTES ");
		sb.append("WHERE CONCEP<>2 AND CONCEP<>3 ");
		// When both ends are the same account, no range conditions are written. That account is
		// matched instead through CUENTA=? in the INDEX clause.
		if (inicio != null && !inicio.equals(fin)) {
			sb.append("AND CUENTA>=? ");
			params.add(inicio);
		}
		if (fin != null && !fin.equals(inicio)) {
			sb.append("AND CUENTA<=? ");
			params.add(fin);
		}
		sb.append("ORDER BY CUENTA,IMPUTACION,FECHA INDEX ");
		if (inicio != null && inicio.equals(fin)) {
			sb.append("CUENTA=?,");
			params.add(inicio);
		}
		sb.append("IMPUTACION=?");
		// Values are bound in the order they appear: range bounds, then the single account, then
		// the imputation. For example, 430 to 439 gives two range values and position 3. Both ends
		// 430 gives one value and position 2. No accounts gives position 1.
		imputacionParam = params.size() + 1;
		if (fechaInicial != null) {
			// Dates are written as literals from XDate's text form rather than as parameters, so
			// they never move imputacionParam.
			sb.append(",FECHA>'" + fechaInicial + "'");
		}
		if (fechaFinal != null) {
			sb.append(",FECHA<'" + fechaFinal + "'");
		}
		apuntesQuery = createQuery(sb.toString());
		// Account values are bound once here. accumulateImputacion rebinds only the imputation
		// position on each run.
		for (int i = 0; i < params.size(); ++i) {
			apuntesQuery.set(i + 1, params.get(i));
		}
	}

	private void buildDetailSql(String inicio, String fin,
			XDate fechaInicial, XDate fechaFinal)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT CUENTA,ESDEBE,VALOR FROM APUNTES ");
		ArrayList<String> params = new ArrayList<>();
		// Uses the same concept exclusions as the per-imputation query.
		sb.append("WHERE CONCEP<>2 AND CONCEP<>3 AND IMPUTACION=NULL ");
		// Both range conditions are added even when inicio equals fin, and CUENTA=? also goes into
		// the INDEX breaks. For inicio and fin both 430 with no dates, the bound values are 430,
		// 430, 430.
		if (inicio != null) {
			sb.append("AND CUENTA>=? ");
			params.add(inicio);
		}
		if (fin != null) {
			sb.append("AND CUENTA<=? ");
			params.add(fin);
		}
		sb.append("ORDER BY CUENTA,FECHA");
		ArrayList<String> breaks = new ArrayList<>();
		if (inicio != null && inicio.equals(fin)) {
			breaks.add("CUENTA=?");
			params.add(inicio);
		}
		if (fechaInicial != null) {
			breaks.add("FECHA>'" + fechaInicial + "'");
		}
		if (fechaFinal != null) {
			breaks.add("FECHA<'" + fechaFinal + "'");
		}
		// The first break opens the INDEX clause and the rest follow after commas. With no breaks,
		// the SQL ends at the ORDER BY.
		for (int i = 0; i < breaks.size(); ++i) {
			sb.append(i == 0 ? " INDEX " : ",");
			sb.append(breaks.get(i));
		}
		// Only the text and the values are stored here, because the query is run in the later
		// result call.
		detailSql = sb.toString();
		detailParams = params;
	}

	private void accumulateImputacion(String codigo) throws SQLException {
		int i = 1;
		String tarea = "Imputación " + codigo;
		apuntesQuery.set(imputacionParam, codigo);
		// run positions the cursor on the first row, hasNext tells whether a current row exists,
		// and next advances, so each entry is visited once.
		for (apuntesQuery.run(); apuntesQuery.hasNext(); apuntesQuery.next()) {
			reportCount(tarea, i++);
			// With length 3, account 4300001 adds into 430. A code shorter than codeLength makes
			// substring throw StringIndexOutOfBoundsException.
			String cuenta = apuntesQuery.getString("CUENTA").substring(0, codeLength);
			boolean esDebe = apuntesQuery.getBoolean("ESDEBE");
			BigDecimal valor = apuntesQuery.getBigDecimal("VALOR");
			addAmount(codigo, cuenta, esDebe, valor);
		}
	}

	private void addAmount(String imputacion, String cuenta, boolean esDebe,
		BigDecimal valor) throws SQLException
	{
		if (updateSumasStmt == null) {
			updateSumasStmt = prepare("UPDATE #SUMAS SET DEBE=DEBE+?,HABER=HABER+?" +
				" WHERE IMPUTACION=? AND CUENTA=?");
		}
		int i = 1;
		updateSumasStmt.setObject(i++, esDebe ? valor   : DecimalConstants.ZERO);
		updateSumasStmt.setObject(i++, esDebe ? DecimalConstants.ZERO : valor);
		updateSumasStmt.setObject(i++, imputacion);
		updateSumasStmt.setObject(i++, cuenta);
		// If the update touches a row, the pair already exists. Otherwise the first amount for it
		// is inserted. For example, a debit of 100 to 430 inserts 100 and 0, and a later credit of
		// 40 updates it to 100 and 40.
		if (updateSumasStmt.executeUpdate() != 0) return;
		if (insertSumasStmt == null) {
			insertSumasStmt = prepare("INSERT INTO #SUMAS" +
				" (IMPUTACION,CUENTA,DEBE,HABER) VALUES (?,?,?,?)");
		}
		i = 1;
		insertSumasStmt.setObject(i++, imputacion);
		insertSumasStmt.setObject(i++, cuenta);
		insertSumasStmt.setObject(i++, esDebe ? valor : DecimalConstants.ZERO);
		insertSumasStmt.setObject(i++, esDebe ? DecimalConstants.ZERO : valor);
		insertSumasStmt.executeUpdate();
	}

	private void openResultQueries() throws SQLException {
		// detailSql is non-null only when the worker call processed all imputations, so the
		// unimputed group appears only in that case.
		if (detailSql != null) {
			detailQuery = createQuery(detailSql);
			for (int i = 0; i < detailParams.size(); ++i) {
				detailQuery.set(i + 1, detailParams.get(i));
			}
			detailQuery.run();
		}
		// The *= join keeps #SUMAS rows that have no matching account, with a null name. The
		// ordering keeps each imputation's accounts together, which the header logic in fetchRow
		// needs.
		sumasQuery = createQuery("SELECT IMPUTACION,CUENTA,C.NOMBRE,DEBE,HABER" +
			" FROM #SUMAS,CUENTAS C WHERE CUENTA*=C.CODIGO" +
			" ORDER BY IMPUTACION,CUENTA");
		sumasQuery.run();
	}

	private String findCuentaName(String codigo) throws SQLException {
		String nombre = null;
		if (cuentaNameStmt == null) {
			cuentaNameStmt = prepare("SELECT NOMBRE FROM CUENTAS" +
				" WHERE CODIGO=?");
		}
		cuentaNameStmt.setObject(1, codigo);
		ResultSet rs = cuentaNameStmt.executeQuery();
		// Returns null when the prefix has no CUENTAS row.
		if (rs.next()) {
			nombre = rs.getString(1);
		}
		return nombre;
	}

	private String findImputacionName(String codigo) throws SQLException {
		if (imputacionNameStmt == null) {
			imputacionNameStmt = prepare("SELECT NOMBRE FROM IMPUTACIONES" +
				" WHERE CODIGO=?");
		}
		imputacionNameStmt.setObject(1, codigo);
		ResultSet rs = imputacionNameStmt.executeQuery();
		rs.next();
		return rs.getString(1);
	}

	@Override
	public SQLRow fetchRow() throws SQLException {
		// Output ends once both sumasQuery and the detail query are exhausted.
		if (!sumasQuery.hasNext() && (detailQuery == null || !detailQuery.hasNext())) return null;
		// The detail query is drained before any #SUMAS row is read, so unimputed entries always
		// come first.
		if (detailQuery != null && detailQuery.hasNext()) {
			if (currentImputacion == null) {
				// Apuntes sin Imputación
				currentImputacion = "";
				row.set("CODIGO", currentImputacion);
				row.set("NOMBRE", "Sin Imputación");
				row.setNull("DEBE");
				row.setNull("HABER");
				return row;
			}
			// Detail rows are ordered by CUENTA, so all accounts sharing the current prefix are
			// consecutive and the loop below consumes them as one group.
			String prefix = detailQuery.getString("CUENTA").substring(0, codeLength);
			BigDecimal debe = DecimalConstants.ZERO;
			BigDecimal haber = DecimalConstants.ZERO;
			// With codeLength 3, rows 4300001 debit 10, 4300002 credit 4 and 4310000 debit 5 give
			// a row for 430 with 10 and 4. The next call gives 431 with 5 and 0.
			while (detailQuery.hasNext() && detailQuery.getString("CUENTA").startsWith(prefix)) {
				boolean esDebe = detailQuery.getBoolean("ESDEBE");
				BigDecimal valor = detailQuery.getBigDecimal("VALOR");
				if (esDebe) {
					debe = debe.add(valor);
				} else {
					haber = haber.add(valor);
				}
				detailQuery.next();
			}
			row.set("CODIGO", prefix);
			row.set("NOMBRE", findCuentaName(prefix));
			row.set("DEBE", debe);
			row.set("HABER", haber);
			return row;
		}
		// A new imputation emits a header without advancing sumasQuery, so the same #SUMAS row is
		// written as an account line on the next call. After the unimputed group currentImputacion
		// is empty, so the first imputation still gets its header.
		if (!equalValues(currentImputacion, sumasQuery.getString("IMPUTACION"))) {
			currentImputacion = sumasQuery.getString("IMPUTACION");
			row.set("CODIGO", currentImputacion);
			row.set("NOMBRE", findImputacionName(currentImputacion));
			row.setNull("DEBE");
			row.setNull("HABER");
			return row;
		}
		// Copies the joined name and accumulated totals, then advances to the next #SUMAS row.
		row.set("CODIGO", sumasQuery, "CUENTA");
		row.set("NOMBRE", sumasQuery, "C.NOMBRE");
		row.set("DEBE",   sumasQuery);
		row.set("HABER",  sumasQuery);
		sumasQuery.next();
		return row;
	}

	@Override
	public void close() throws SQLException {
		// Each resource is set to null after closing, so the statements prepared on first use are
		// built again if the instance is reused.
		closeQuietly(imputacionQuery);
		imputacionQuery = null;
		closeQuietly(apuntesQuery);
		apuntesQuery = null;
		closeQuietly(detailQuery);
		detailQuery = null;
		closeQuietly(sumasQuery);
		sumasQuery = null;
		closeQuietly(insertSumasStmt);
		insertSumasStmt = null;
		closeQuietly(updateSumasStmt);
		updateSumasStmt = null;
		closeQuietly(cuentaNameStmt);
		cuentaNameStmt = null;
		closeQuietly(imputacionNameStmt);
		imputacionNameStmt = null;
	}
}
