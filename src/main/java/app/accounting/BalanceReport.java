package app.accounting;

import apl.AccountingBalanceCalculator;

import client.jdbc.RowTypedSession;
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
	Crea el informe de balance de situación con varios niveles.

	<table width="100%" border="1" class="prettyShort">
	<tr>
	<th>Columna</th>
	<th>Tipo</th>
	<th>Descripción</th>
	</tr>

	<tr>
	<td>TIPO</td>
	<td>Carácter</td>
	<td>Tipo de línea: G para grupo, X para cuenta o el tipo del epígrafe.</td>
	</tr>

	<tr>
	<td>CODIGO</td>
	<td>Carácter</td>
	<td>El código de la cuenta o epígrafe según su tipo.</td>
	</tr>

	<tr>
	<td>NOMBRE</td>
	<td>Carácter</td>
	<td>El nombre de la cuenta o epígrafe configurado.</td>
	</tr>

	<tr>
	<td>SALDO</td>
	<td>Decimal</td>
	<td>El saldo de la cuenta o epígrafe en la primera columna.</td>
	</tr>

	<tr>
	<td>SALDO1</td>
	<td>Decimal</td>
	<td>El saldo de la cuenta o epígrafe en la segunda columna.</td>
	</tr>

	<tr>
	<td>SALDO2</td>
	<td>Decimal</td>
	<td>El saldo de la cuenta o epígrafe en la tercera columna.</td>
	</tr>

	</table>

*/

