/*
 * Turns a movement account code plus an optional replacement prefix into the code to post to, and
 * creates that account in CUENTAS when it is missing. The movement level is the length every
 * movement account code must have. It is read once from PARCONT and cached. The three prepared
 * statements are created on first need and released by close, and the next call after close
 * prepares them again.
 */
package app.accounting;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import client.jdbc.SqlSession;

public class AccountCodeResolver extends SqlSession {
	private PreparedStatement levelStatement;
	private PreparedStatement nameStatement;
	private PreparedStatement insertStatement;
	
	private Integer movementLevel;

	public AccountCodeResolver() {
	}

	/**
	 * Returns account unchanged when level is null. Otherwise the level's characters replace the
	 * start of account: with movement level 8, account 43000001 and level 4301 give 43010001. A
	 * level of full length is returned as it is.
	 */
	public String resolveAccountCode(String account, String level) throws SQLException {
		if (movementLevel == null)
			try (Statement statement = createStatement()) {
				ResultSet rs = statement.executeQuery("SELECT NIVMOV FROM PARCONT WHERE CODIGO=1");
				rs.next();
				movementLevel = (Integer) rs.getObject(1);
			}
		
		if (account.length() != movementLevel)
			throw new SQLException("La cuenta " + account + " no es de movimiento.");
		if (level == null)
			return account;
		if (level.length() != 4 && level.length() != movementLevel)
			throw new SQLException("El nivel de la cuenta " + level + " debe ser 4 ó " + movementLevel + " (movimiento).");
		
		String fullCode = level + account.substring(level.length());
		if (fullCode.length() != movementLevel)
			throw new SQLException();
		if (level.length() == movementLevel)
			return fullCode;

		if (levelStatement == null)
			levelStatement = prepare("SELECT NIVEL FROM CUENTAS WHERE CODIGO=?");

		levelStatement.setObject(1, fullCode);
		if (levelStatement.executeQuery().next())
			return fullCode;

		// Search for the nearest existing accumulating account, stopping at level 4
		String ancestor = fullCode;
		// Drops one trailing character per pass until a shorter code exists in CUENTAS. The
		// four-character prefix is taken as the parent without being looked up. For 43010001 the
		// candidates are 4301000, 430100, 43010 and then 4301.
		do {
			if (ancestor.length() <= 4)
				throw new SQLException("No se ha encontrado una cuenta acumuladora para " + fullCode);
			ancestor = ancestor.substring(0, ancestor.length() - 1);
			if (ancestor.length() == 4)
				break;
			levelStatement.setObject(1, ancestor);
		} while (!levelStatement.executeQuery().next());

		if (nameStatement == null)
			nameStatement = prepare("SELECT NOMBRE FROM CUENTAS WHERE CODIGO=?");

		// The new account copies the name of the source account, not of fullCode.
		nameStatement.setObject(1, account);
		ResultSet rs = nameStatement.executeQuery();
		rs.next();
		String name = rs.getString(1);

		// NIVEL gets the movement level and CACUM the found parent, and every balance column,
		// including the fourteen DEBE/HABER pairs, is set to zero.
		if (insertStatement == null) {
			StringBuilder builder = new StringBuilder();
			builder.append("INSERT INTO CUENTAS (CODIGO,NOMBRE,NIVEL,CACUM");
			builder.append(",DEBEANT,HABERANT,DEBEANT2,HABERANT2,RDEBE,RHABER");
			for (int i = 0; i < 14; i++)
				builder.append(",DEBE" + i + ",HABER" + i);
			builder.append(") VALUES (?,?,?,?,0,0,0,0,0,0");
			for (int i = 0; i < 14; i++)
				builder.append(",0,0");
			builder.append(')');
			insertStatement = prepare(builder.toString());
		}

		int index = 1;
		insertStatement.setObject(index++, fullCode);
		insertStatement.setObject(index++, name);
		insertStatement.setObject(index++, movementLevel);
		insertStatement.setObject(index++, ancestor);

		if (insertStatement.executeUpdate() == 0)
			throw new SQLException();

		return fullCode;
	}

	@Override
	public void close() throws SQLException {
		closeQuietly(levelStatement);
		levelStatement = null;
		closeQuietly(nameStatement);
		nameStatement = null; 
		closeQuietly(insertStatement);
		insertStatement = null; 
	}
}
