/*
 * Streams ledger rows for a set of accounts, one fetchRow call at a time. processArray must run
 * first: it reads the filters and the account selection from an array and prepares one query for
 * the accounts and one for their entries. fetchRow walks the accounts in order and runs the entry
 * query for each. Before an account's entries it returns a header row with the account code and
 * name. Each entry row shows the contra account and puts the amount under debit or credit. It
 * returns null when the accounts run out.
 */
package app.accounting;

import client.jdbc.RowTypedSession;
import client.jdbc.SQLRow;
import client.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

//----------------------------------------------------------------------------------

public class LedgerEntryCursor extends RowTypedSession {

	/**
	 * Columns of every returned row; the optional ones stay null unless their flag is set.
	 */
	private static final SQLRowType rowType = new SQLRowType();
	static {
		rowType.add("FECHA",		Types.DATE);
		rowType.add("ASIENTO",		Types.INTEGER);
		rowType.add("DOCNUMERO",	Types.INTEGER);		// only if (withDocNumber)
		rowType.add("LINEA",		Types.INTEGER);
		rowType.add("CONCEP",		Types.CHAR);
		rowType.add("DOCUM",		Types.CHAR);
		rowType.add("CUENTA",		Types.CHAR);
		rowType.add("NOMBRE",		Types.CHAR);
		rowType.add("DEBE",		Types.DECIMAL);
		rowType.add("HABER",		Types.DECIMAL);
		rowType.add("REPASO",		Types.CHAR);
		rowType.add("IMPUTACION",	Types.CHAR);		// only if (withImputation)
		rowType.add("OBSERV",		Types.CHAR);		// only if (withObservations)
	};

	private PreparedStatement psAccountLevel;
	private PreparedStatement psApuntes;
	private PreparedStatement psCuenta;

	private ResultSet rsAccountLevel;
	private ResultSet rsApuntes;

	private SQLRow row;

	/**
	 * Only one account source is active: iterCuentas for a fixed list or rsAccountLevel for a code
	 * range.
	 */
	private Iterator iterCuentas;

	/**
	 * Level of the accounts that take entries; read once from PARCONT and kept across processArray
	 * calls.
	 */
	private Integer nivmov;

	private Integer	concep;
	private XDate	dateFrom;
	private XDate	dateTo;
	private BigDecimal	limit0;
	private BigDecimal	limit1;
	private String	accountContraParcial;
	private String	imputation;

	private Boolean	review;
	private Boolean	isDebit;

	private boolean	withImputation;
	private boolean	withObservations;
	private boolean excludebasic;
	private boolean	withDocNumber;

	/**
	 * Placeholder index of CUENTA in psApuntes, set by prepareEntryQuery.
	 */
	private int		posCUENTA;
	/**
	 * Account just opened whose header row has not yet been returned; null once it has been
	 * returned.
	 */
	private String	cuenta;

	//----------------------------------------------------------------------------------

	public LedgerEntryCursor() {

		// The row object is built once and reused for every fetchRow result.
		row = newRowOf(rowType);
	}
	//----------------------------------------------------------------------------------

	@Override
	public void processArray(XArray array) throws SQLException {

		// Parameters are read in this fixed order. The flags cast with (boolean) must be non-null,
		// while review, isDebit, the dates and the limits may be null to drop their filter.
		// Whatever follows is read by prepareAccountQuery.
		Iterator iter = array.iterator();

		this.dateFrom			= XDate.get(iter.next());
		this.dateTo			= XDate.get(iter.next());
		this.limit0			= (BigDecimal)iter.next();
		this.limit1			= (BigDecimal)iter.next();
		this.accountContraParcial	= (String)iter.next();
		this.imputation		= (String)iter.next();
		this.withImputation		= (boolean)(Boolean)(iter.next());
		this.concep			= (Integer)(iter.next());
		this.withObservations		= (boolean)(Boolean)iter.next();
		this.excludebasic		= (boolean)(Boolean)iter.next();
		this.review			= (Boolean)iter.next();
		this.isDebit			= (Boolean)iter.next();
		this.withDocNumber		= (boolean)(Boolean)iter.next();
		boolean fixedAccounts		= (boolean)(Boolean)iter.next();

		if (nivmov==null) {
			Statement st = createStatement();
			try (st) {
				ResultSet rs = st.executeQuery("SELECT NIVMOV FROM PARCONT WHERE CODIGO=1");
				rs.next();
				nivmov = (Integer)rs.getObject(1);
			}
		}
		cuenta = null;
		posCUENTA = -1;
		// Releases statements left from an earlier call before new ones are prepared.
		close();
		prepareAccountQuery(fixedAccounts, iter);
		prepareEntryQuery();
	}
	//----------------------------------------------------------------------------------