public class
BalanceReport
	extends RowTypedSession
{
	// El balance.
	private Integer		balanceId;
	private Integer		level;
	// Cálculo de la estructura del informe.
	private StringBuilder	keyBuilder = new StringBuilder();
	/**
	 * The visible epigraphs selected in processArray, in BALANEPI order by group and line.
	 * fetchRow walks them through rowIterator.
	 */
	private ArrayList	rows = new ArrayList();
	// Cálculos de los apuntes y grupos.
	private AccountingBalanceCalculator	calculator;
	private PreparedStatement	accountsStatement;
	private PreparedStatement	epigraphStatement;
	private PreparedStatement	epigraphNameStatement;
	private PreparedStatement	accountsByLevelStatement;
	private ResultSet		accountsResults;
	private ResultSet		ledgerResults;
	// Gestión del avance de los epígrafes.
	private SQLRow		currentRow;
	private Iterator	rowIterator;
	/**
	 * Starts empty, so the first epigraph always opens a group header unless its group code is
	 * itself empty.
	 */
	private String		lastGroup = "";
	private String		accountPrefix;
	private Boolean		onlyPositive;
	private Boolean		onlyActive;
	// Resultado.
	private SQLRow outputRow = newRowOf( BalanceReport.balanceRowType );


	// Las descripciones de las filas del informe.
	private static final SQLRowType	balanceRowType = new SQLRowType();
	static
	{
		balanceRowType.add( "TIPO", Types.CHAR );
		balanceRowType.add( "CODIGO", Types.CHAR );
		balanceRowType.add( "NOMBRE", Types.CHAR );
		balanceRowType.add( "SALDO", Types.DECIMAL );
		balanceRowType.add( "SALDO1", Types.DECIMAL );
		balanceRowType.add( "SALDO2", Types.DECIMAL );
	}
	/**
	 * An internal row kept for each visible epigraph, holding what fetchRow needs to total it and
	 * open its accounts.
	 */
	private static final SQLRowType	epigraphRowType = new SQLRowType();
	static
	{
		epigraphRowType.add( "EPIGRAFE", Types.CHAR );
		epigraphRowType.add( "TIPO", Types.CHAR );
		epigraphRowType.add( "SOLOPOS", Types.BIT );
		epigraphRowType.add( "SOLOACT", Types.BIT );
		epigraphRowType.add( "GRUPO", Types.CHAR );
	}


	/**
		Procesa los parámetros recibidos y prepara las sentencias para
		leer los movimientos:
		<ol>
			<li>El código del balance a mostrar.</li>
			<li>El monedero.</li>
			<li>La fecha inicial de los apuntes a considerar.</li>
			<li>La fecha final de los apuntes a considerar.</li>
			<li>El nivel de las cuentas a desglosar, o nulo.</li>
			<li>El indicador que se configura junto con el nivel.</li>
			<li>Si se incluyen las aperturas.</li>
			<li>Si se incluye el cierre.</li>
		</ol>
	*/

	@Override public void
	processArray( XArray arguments)
		throws SQLException
	{
	StringBuilder	query = new StringBuilder();
	String			wallet;
	XDate		d1;
	XDate		d2;
	boolean			levelFlag;
	boolean			includeOpenings;
	boolean			includeClosing;
	Iterator		cursor;

		// Los argumentos recibidos.
		cursor = arguments.iterator();
		// Arguments come in the order listed above. The sixth to eighth are unboxed to boolean, so
		// a null there throws NullPointerException. level may be null to skip the account
		// breakdown.
		this.balanceId = (Integer)cursor.next();
		wallet = (String)cursor.next();
		d1 = XDate.get( cursor.next() );
		d2 = XDate.get( cursor.next() );
		this.level = (Integer)cursor.next();
		levelFlag = (Boolean)cursor.next();
		includeOpenings = (Boolean)cursor.next();
		includeClosing = (Boolean)cursor.next();
		assert !cursor.hasNext();

		// Se cierra por si se calcula de nuevo sin cerrar.
		this.close();

		// Created once and reused on later runs. close() closes it but keeps the reference.
		if ( this.calculator == null )
		{
			this.calculator = new AccountingBalanceCalculator();
			this.calculator.attach( this );
		}

		// La configuración del cálculo de los saldos.
		this.calculator.setAccountPrefix( wallet );
		this.calculator.setAggregated( includeOpenings );
		this.calculator.setSplitYears( includeClosing );
		this.calculator.configure( levelFlag, this.level );

		// Se asignan las fechas inicial y final de los apuntes a considerar.
		this.calculator.setDateRange( d1, d2 );

		// Las cuentas que forman parte de cada epígrafe o grupo.
		query.setLength( 0 );
		// Bound in fetchRow for each type C epigraph when breaking down by level.
		query.append( "SELECT CUENTA,SDEUPOS,SACRPOS FROM BALEPICU " );
		query.append( "ORDER BY BALANCE,GRUPO,EPIGRAFE " );
		query.append( "INDEX BALANCE=?,GRUPO=?,EPIGRAFE=?" );
		this.accountsStatement = this.prepare( query.toString() );

		// El nombre de cada epígrafe.
		query.setLength( 0 );
		query.append( "SELECT TIPO,NOMBRE FROM BALANEPI " );
		query.append( "WHERE BALANCE=? AND GRUPO=? AND EPIGRAFE=?" );
		this.epigraphNameStatement = this.prepare( query.toString() );
		// Only the balance is bound here. Group and epigraph are set in fetchRow as they change.
		this.epigraphNameStatement.setObject( 1, this.balanceId );

		// Las cuentas de un nivel dentro de un rango de códigos.
		query.setLength( 0 );
		query.append( "SELECT CODIGO,NOMBRE FROM CUENTAS " );
		// Both code bounds are exclusive. fetchRow sets them to the linked account and to that
		// code padded with nines.
		query.append( "ORDER BY NIVEL,CODIGO INDEX NIVEL=?,CODIGO>?,CODIGO<?" );
		this.accountsByLevelStatement = this.prepare( query.toString() );
		// The level is fixed for the whole run. With a null level this statement is prepared, but
		// fetchRow never runs it.
		this.accountsByLevelStatement.setObject( 1, this.level );

		// Se prepara una sentencia para leer los epígrafes del balance.
		query.setLength( 0 );
		query.append( "SELECT EPIGRAFE,TIPO,SOLOPOS,SOLOACT,GRUPO,INVISIBLE " );
		query.append( "FROM BALANEPI ORDER BY BALANCE,GRUPO,LINEA " );
		query.append( "INDEX BALANCE=?" );
		this.epigraphStatement = this.prepare( query.toString() );
		this.epigraphStatement.setObject( 1, this.balanceId );

		// Se leen los epígrafes del balance, se calculan sus totales y se
		// guardan los que se van a mostrar.
		ResultSet em = this.epigraphStatement.executeQuery();
		// Totals are computed for every epigraph, invisible ones too, before deciding which to
		// keep. The three entries of total are the three balance columns. An epigraph is kept when
		// it is visible and has a nonzero column, or, with a level, any nonzero listed balance.
		while ( em.next() )
		{
		String		epigrafe;
		String		tipo;
		Boolean		solopos;
		Boolean		soloact;
		String		grupo;
		BigDecimal	total[];
		boolean		hasnonzero;
		SQLRow		row;
		boolean		invisible;

			// Los datos del epígrafe.
			epigrafe = em.getString( 1 );
			tipo = em.getString( 2 );
			solopos = (Boolean)em.getObject( 3 );
			soloact = (Boolean)em.getObject( 4 );
			grupo = em.getString( 5 );
			invisible = em.getBoolean( "INVISIBLE" );

			// El total de este epígrafe.
			total = this.calculator.calculateEpigrafe(
				this.balanceId,grupo,
				epigrafe,
				tipo,
				solopos,
				soloact
			);

			// Si hay algún saldo no nulo listado para el epígrafe.
			hasnonzero = this.calculator.hasNonZero( this.balanceId, grupo, epigrafe );

			// Si no es invisible y tiene algún total no nulo o, al desglosar por
			// nivel, algún saldo no nulo.
			if (
				!invisible
				&&
				(
					( this.level != null && hasnonzero )
					|| ( total[0].signum() != 0 )
					|| ( total[1].signum() != 0 )
					|| ( total[2].signum() != 0 )
				)
			)
			{
				// Se asignan los valores de esta fila.
				row = new SQLRow( BalanceReport.epigraphRowType );
				row.set( "EPIGRAFE", epigrafe );
				row.set( "TIPO", tipo );
				row.set( "SOLOPOS", solopos );
				row.set( "SOLOACT", soloact );
				row.set( "GRUPO", grupo );
				this.rows.add( row );
			}
		}

		// El iterador para recorrer las filas del balance una a una.
		this.rowIterator = this.rows.iterator();

	} // processArray


	/**
		Avanza al siguiente epígrafe pendiente.
	*/

	private void
	advance()
	{

		// Si no hay más epígrafes.
		if ( !this.rowIterator.hasNext() )
			this.currentRow = null;

		// Se obtiene el siguiente epígrafe.
		else
			this.currentRow = (SQLRow)this.rowIterator.next();

	} // advance


	/**
		Determina si queda un epígrafe pendiente de gestionar.
	*/

	private boolean
	hasCurrent()
	{
		// Si no hay línea actual.
		if ( this.currentRow == null )
			this.advance();

		// Se informa.
		return( this.currentRow != null );

	} // hasCurrent


	/**
		Devuelve el epígrafe actual.
	*/

	private SQLRow
	current()
	{
		// Si no hay línea actual.
		if ( this.currentRow == null )
			this.advance();

		// Se informa.
		return( this.currentRow );

	} // current


	/**
		Devuelve la siguiente fila del informe.
	*/

	@Override public SQLRow
	fetchRow()
		throws SQLException
	{
	// Rows come in this order: a group header when the group changes, then the epigraph with its
	// totals. A type C epigraph broken down by level is followed by one X row per account with a
	// nonzero balance. The row is never cleared between calls, so every branch sets all six
	// columns.
	String	grupo;
	String	epigrafe;
	String	account;
	SQLRow	row;

		// Se recorren las cuentas del epígrafe desglosado, si lo hay.
		while ( this.accountsResults != null )
		{
			// Si hay otra cuenta del nivel asociada al epígrafe.
			if ( this.ledgerResults != null && this.ledgerResults.next() )
			{
			BigDecimal		value[];

				// La cuenta.
				account = this.ledgerResults.getString( 1 );
				// An account outside the linked code's prefix stops the report with an exception.
				if ( !account.startsWith(this.accountPrefix) )
					throw new SQLException( "Error leyendo cuentas epígrafe." );

				// El saldo de la cuenta y de las otras dos columnas.
				value = this.calculator.getAccountBalances(
					account,this.onlyPositive,this.onlyActive
				);
				// Accounts whose three balances are all zero are skipped, and the loop reads the
				// next one.
				if ( value[0].signum() == 0 && value[1].signum() == 0 && value[2].signum() == 0 )
					continue;

				// Se informa.
				this.outputRow.set( "TIPO", "X" );
				this.outputRow.set( "CODIGO", account );
				this.outputRow.set( "NOMBRE", this.ledgerResults.getString(2) );
				this.outputRow.set( "SALDO", value[0] );
				this.outputRow.set( "SALDO1", value[1] );
				this.outputRow.set( "SALDO2", value[2] );
				return this.outputRow;
			}

			// Se toma la siguiente cuenta asociada al epígrafe que se está procesando.
			if ( !this.accountsResults.next() )
			{
				// Both readers are dropped, so the next call moves on to the next epigraph.
				this.ledgerResults = null;
				this.accountsResults = null;
				break;
			}

			// La cuenta que enlaza con el epígrafe. Se leen las cuentas del nivel
			// entre ella y su código completado con nueves.
			this.accountPrefix = this.accountsResults.getString( 1 );
			this.onlyPositive = (Boolean)this.accountsResults.getObject( 2 );
			this.onlyActive = (Boolean)this.accountsResults.getObject( 3 );
			this.keyBuilder.setLength( 0 );
			this.keyBuilder.append( this.accountPrefix );
			while ( this.keyBuilder.length() < this.level.intValue() )
				this.keyBuilder.append( '9' );
			this.accountsByLevelStatement.setObject( 2, this.accountPrefix );
			this.accountsByLevelStatement.setObject( 3, keyBuilder.toString() );
			this.ledgerResults = this.accountsByLevelStatement.executeQuery();
		}

		// Si no quedan epígrafes no hay más filas.
		if ( !this.hasCurrent() )
			return null;

		// Se toma el epígrafe actual para procesarlo.
		row = this.current();
		grupo = row.getString( "GRUPO" );
		epigrafe = row.getString( "EPIGRAFE" );

		// Si se cambia de grupo hay que informar de la fila de agrupación.
		if ( !this.lastGroup.equals(grupo) )
		{
			// The epigraph is not advanced here, so the next call returns it under this header.
			// The group name comes from the column GRUPO followed by the group code, e.g. group 1
			// reads GRUPO1.
			this.lastGroup = grupo;
			this.epigraphNameStatement.setObject( 2, this.lastGroup );

			// Se le pasa el nombre del grupo en la columna nombre.
			try ( Statement initialStatement = this.createStatement() )
			{
				ResultSet	gm = initialStatement.executeQuery(
					"SELECT GRUPO"+this.lastGroup+" FROM BALANCES WHERE CODIGO=" + this.balanceId
				);
				gm.next();
				this.outputRow.set( "TIPO", "G" );
				this.outputRow.set( "NOMBRE", gm.getString(1) );
				this.outputRow.setNull( "CODIGO" );
				this.outputRow.setNull( "SALDO" );
				this.outputRow.setNull( "SALDO1" );
				this.outputRow.setNull( "SALDO2" );
			}
		}
		else
		{
			if ( !this.lastGroup.equals(grupo) )
				throw new SQLException();

			// Se obtienen la información y el total del epígrafe.
			BigDecimal[] total = this.calculator.getEpigrafe(
				this.balanceId, grupo, epigrafe
			);
			this.epigraphNameStatement.setObject( 3, epigrafe );
			ResultSet em = this.epigraphNameStatement.executeQuery();
			em.next();
			String tipo = em.getString( 1 );
			this.outputRow.set( "TIPO", tipo );
			this.outputRow.set( "CODIGO", epigrafe );
			this.outputRow.set( "NOMBRE", em.getString(2) );
			this.outputRow.set( "SALDO", total[0] );
			this.outputRow.set( "SALDO1", total[1] );
			this.outputRow.set( "SALDO2", total[2] );

			// Se pasa al siguiente epígrafe o final de la consulta.
			this.advance();

			// Si se desglosa por nivel configura la consulta de las líneas de cada
			// cuenta asociada al epígrafe.
			if ( this.level != null )
				if ( tipo.equals("C") )
				{
					// advance() has already run, so this uses the local group and epigraph values.
					// The accounts are returned on the following calls, before the next epigraph.
					this.accountsStatement.setObject( 1, this.balanceId );
					this.accountsStatement.setObject( 2, this.lastGroup );
					this.accountsStatement.setObject( 3, epigrafe );
					this.accountsResults = this.accountsStatement.executeQuery();
				}
		}

		// Se informa.
		return( this.outputRow );

	} // fetchRow


	/**
		Cierra los recursos de base de datos y otros usados por el objeto.
	*/

	@Override public void
	close()
		throws SQLException
	{
		// Se cierran los lectores de las sentencias.
		closeQuietly( this.accountsStatement );
		this.accountsStatement = null;
		this.accountsResults = null;
		closeQuietly( this.epigraphNameStatement );
		this.epigraphNameStatement = null;
		closeQuietly( this.epigraphStatement );
		this.epigraphStatement = null;
		closeQuietly( this.accountsByLevelStatement );
		this.accountsByLevelStatement = null;
		this.ledgerResults = null;
		// Clearing the rows and resetting lastGroup lets the next run start with a fresh group
		// header. The calculator is closed but kept for reuse.
		this.rows.clear();
		this.currentRow = null;
		this.lastGroup = "";
		closeQuietly( this.calculator );

	} // close

} // BalanceReport
