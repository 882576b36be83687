/*
 * Loads accounts with optional opening balances into CUENTAS and keeps each ancestor's totals in
 * step. processArray accepts a single account or a batch of rows, and every row ends in
 * writeAccount. writeAccount inserts or renames the account, works out how much its balances
 * change and adds that change up the CACUM chain. Missing parents are searched for and, when a
 * batch asks for it, created from the code's first four prefixes. The movement level and all
 * prepared statements are loaded together on first use and dropped by close.
 */
package app.accounting;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;

import client.jdbc.SqlSession;
import lib.util.XArray;

public class AccountImporter extends SqlSession {
	private int movementLevel = 0;
	private PreparedStatement ancestorStatement;
	private PreparedStatement accountStatement;
	private PreparedStatement insertStatement;
	private PreparedStatement updateNameStatement;
	private PreparedStatement updateBalancesStatement;

	public AccountImporter() {
	}

	@Override
	public void processArray(XArray array) throws SQLException {
		// Two shapes are accepted. One is a nested array of rows followed by a Boolean
		// createParents flag and nothing else. The other is a flat code, name and balance values,
		// which never creates parents.
		Iterator iterator = array.iterator();
		Object first = iterator.next();
		if (first instanceof XArray) {
			boolean createParents = (Boolean) iterator.next();
			if (iterator.hasNext())
				throw new SQLException();
			for (XArray row : (Iterable<XArray>) (XArray) first) {
				Iterator rowIterator = row.iterator();
				importAccountRow((String) rowIterator.next(), (String) rowIterator.next(), rowIterator, createParents);
			}
		} else
			importAccountRow((String) first, (String) iterator.next(), iterator, false);
	}

	/**
	 * Values hold zero, two or four BigDecimals: DEBEANT/HABERANT, then DEBEANT2/HABERANT2.
	 * Anything left after four is rejected.
	 */
	public void importAccountRow(String code, String name, Iterator values, boolean createParents) throws SQLException {
		BigDecimal debit = null;
		BigDecimal credit = null;
		BigDecimal debit2 = null;
		BigDecimal credit2 = null;
		if (values.hasNext()) {
			debit = (BigDecimal) values.next();
			credit = (BigDecimal) values.next();
			if (values.hasNext()) {
				debit2 = (BigDecimal) values.next();
				credit2 = (BigDecimal) values.next();
			}
		}
		if (values.hasNext())
			throw new SQLException();
		writeAccount(code, name, debit, credit, debit2, credit2, createParents);
	}

	public void importAccount(String code, String name) throws SQLException {
		writeAccount(code, name, null, null, null, null, false);
	}

	/**
	 * For an existing account, a null pair means no change, and given values become deltas against
	 * the stored ones: stored DEBEANT 100 and imported 150 give 50. When no balances are given at
	 * all, an existing account is left alone, name included.
	 */
	private void writeAccount(String code, String name, BigDecimal debit, BigDecimal credit, BigDecimal debit2, BigDecimal credit2,
	                          boolean createParents) throws SQLException {
		ensureInitialized();
		checkMovementAccount(code);
		name = normalizeName(name);

		String cacum = null;

		accountStatement.setObject(1, code);
		ResultSet rs = accountStatement.executeQuery();
		if (rs.next()) { // Cuenta existe
			if (hasNoBalances(debit, credit, debit2, credit2))
				return;
			debit = differenceFrom(debit, rs, "DEBEANT");
			credit = differenceFrom(credit, rs, "HABERANT");
			debit2 = differenceFrom(debit2, rs, "DEBEANT2");
			credit2 = differenceFrom(credit2, rs, "HABERANT2");
			// Nothing is written when every balance matches and the name is unchanged.
			if (isZeroBalance(debit, credit, debit2, credit2) && rs.getString("NOMBRE").equals(name)) {
				return;
			}
			cacum = rs.getString("CACUM");
		}

		String target;
		// A new account gets the full amounts itself, so they are added from its parent upward. An
		// existing one gets the deltas, added starting at itself.
		if (cacum == null) { // Cuenta no existe
			target = ensureParentAccount(code, createParents);
			insertAccount(code, name, target, movementLevel,
					nonNullOrZero(debit), nonNullOrZero(credit),
					nonNullOrZero(debit2), nonNullOrZero(credit2));
		} else { // Cuenta existe
			updateAccountName(code, name);
			target = code;
		}

		addToAncestors(target, nonNullOrZero(debit), nonNullOrZero(credit), nonNullOrZero(debit2), nonNullOrZero(credit2));
	}

