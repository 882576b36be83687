package app.accounting;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Proceso de cambio de nivel de movimiento.
 */
class MovementLevelUpdater
	extends ProgressDialog
{
	/**
	 * Runs the level change in one transaction: lock, validate codes, rewrite accounts, update
	 * PARCONT, then commit.
	 */
	final MovementLevelWindow owner;

	/**
	 * Nuevo nivel de movimiento.
	 */
	private int level;

	/**
	 * Lanza el proceso de cambio de nivel de movimiento.
	 * @param owner Ventana padre.
	 * @param level Nuevo nivel de movimiento.
	 */
	MovementLevelUpdater(MovementLevelWindow owner, int level)
	{
		super(owner);

		this.owner = owner;
		this.level = level;
	}

	/**
	 * Inicialización del proceso.
	 * @throws SQLException Si falla.
	 */
	@Override
	public void init()
		throws EOFException, FileNotFoundException, InterruptedIOException,
			UnsupportedEncodingException, SocketException, SQLException
	{
		try (Statement s = getConnection().createStatement()) {
			// Bloquear tablas para uso exclusivo:
			lockTables(s);
			// Calcular diferencia de nivel:
			int diff = levelDifference(s);
			// Every check runs after the exclusive lock and before any account is rewritten, so a
			// failed check leaves the accounts untouched.
			runTask();
			// Comprobar códigos de amortizaciones:
			checkAmortizationCodes(s);
			// Cambiar códigos de cuentas
			updateAccountLevels(s, diff);
			// A cancelled process is not committed; the dialog rolls it back.
			if (!isRunning())
				return;
			// Cambiar nivel de movimiento:
			updateMovementLevel(s);
			// Confirmar cambios:
			getConnection().commit();
		}
		// The refresh happens outside the try block, after the commit has succeeded.
		owner.getContext().reconnect();
	}

	/**
	 * Bloquear tablas para uso exclusivo:
	 * @throws SQLException Si falla.
	 */
	private void lockTables(Statement s)
		throws SQLException
	{
		System.out.println("Bloqueando tablas ...");
		// The exclusive lock on all tables stops any other session from reading or writing while
		// the account codes change.
		s.executeUpdate("LOCK TABLE * IN EXCLUSIVE MODE");
	}

	/**
	 * Calcular diferencia de nivel de movimiento
	 * entre el actual y el nuevo.
	 * @throws SQLException Si falla.
	 * @return Diferencia de nivel de movimiento.
	 */
	private int levelDifference(Statement s)
		throws SQLException
	{
		ResultSet r =
			s.executeQuery("SELECT NIVMOV FROM PARCONT WHERE CODIGO=1");
		// The result of next() is not checked; without the PARCONT row, getInt fails.
		r.next();
		// A positive value means zeros are inserted; a negative value means zeros are removed.
		// From 8 to 10 gives +2.
		return level - r.getInt("NIVMOV");
	}

	/**
	 * Comprobación de códigos de contactos.
	 * @throws SQLException Si falla.
	 */
	private void runTask()
		throws SQLException
	{
		System.out.println("Comprobando códigos de contactos...");
		try (PreparedStatement s =
				 getConnection().prepareStatement(
					 "SELECT CODIGO FROM CONTACTOS ORDER BY TIPO DESC,CODIGO DESC INDEX TIPO=?"))
		{
			s.setFetchSize(1);
			// Each contact type is checked only through its highest code, read first through the
			// descending order with a fetch size of 1.
			for (String [] row: new String [][] {
				{ "C", "Clientes" },
				{ "P", "Proveedores" },
				{ "A", "Acreedores" },
				{ "B", "Bancos" },
			})
			{
				// Stopping the process returns silently, yet init still continues with the next
				// steps.
				if (!isRunning())
					return;
				s.setObject(1, row[0]);
				ResultSet r = s.executeQuery();
				if (r.next())
				{
					String code = r.getObject(1).toString();
					// The code must fit within level - 4 characters; at level 8, a 5-digit contact
					// code is too long.
					if (code.length() > level - 4)
						throw new SQLException(
							"Se ha encontrado en '" + row[1] +
								"' un código demasiado grande: " + code);
				}
			}
		}
	}

	/**
	 * Comprobar tamaño de los códigos de las amortizaciones.
	 * @throws SQLException Si falla.
	 */
	private void checkAmortizationCodes(Statement s)
		throws SQLException
	{
		System.out.println("Comprobando códigos de amortizaciones...");
		try (PreparedStatement ss =
				 getConnection().prepareStatement(
					 "SELECT CODIGO FROM AMORTIZ ORDER BY TIPO DESC,CODIGO DESC INDEX TIPO=?"))
		{
			ss.setFetchSize(1);
			// Each depreciation type from AMORTIP is checked through its highest code in AMORTIZ,
			// using the same rule as the contacts.
			ResultSet r = s.executeQuery("SELECT CODIGO FROM AMORTIP");
			while (r.next())
			{
				if (!isRunning())
					return;
				ss.setObject(1, r.getObject(1));
				ResultSet rr = ss.executeQuery();
				if (rr.next() &&
					(rr.getObject(1).toString().length() > level - 4))
					throw new SQLException("El código de la amortización '" +
						r.getObject(1) + ":" + rr.getObject(1) +
						"' es demasiado grande.");
			}
		}
	}

	/**
	 * Actualización de códigos de cuentas,
	 * según la diferencia de nivel de movimiento.
	 * @param s Sentencia actual.
	 * @param diff Diferencia de nivel de movimiento.
	 * @throws SQLException Si falla.
	 */
	private void updateAccountLevels(Statement s, int diff)
		throws SQLException
	{
		try (PreparedStatement cue =
				 getConnection().prepareStatement(
					 "UPDATE CUENTAS SET NIVEL=? WHERE CODIGO=?");
		     PreparedStatement cas =
				 getConnection().prepareStatement(
					 "UPDATE CASCADE CUENTAS SET CODIGO=? WHERE CODIGO=?")
		)
		{
			// Iterar sobre las cuentas.
			// Actualizar cada cuenta:
			StringBuilder b = new StringBuilder();
			int len;
			// The order matters: when the level grows, the longest accounts are lengthened first;
			// when it shrinks, the shortest go first. This keeps cascading renames from hitting
			// codes that already exist.
			b.append("SELECT CODIGO FROM CUENTAS ORDER BY NIVEL ");
			// Si aumenta el nivel, recorrer en orden descendente de nivel:
			if (diff > 0)
				b.append("DESC INDEX NIVEL<5");
			else
			// Si disminuye, recorrer en orden ascendente de nivel:
				b.append("INDEX NIVEL>5");
			// Consultar las cuentas y empezar a actualizarlas:
			ResultSet rs = s.executeQuery(b.toString());
			while (rs.next())
			{
				if (!isRunning())
					break;
				String code = rs.getString(1);
				System.out.println("Modificando cuenta:  " + code);
				b.setLength(0);
				b.append(code);
				// Insertar o quitar los ceros necesarios en b:
				for (len = diff; len > 0; --len)
					b.insert(4, '0'); // <-- Añadir '0' si había que
				// aumentar de nivel.
				for (len = diff; len < 0; ++len)
				{
					// A code may only be shortened when it has at least 6 characters and a '0' at
					// position 4, since the zeros are inserted and removed after the first four
					// digits.
					if (b.length() < 6 || b.charAt(4) != '0')
						// ^-- Error si la cuenta no es suficientemente grande
						// o no tiene el caracter de separación en su sitio.
						reportAccountError(code);
					// A level change of -2 turns "57200012" into "572012".
					b.deleteCharAt(4); // <-- Quitar '0' si había que
					// disminuir de nivel.
				}
				// The account level becomes the new code length, whatever the movement level is.
				len = b.length();
				// Actualizar el nivel de la cuenta:
				cue.setObject(1, len);
				cue.setObject(2, code);
				if (cue.executeUpdate() == 0)
					reportAccountError(code);
				// Actualizar el código de la cuenta:
				cas.setObject(1, b.toString());
				cas.setObject(2, code);
				// The CASCADE update renames the account and, through the statement, the rows that
				// refer to it.
				if (cas.executeUpdate() == 0)
					reportAccountError(code);
			}
		}
	}

	/**
	 * Cambio de nivel de movimiento en la tabla de parámetros.
	 * @param s La sentencia a utilizar.
	 * @throws SQLException Si falla.
	 */
	private void updateMovementLevel(Statement s)
		throws SQLException
	{
		// The level is concatenated into the SQL text; it is an int, so the value is always
		// numeric.
		if (s.executeUpdate(
			"UPDATE PARCONT SET NIVMOV=" + level + " WHERE CODIGO=1") == 0)
			throw new SQLException("No se a podido cambiar el nivel de movimiento.");
	}

	/**
	 * Error al intentar modificar una cuenta.
	 * @param code Código de la cuenta.
	 * @throws SQLException Siempre.
	 */
	private void reportAccountError(String code)
		throws SQLException
	{
		// Always throws, so the transaction is not committed and the lock is released when the
		// connection ends.
		throw new SQLException("No se puede modificar la cuenta " + code +
			" para cambiar el nivel de movimiento a " + level + ".");
	}
}