	private void prepareAccountQuery(boolean fixedAccounts, Iterator iter) throws SQLException {

		// For a fixed list, the remaining array elements are the account codes themselves, and
		// each name is looked up separately.
		if (fixedAccounts) {
			psAccountLevel = null;
			rsAccountLevel = null;
			iterCuentas = iter;
			psCuenta = prepare("SELECT NOMBRE FROM CUENTAS WHERE CODIGO=?");
		}
		else {
			iterCuentas	= null;
			// Otherwise exactly two elements follow, a lower and an upper bound, either of which
			// may be null for no bound. The bounds are strict, so the bound codes themselves are
			// excluded.
			String lower = (String)iter.next();
			String upper = (String)iter.next();
			assert !iter.hasNext();

			StringBuilder sb = new StringBuilder();
			sb.append("SELECT CODIGO,NOMBRE FROM CUENTAS");
			sb.append(		" ORDER BY NIVEL,CODIGO");
			sb.append(		" INDEX NIVEL=?");
			if (lower!=null) {
				sb.append(	",CODIGO>?");
			}
			if (upper!=null) {
				sb.append(	",CODIGO<?");
			}
			psAccountLevel = prepare(sb.toString());
			// Values are bound in the same order their placeholders were appended.
			int index = 1;
			psAccountLevel.setObject(index++, nivmov);
			if (lower!=null) {
				psAccountLevel.setObject(index++, lower);
			}
			if (upper!=null) {
				psAccountLevel.setObject(index++, upper);
			}
			rsAccountLevel = psAccountLevel.executeQuery();
		}
	}
	//----------------------------------------------------------------------------------

	private void prepareEntryQuery() throws SQLException {

		StringBuilder sb = new StringBuilder();
		sb.append("SELECT ASIENTO,LINEA,FECHA,CO.NOMBRE,DOCUM,");
		sb.append(		"CONTRAP,CU.NOMBRE,ESDEBE,VALOR,REPASO");
		if (withImputation) {
			sb.append(	",IMPUTACION");
		}
		if (withObservations) {
			sb.append(	",OBSERV");
		}
		if (withDocNumber) {
			sb.append(	",A.DOCNUMERO");
		}
		sb.append(	" FROM APUNTES,CONCONT CO,CUENTAS CU");
		if (withDocNumber) {
			sb.append(",ASIENTOS A");
		}
		sb.append(	" WHERE CONCEP=CO.CODIGO AND CONTRAP=CU.CODIGO");
		if (withDocNumber) {
			sb.append(" AND ASIENTO=A.CODIGO");
		}

		// A null filter adds no condition, and excludebasic applies only when no single concept is
		// requested.
		if (imputation!=null) {
			sb.append(" AND IMPUTACION=?");
		}
		if (this.concep!=null) {
			sb.append(" AND CONCEP=?");
		}
		else {
			if (excludebasic) {
				sb.append(" AND CONCEP<>1 AND CONCEP<>2 AND CONCEP<>3");
			}
		}
		if (limit0!=null) {
			sb.append(" AND VALOR>=?");
		}
		if (limit1!=null) {
			sb.append(" AND VALOR<=?");
		}
		if (review!=null) {
			sb.append(" AND REPASO=?");
		}
		if (isDebit!=null) {
			sb.append(" AND ESDEBE=?");
		}
		sb.append(" ORDER BY CUENTA,FECHA,ASIENTO,LINEA");
		sb.append(" INDEX CUENTA=?");
		if (dateFrom!=null) {
			sb.append(",FECHA>?");
		}
		if (dateTo!=null) {
			sb.append(",FECHA<?");
		}
		psApuntes = prepare(sb.toString());

		// Filter values are bound first, then CUENTA, then the dates. For example, with only
		// imputation and limit0 set, imputation is 1, limit0 is 2, CUENTA is 3 and dateFrom is 4.
		// CUENTA is left unbound here and set per account in fetchRow.
		int index = 1;
		if (imputation!=null) {
			psApuntes.setObject(index++, imputation);
		}
		if (this.concep!=null) {
			psApuntes.setObject(index++, concep);
		}
		if (limit0!=null) {
			psApuntes.setObject(index++, limit0);
		}
		if (limit1!=null) {
			psApuntes.setObject(index++, limit1);
		}
		if (review!=null) {
			psApuntes.setObject(index++, review);
		}
		if (isDebit!=null) {
			psApuntes.setObject(index++, isDebit);
		}
		posCUENTA = index++;
		if (dateFrom!=null) {
			psApuntes.setObject(index++, dateFrom);
		}
		if (dateTo!=null) {
			psApuntes.setObject(index++, dateTo);
		}
	}
	//----------------------------------------------------------------------------------