	private void checkMovementAccount(String code) throws SQLException {
		if (code.length() != movementLevel)
			throw new SQLException("La cuenta " + code + " no es de movimiento.");
	}

	/**
	 * Trims, cuts to 40 characters, then trims again, so a cut landing just after a space leaves
	 * no trailing blank.
	 */
	private String normalizeName(String name) throws SQLException {
		if (name == null)
			throw new SQLException("Nombre de cuenta no puede ser nulo.");
		name = name.trim();
		if (name.length() > 40)
			name = name.substring(0, 40);
		return name.trim();
	}

	/**
	 * With createParents, creates any missing code of length 1 to 4 with zero balances. Each one
	 * points at the prefix one character shorter, and level 1 has no parent. For 43000001 these
	 * are 4, 43, 430 and 4300, and 4300 is returned.
	 */
	private String ensureParentAccount(String code, boolean createParents) throws SQLException {
		String result = findExistingParent(code);
		if (result != null)
			return result;
		if (!createParents)
			throw new SQLException("No existe una cuenta acumuladora de nivel 4 para la cuenta " + code + ".");
		String prefix;
		for (int level = 0; level < 4; ) {
			result = (prefix = code.substring(0, ++level));
			ancestorStatement.setObject(1, level);
			ancestorStatement.setObject(2, prefix);
			if (!ancestorStatement.executeQuery().next()) {
				String parentCode = null;
				if (level > 1)
					parentCode = prefix.substring(0, level - 1);
				insertAccount(prefix, "Importación de Cuentas", parentCode, level,
						DecimalConstants.ZERO, DecimalConstants.ZERO, DecimalConstants.ZERO, DecimalConstants.ZERO);
			}
		}
		return result;
	}

	/**
	 * Tries prefixes from the movement level minus one down to four characters, matching on both
	 * NIVEL and CODIGO, and returns the longest one found.
	 */
	private String findExistingParent(String code) throws SQLException {
		String result;
		for (int level = movementLevel; level > 4; ) {
			result = code.substring(0, --level);
			ancestorStatement.setObject(1, level);
			ancestorStatement.setObject(2, result);
			if (ancestorStatement.executeQuery().next())
				return result;
		}
		return null;
	}

	private void insertAccount(String code, String name, String cacum, int level,
	                           BigDecimal debit, BigDecimal credit, BigDecimal debit2, BigDecimal credit2) throws SQLException {
		int index = 1;
		insertStatement.setObject(index++, code);
		insertStatement.setObject(index++, name);
		insertStatement.setObject(index++, cacum);
		insertStatement.setObject(index++, level);
		insertStatement.setObject(index++, debit);
		insertStatement.setObject(index++, credit);
		insertStatement.setObject(index++, debit2);
		insertStatement.setObject(index++, credit2);
		insertStatement.executeUpdate();
	}

	private void updateAccountName(String code, String name) throws SQLException {
		updateNameStatement.setObject(1, name);
		updateNameStatement.setObject(2, code);
		if (updateNameStatement.executeUpdate() == 0)
			throw new SQLException("No se ha podido actualizar la cuenta " + code + ".");
	}

	/**
	 * Balances come in pairs, and one null with one set value fails with AssertionError.
	 */
	private void checkBalancePair(BigDecimal first, BigDecimal second) {
		if (first == null && second == null) {
			return;
		}
		else if (first != null && second != null) {
			return;
		}
		throw new AssertionError();
	}