	private String nextAccountCode() throws SQLException {

		// Next account from the fixed list or from the range query; null when exhausted.
		if (iterCuentas!=null) {
			return (iterCuentas.hasNext() ? (String)iterCuentas.next() : null);
		}
		if (rsAccountLevel!=null) {
			return (rsAccountLevel.next() ? rsAccountLevel.getString(1) : null);
		}
		throw new SQLException();
	}
	//----------------------------------------------------------------------------------

	private String nombreCuenta(String code) throws SQLException {

		if (iterCuentas!=null) {
			psCuenta.setObject(1, code);
			ResultSet rs = psCuenta.executeQuery();
			if (!rs.next()) {
				throw new SQLException();
			}
			return rs.getString(1);
		}
		// Reads the name from the account row the range query currently points to, which is the
		// account just opened.
		if (rsAccountLevel!=null) {
			return rsAccountLevel.getString(2);
		}
		throw new SQLException();
	}
	//----------------------------------------------------------------------------------

	@Override
	public SQLRow fetchRow() throws SQLException {

		String contrc;
	
		// Clears the previous result, because the same row object is returned on every call.
		row.setNulls();	// borrar todos los campos
		for (;;) {
			// With no open entry set, the loop moves to the next account and runs its entry query.
			// An account with no entries yields nothing, and the loop moves on.
			if (rsApuntes==null) {
				if ((cuenta = nextAccountCode())==null) {
					return null;
				}
				psApuntes.setObject(posCUENTA, cuenta);
				rsApuntes = psApuntes.executeQuery();
				if (!rsApuntes.next()) {
					rsApuntes = null;
				}
				continue;
			}

			while (rsApuntes!=null) {
				contrc = rsApuntes.getString("CONTRAP");

				// Entries whose contra account does not start with the given prefix are skipped;
				// if none remain, the account yields no header.
				if (accountContraParcial!=null &&
						(contrc==null || !contrc.startsWith(accountContraParcial))) {
					// apuntes no pertenecen a cuenta contrapartida parcial
					if (!rsApuntes.next()) {
						rsApuntes = null;
					}
					continue;
				}
				// The first kept entry of an account produces the header row with its code and
				// name. The entry is not advanced, so the next call returns it.
				if (cuenta!=null) {
					row.set("CUENTA", cuenta);
					row.set("NOMBRE", nombreCuenta(cuenta));
					cuenta = null;
					return row;
				}
				row.set("FECHA",	rsApuntes);
				row.set("ASIENTO",	rsApuntes);

				if (this.withDocNumber) {
					row.set("DOCNUMERO",	rsApuntes, "A.DOCNUMERO");
				}
				row.set("LINEA",	rsApuntes);
				row.set("CONCEP",	rsApuntes, "CO.NOMBRE");
				row.set("DOCUM",	rsApuntes);
				// Entry rows carry the contra account's code and name in CUENTA and NOMBRE.
				row.set("CUENTA",	contrc);
				row.set("NOMBRE",	rsApuntes, "CU.NOMBRE");
				row.set("REPASO",	rsApuntes.getBoolean("REPASO") ? "X" : "");
				// ESDEBE decides whether the value goes to DEBE or HABER, and the other column
				// stays null.
				if (rsApuntes.getBoolean("ESDEBE")) {
					row.set("DEBE",rsApuntes, "VALOR");
				} else {
					row.set("HABER",rsApuntes, "VALOR");
				}

				if (this.withImputation) {
					row.set("IMPUTACION", rsApuntes);
				}
				if (this.withObservations) {
					row.set("OBSERV", rsApuntes);
				}
				// Advancing now lets the next call return the following entry or open the next
				// account.
				if (!rsApuntes.next()) {
					rsApuntes = null;
				}
				return row;
			}
		}
	}
	//----------------------------------------------------------------------------------

	@Override
	public void close() throws SQLException {

		// Also run by processArray; the fields are cleared so no old result set is read.
		closeQuietly(psAccountLevel);
		this.psAccountLevel = null;
		this.rsAccountLevel = null;
		
		closeQuietly(psApuntes);
		this.psApuntes = null;
		this.rsApuntes = null;
		
		closeQuietly(psCuenta);
		this.psCuenta = null;
	}
}
//----------------------------------------------------------------------------------