	private void addToAncestors(String code, BigDecimal debit, BigDecimal credit, BigDecimal debit2, BigDecimal credit2) throws SQLException {
		if (isZeroBalance(debit, credit, debit2, credit2)) {
			return;
		}
		// Each pass adds the amounts to one account, then rereads its CACUM to climb. The chain
		// ends at an account whose CACUM is null, such as a created level 1 account.
		while (code != null) {
			int index = 1;
			updateBalancesStatement.setObject(index++, debit);
			updateBalancesStatement.setObject(index++, credit);
			updateBalancesStatement.setObject(index++, debit2);
			updateBalancesStatement.setObject(index++, credit2);
			updateBalancesStatement.setObject(index++, code);
			if (updateBalancesStatement.executeUpdate() == 0)
				throw new SQLException("No se ha podido actualizar la cuenta " + code + ".");
			accountStatement.setObject(1, code);
			ResultSet rs = accountStatement.executeQuery();
			rs.next();
			code = rs.getString("CACUM");
		}
	}
	
	private boolean hasNoBalances(BigDecimal debit, BigDecimal credit, BigDecimal debit2, BigDecimal credit2) {
		checkBalancePair(debit, credit);
		checkBalancePair(debit2, credit2);
		return debit == null && credit == null && debit2 == null && credit2 == null;
	}

	private boolean isZeroBalance(BigDecimal debit, BigDecimal credit, BigDecimal debit2, BigDecimal credit2) {
		return debit.signum() == 0 && credit.signum() == 0 && debit2.signum() == 0 && credit2.signum() == 0;
	}

	private BigDecimal nonNullOrZero(BigDecimal value) {
		return value == null ? DecimalConstants.ZERO : value;
	}

	private BigDecimal differenceFrom(BigDecimal value, ResultSet rs, String column) throws SQLException {
		// A null import value yields zero, leaving that stored balance untouched.
		return value == null ? DecimalConstants.ZERO : value.subtract(rs.getBigDecimal(column));
	}

	public int getMovementLevel() throws SQLException {
		ensureInitialized();
		return movementLevel;
	}

	private void ensureInitialized() throws SQLException {
		// insertStatement is prepared last, so once it is set every statement and movementLevel
		// are ready.
		if (insertStatement != null)
			return;

		try (Statement statement = createStatement()) {
			ResultSet rs = statement.executeQuery("SELECT NIVMOV FROM PARCONT WHERE CODIGO=1");
			rs.next();
			movementLevel = rs.getInt(1);
		}

		// Matches a row by NIVEL and CODIGO through the INDEX clause, and only whether a row
		// exists is used.
		ancestorStatement = getConnection().prepareStatement("SELECT CODIGO FROM CUENTAS " + "ORDER BY NIVEL,CODIGO " + "INDEX NIVEL=?,CODIGO=?");
		accountStatement = getConnection().prepareStatement("SELECT NOMBRE,CACUM,DEBEANT,HABERANT,DEBEANT2,HABERANT2 " + "FROM CUENTAS " + "WHERE CODIGO=?");
		updateNameStatement = getConnection().prepareStatement("UPDATE CUENTAS SET NOMBRE=? WHERE CODIGO=?");
		updateBalancesStatement = getConnection().prepareStatement("UPDATE CUENTAS " + "SET DEBEANT=DEBEANT+?,HABERANT=HABERANT+?,DEBEANT2=DEBEANT2+?,HABERANT2=HABERANT2+? WHERE CODIGO=?");

		StringBuilder builder = new StringBuilder();
		builder.append("INSERT INTO CUENTAS (CODIGO,NOMBRE,CACUM,NIVEL");
		builder.append(",DEBEANT,HABERANT,DEBEANT2,HABERANT2,RDEBE,RHABER");
		for (int i = 0; i < 14; i++)
			builder.append(",DEBE" + i + ",HABER" + i);
		builder.append(") VALUES (?,?,?,?,?,?,?,?,0,0");
		for (int i = 0; i < 14; i++)
			builder.append(",0,0");
		builder.append(")");
		insertStatement = getConnection().prepareStatement(builder.toString());
	}

	@Override
	public void close() throws SQLException {
		// Resetting to zero and nulling the statements makes the next use reload the movement
		// level and prepare everything again.
		movementLevel = 0;
		closeQuietly(ancestorStatement);
		ancestorStatement = null;
		closeQuietly(accountStatement);
		accountStatement = null;
		closeQuietly(insertStatement);
		insertStatement = null;
		closeQuietly(updateNameStatement);
		updateNameStatement = null;
		closeQuietly(updateBalancesStatement);
		updateBalancesStatement = null;
	}
}
