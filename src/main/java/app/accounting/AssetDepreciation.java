package app.accounting;

import client.jdbc.RowTypedSession;
import client.jdbc.SQLRow;
import client.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.GregorianCalendar;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

/**	Crea el cálculo del cuadro de amortización de uno o varios activos.
*/

public class
AssetDepreciation extends RowTypedSession
{
	// Estados de lectura de datos.
	private PreparedStatement assetStatement;
	private PreparedStatement methodStatement;
	private PreparedStatement linesStatement;
	private ResultSet assetResults;
	private ResultSet methodResults;
	private ResultSet linesResults;
	// Lectores de métodos y líneas de amortización realizadas o pendientes.
	private DepreciationLoader methodTable;
	private AmortizationScheduleReader pendingTable;
	// Valores del bien.
	private GregorianCalendar calendar = new GregorianCalendar();
	private BigDecimal accumulatedValue;
	private BigDecimal baseValue;
	private int depreciationMethod;
	private XDate startDate;
	private XDate endDate;
	private XDate currentDate;
	private XDate limitDate;
	// Datos del resultado.
	private final SQLRow outputRow = newRowOf(AssetDepreciation.assetRowType);


	/**	La fila de resultado del cuadro de amortización.
	*/

	private static final SQLRowType assetRowType = new SQLRowType();
	/**
	 * Static, so it is filled when the class loads, before any instance builds outputRow from it.
	 * The names here are the ones set() uses on outputRow, so a rename must be made in both
	 * places.
	 */
	static
	{
		assetRowType.add( "TIPO", Types.INTEGER );
		assetRowType.add( "T.NOMBRE", Types.CHAR );
		assetRowType.add( "CODIGO", Types.INTEGER );
		assetRowType.add( "NOMBRE", Types.CHAR );
		assetRowType.add( "CUINMOV", Types.CHAR );
		assetRowType.add( "CUAMACU", Types.CHAR );
		assetRowType.add( "CUDOTAC", Types.CHAR );
		assetRowType.add( "C.NOMBRE", Types.CHAR );
		assetRowType.add( "NUEVO", Types.BIT );
		assetRowType.add( "FECHAADQ", Types.DATE );
		assetRowType.add( "VIDAUTIL", Types.DECIMAL );
		assetRowType.add( "ACUMULADA", Types.DECIMAL );
		assetRowType.add( "PENDIENTE", Types.DECIMAL );
		assetRowType.add( "FECHAPFIN", Types.DATE );
		assetRowType.add( "FECHAFIN", Types.DATE );
		assetRowType.add( "FECHABAJ", Types.DATE );
		assetRowType.add( "MOTIVOBAJ", Types.CHAR );
		assetRowType.add( "OBSERV", Types.CHAR );
		assetRowType.add( "FECHAINI", Types.DATE );
		assetRowType.add( "METODO", Types.CHAR );
		assetRowType.add( "COSTEINI", Types.DECIMAL );
		assetRowType.add( "RESIDUAL", Types.DECIMAL );
		assetRowType.add( "ACUMIMP", Types.DECIMAL );
		assetRowType.add( "COEF", Types.DECIMAL );
		assetRowType.add( "PORCENT", Types.DECIMAL );
		assetRowType.add( "FECHA", Types.DATE );
		assetRowType.add( "BASE", Types.DECIMAL );
		assetRowType.add( "FACTOR", Types.DECIMAL );
		assetRowType.add( "DIAS", Types.INTEGER );
		assetRowType.add( "IMPORTE", Types.DECIMAL );
		assetRowType.add( "SITUACION", Types.CHAR );
	}


	/**	Prepara la lectura de los activos según las condiciones recibidas.
	*/

	@Override public void
	processArray( XArray arguments)
		throws SQLException
	{
	Iterator	cursor;
	int		position;
	Integer		type;
	Integer		code;
	XDate		fromDate;
	XDate		toDate;
	String		filter;
	XDate		nextYear;

		// El primer argumento para el tipo, el segundo para el código, el tercero
		// para la fecha de inicio, el cuarto para la fecha final y el quinto como
		// filtro adicional. Si se indican el tipo y el código no se consideran
		// las fechas ni el filtro.
		cursor = arguments.iterator();
		// The argument order is fixed: type, code, from date, to date, filter. All five must be
		// present even when null, or next() throws NoSuchElementException.
		type = (Integer)cursor.next();
		code = (Integer)cursor.next();
		fromDate = (XDate)cursor.next();
		toDate = (XDate)cursor.next();
		filter = (String)cursor.next();
		assert !cursor.hasNext();

		// Se cierra por si se calcula de nuevo sin cerrar.
		this.close();

		// Se obtienen los parámetros.
		try ( Statement initialStatement = this.createStatement() )
		{
			// Columns are read by position, so FECHA12 must stay first and FECHA13 second in the
			// SELECT.
			position = 1;
			ResultSet parameters= initialStatement.executeQuery(
				"SELECT FECHA12,FECHA13 FROM PARCONT WHERE CODIGO=1"
			);
			parameters.next();

			// La fecha del primer ejercicio.
			this.startDate = (XDate)parameters.getObject( position++ );

			// La fecha de cierre del primer ejercicio.
			this.endDate = (XDate)parameters.getObject( position++ );

			// Si el primer ejercicio dura un año o más, su fecha fin se limita a
			// un año después del inicio menos 1 día.
			this.calendar.setTime( this.startDate );
			// The calendar now holds the start plus one year, and the day step below builds on it.
			// So the first period ends at most one year after its start, less one day. An end
			// exactly one year after the start is also cut back by a day.
			this.calendar.add( GregorianCalendar.YEAR, 1 );
			nextYear = new XDate( this.calendar );
			if ( this.endDate.compareTo( nextYear) >= 0 )
			{
				this.calendar.add( GregorianCalendar.DAY_OF_MONTH, -1 );
				this.endDate = new XDate( this.calendar );
			}
		}

		// Se prepara la lectura de los activos.
		this.queryAssets( type, code, fromDate, toDate, filter );

		// Se prepara la lectura de las líneas de amortización de cada activo.
		this.prepareLines();

	} // processArray


	/**	Lee los datos de los activos dentro del rango recibido.
	*/

	private void
	queryAssets(
		Integer type,
		Integer code,
		XDate d1,
		XDate d2,
		String filter )
		throws SQLException
	{
	StringBuilder	query = new StringBuilder();
	int		position;

		// La consulta inicial con los datos.
		query.append( "SELECT TIPO,T.NOMBRE,CODIGO,NOMBRE,NUEVO,FECHAADQ," );
		// These column names are the ones fetchRow reads back by name, such as TIPO, CODIGO and
		// FECHAFIN.
		query.append( "FECHAFIN,FECHABAJ,MOTIVOBAJ,CUINMOV,CUAMACU,CUDOTAC," );
		query.append( "C.NOMBRE,OBSERV FROM AMORTIZ,AMORTIP T,CUENTAS C " );
		query.append( "WHERE TIPO=T.CODIGO AND CUDOTAC=C.CODIGO " );

		// El filtro si no se han indicado el tipo y el código.
		if ( type == null || code == null )
			if ( filter == null )
				query.append( "AND FECHABAJ=NULL" );
			else
				query.append( "AND " + filter );

		// La condición de fecha.
		if ( type == null || code == null )
			if ( d1 != null )
				query.append( " AND FECHAADQ>=?" );
		// Dates, like the filter, are ignored only when both type and code are given. A type alone
		// still applies them.
		if ( type == null || code == null )
			if ( d2 != null )
				query.append( " AND FECHAADQ<=?" );

		// La cláusula de ordenación y la parte donde se indica si son fijos o variables
		// el tipo y el código.
		query.append( " ORDER BY TIPO,CODIGO" );
		// The INDEX clause comes after ORDER BY, so its placeholders follow the date ones. A code
		// without a type is rejected before anything is prepared.
		if ( type != null )
		{
			query.append( " INDEX TIPO=?" );
			if ( code != null )
				query.append( ",CODIGO=?" );
		}
		else if ( code != null )
			throw new SQLException( "No se puede indicar el código sin el tipo." );

		// Se prepara la consulta y se le trasladan los valores.
		this.assetStatement = this.prepare( query.toString() );
		// Values are bound in the same order their placeholders were appended: from date, to date,
		// type, code. Each condition here must mirror the one that appended the text.
		position = 1;
		if ( type == null || code == null )
			if ( d1 != null )
				this.assetStatement.setObject( position++, d1 );
		if ( type == null || code == null )
			if ( d2 != null )
				this.assetStatement.setObject( position++, d2 );
		if ( type != null )
			this.assetStatement.setObject( position++, type );
		if ( code != null )
			this.assetStatement.setObject( position++, code );

		// Se ejecuta.
		this.assetResults = this.assetStatement.executeQuery();

	} // queryAssets


	/**	Prepara la lectura de los métodos de amortización de cada bien.
	*/

	private void
	prepareLines()
	{
	StringBuilder query = new StringBuilder();

		// La consulta para obtener el método de amortización de cada bien.
		query.append( "SELECT FECHAINI,METODO,M.NOMBRE,COSTEINI,RESIDUAL," );
		query.append( "COEF,PORCENT,ACUMIMP FROM AMORDAT,AMORMET M " );
		query.append( "WHERE METODO=M.CODIGO " );
		// Both statements are bound per asset in fetchRow. The method query takes type and code,
		// and the lines query also takes the method's FECHAINI.
		query.append( "ORDER BY TIPO,CODIGO INDEX TIPO=?,CODIGO=?" );
		this.methodStatement = this.prepare( query.toString() );

		// La consulta para cada línea de amortización leída de la tabla.
		query.setLength( 0 );
		query.append( "SELECT FECHA,BASE,FACTOR,DIAS,IMPORTE " );
		query.append( "FROM AMORLIN ORDER BY TIPO,CODIGO,FECHAINI " );
		query.append( "INDEX TIPO=?,CODIGO=?,FECHAINI=?" );
		this.linesStatement = this.prepare( query.toString() );

		// Si no se han preparado las tablas de método y líneas pendientes.
		if ( this.methodTable == null )
		{
			// The loader and the schedule reader are created on first use and kept across
			// recalculations.
			this.methodTable = new DepreciationLoader();
			this.methodTable.attach(this);
		}
		if ( this.pendingTable == null )
		{
			this.pendingTable = new AmortizationScheduleReader();
			this.pendingTable.attach(this);
		}

	} // prepareLines


	/**	Asigna el valor base y el porcentaje a una fila de resultado.
	*/

	private void
	fillValues(
		BigDecimal lineBase,
		BigDecimal value )
	{
		// Por defecto.
		BigDecimal base = lineBase;
		// Any other method, or no method row read yet for this asset, keeps the line's own base
		// and leaves PORCENT empty.
		BigDecimal percent = null;

		// Si el método de amortización es el 1 y hay base amortizable, el porcentaje
		// se calcula sobre ella.
		if ( this.depreciationMethod == 1 && this.baseValue != null )
		{
			// Only method 1 with a known base reports a percentage, and it shows the depreciable
			// base instead of the line's. Example: an amount of 250 over a base of 1000 gives
			// 25.00, rounded half up to two decimals. A zero base makes the division throw
			// ArithmeticException.
			base = this.baseValue;
			percent = value.multiply(DecimalConstants.HUNDRED).divide(this.baseValue, 2, RoundingMode.HALF_UP);
		}

		// El valor base.
		this.outputRow.set( "BASE", base );

		// El porcentaje.
		this.outputRow.set( "PORCENT", percent );

		// El importe.
		this.outputRow.set( "IMPORTE", value );

	} // fillValues


	/**	Lee la siguiente fila del cuadro: activo, método o línea de amortización
		realizada o pendiente.
	*/

	@Override public SQLRow
	fetchRow()
		throws SQLException
	{
	// Each call returns one row, tried in this order: the next recorded line of the current
	// method, the next method, the next pending line, the next asset. Each step prepares what the
	// earlier ones consume: an asset opens its methods, a method opens its lines, and the last
	// line date seeds the pending lines. The row is cleared first, so asset columns appear only on
	// the asset row. Returns null after the last asset.
	BigDecimal base;
	BigDecimal coef;
	BigDecimal value;
	SQLRow row;

		// Se borran los datos anteriores de la fila de salida.
		this.outputRow.setNulls();

		// Si hay una línea de amortización leída se devuelve.
		if ( this.linesResults != null && this.linesResults.next() )
		{
			// La fecha de la línea.
			this.currentDate = (XDate)this.linesResults.getObject( "FECHA" );

			// El valor base.
			base = this.linesResults.getBigDecimal( "BASE" );

			// El factor.
			coef = this.linesResults.getBigDecimal( "FACTOR" );

			// El importe amortizado.
			value = this.linesResults.getBigDecimal( "IMPORTE" );

			// La fecha.
			this.outputRow.set( "FECHA", this.currentDate );

			// El factor
			this.outputRow.set( "FACTOR", coef );

			// Los días.
			this.outputRow.set( "DIAS", this.linesResults );

			// La situación.
			this.outputRow.set( "SITUACION", "Acumulada" );

			// Los valores.
			this.fillValues( base, value );

			// Se devuelve.
			return this.outputRow;
		}

		// Los valores de este nuevo método.
		if (
			this.methodResults != null
			&& this.methodResults.next()
		)
		{
		// The depreciable base is cost minus residual, and the reduced base also subtracts what
		// was accumulated before. For example, cost 10000, residual 1000 and accumulated 3000 give
		// 9000 and 6000. baseValue and depreciationMethod stay set for the lines that follow.
		BigDecimal	costeini;
		BigDecimal	residual;
		BigDecimal	acummed;
		BigDecimal	basered;
		BigDecimal	porcent;
		int		methodCode;
				// El coste inicial.
				costeini = this.methodResults.getBigDecimal( "COSTEINI" );

				// El valor residual.
				residual = this.methodResults.getBigDecimal( "RESIDUAL" );

				// La base amortizable.
				this.baseValue = costeini.subtract( residual );

				// El valor acumulado.
				acummed = this.methodResults.getBigDecimal( "ACUMIMP" );

				// La base reducida por este valor acumulado.
				basered = this.baseValue.subtract( acummed );

				// El código del método de amortización.
				this.depreciationMethod = this.methodResults.getInt( "METODO" );

				// El coeficiente multiplicador.
				porcent = DepreciationLoader.toRate(
					(Integer)this.methodResults.getObject( "METODO" ),
					this.methodResults.getBigDecimal( "COEF" )
				);

			// Se asignan los valores.
			this.outputRow.set( "FECHAINI", this.methodResults );
			this.outputRow.set( "METODO", this.methodResults.getString("M.NOMBRE") );
			this.outputRow.set( "COSTEINI", costeini );
			this.outputRow.set( "RESIDUAL", residual );
			this.outputRow.set( "COEF", porcent );
			this.outputRow.set( "PORCENT", this.methodResults );
			this.outputRow.set( "ACUMIMP", acummed );
			this.outputRow.set( "BASE", basered );

			// Se leen las líneas realizadas del método salvo si es el método 5.
			methodCode = this.methodResults.getInt( "METODO" );
			// For method 5 no recorded lines are read. With linesResults null, the pending step is
			// also skipped until another method opens lines.
			if ( methodCode == 5 )
				this.linesResults = null;
			else
			{
				// Se toman las líneas del método seleccionado.
				this.linesStatement.setObject( 1, this.assetResults.getObject("TIPO") );
				this.linesStatement.setObject( 2, this.assetResults.getObject("CODIGO") );
				this.linesStatement.setObject( 3, this.methodResults.getObject("FECHAINI") );
				this.linesResults = this.linesStatement.executeQuery();
			}

			// Se devuelve.
			return this.outputRow;
		}

		// Se leen las líneas pendientes de amortizar.
		if (
			this.linesResults != null
			&& this.currentDate != null
			&& this.assetResults.getObject("FECHAFIN") == null
			&& this.currentDate.compareTo(this.limitDate) < 0
		)
		{
		// Pending lines are produced only once a recorded line or the asset row has set
		// currentDate. The asset must have no FECHAFIN, and the previous date must be before
		// FECHAPFIN. The limit is tested on the previous date, before the next one is computed.
		// Each pending amount is added to accumulatedValue, and that sum is passed to the next
		// schedule.
		XDate	anterior = this.currentDate;
			// Se calcula la fecha de la siguiente línea: un año después del inicio del
			// primer ejercicio si la anterior cae dentro de él o, si no, un año después
			// de la anterior, sin pasar por encima del inicio del primer ejercicio.
			if (
				this.currentDate.compareTo(this.startDate) <= 0
				|| this.currentDate.compareTo(this.endDate) > 0
			)
			{
				// A date before the first period or after its end steps one year. A step that
				// crosses the first period's start is pulled back to that start, so the first
				// period gets its own line.
				this.calendar.setTime( this.currentDate );
				this.calendar.add( GregorianCalendar.YEAR, 1 );
				this.currentDate = new XDate( this.calendar );
				if (
					anterior.compareTo(this.startDate) < 0
					&& this.currentDate.compareTo(this.startDate) > 0
				)
					this.currentDate = this.startDate;
			}
			else
			{
				// A date inside the first period, start excluded, jumps to one year after the
				// start. That date is past the period's end, because the end was capped in
				// processArray.
				this.calendar.setTime( this.startDate );
				this.calendar.add( GregorianCalendar.YEAR, 1 );
				this.currentDate = new XDate( this.calendar );
			}

			// Se prepara el cálculo de la línea pendiente del activo actual.
			this.pendingTable.openSchedules(
				false,
				this.currentDate,
				(Integer)this.assetResults.getObject( "TIPO" ),
				(Integer)this.assetResults.getObject( "CODIGO" ),
				anterior,
				this.accumulatedValue
			);

			// Se lee la línea correspondiente
			row = this.pendingTable.fetchRow();

			// El valor base.
			base = row.getBigDecimal( "BASE" );

			// El factor
			coef = row.getBigDecimal( "FACTOR" );

			// El importe amortizado.
			value = row.getBigDecimal( "IMPORTE" );

			// El valor acumulado.
			this.accumulatedValue = this.accumulatedValue.add( value );

			// La fecha.
			this.outputRow.set( "FECHA", row );

			// El factor
			this.outputRow.set( "FACTOR", coef );

			// Los días.
			this.outputRow.set( "DIAS", row );

			// La situación.
			this.outputRow.set( "SITUACION", "Pendiente" );

			// Los valores.
			this.fillValues( base, value );

			// Se devuelve.
			return this.outputRow;
		}

		// Se lee el siguiente activo si lo hay.
		if ( this.assetResults.next() )
		{
			// Se asignan los valores comunes a todas las líneas del activo.
			this.outputRow.set( "TIPO", this.assetResults );
			this.outputRow.set( "T.NOMBRE", this.assetResults );
			this.outputRow.set( "CODIGO", this.assetResults );
			this.outputRow.set( "NOMBRE", this.assetResults );
			this.outputRow.set( "CUINMOV", this.assetResults );
			this.outputRow.set( "CUAMACU", this.assetResults );
			this.outputRow.set( "CUDOTAC", this.assetResults );
			this.outputRow.set( "C.NOMBRE", this.assetResults );
			this.outputRow.set( "NUEVO", this.assetResults );
			this.outputRow.set( "FECHAADQ", this.assetResults );
			this.outputRow.set( "FECHAFIN", this.assetResults );
			this.outputRow.set( "FECHABAJ", this.assetResults );
			this.outputRow.set( "MOTIVOBAJ", this.assetResults  );
			this.outputRow.set( "OBSERV", this.assetResults );

			// Se cargan los datos de amortización del activo.
			this.methodTable.loadEntry(
				(Integer)this.assetResults.getObject( "TIPO" ),
				(Integer)this.assetResults.getObject( "CODIGO" )
			);

			// Se lee la línea correspondiente
			row = this.methodTable.fetchRow();

			// La fecha actual es el día antes de la inicial
			this.calendar.setTime( row.getDate("FECHAINI") );
			// The day before FECHAINI is the starting point for the first pending date when the
			// method has no recorded lines.
			this.calendar.add( GregorianCalendar.DAY_OF_MONTH, -1 );
			this.currentDate = new XDate( this.calendar );

			// Las líneas pendientes se calculan hasta esta fecha.
			this.limitDate = row.getDate( "FECHAPFIN" );

			// El valor ya amortizado.
			this.accumulatedValue = row.getBigDecimal( "ACUMULADA" );

			// Se borran valores del anterior.
			this.baseValue = null;
			// Cleared so the previous asset's method gives no percentages to this asset's rows
			// before its own method row is read.
			this.depreciationMethod = 0;

			// El valor acumulado.
			this.outputRow.set( "ACUMULADA", this.accumulatedValue );

			// La vida útil.
			this.outputRow.set( "VIDAUTIL", row );

			// El importe pendiente de amortizar.
			this.outputRow.set( "PENDIENTE", row );

			// La fecha fin.
			this.outputRow.set( "FECHAPFIN", row );

			// Se leen los métodos del activo.
			this.methodStatement.setObject( 1, this.assetResults.getObject("TIPO") );
			// The methods are bound to the asset row just read. The asset row itself is returned
			// first, and its methods come on later calls.
			this.methodStatement.setObject( 2, this.assetResults.getObject("CODIGO") );
			this.methodResults = this.methodStatement.executeQuery();

			// Se devuelve.
			return this.outputRow;
		}

		// No hay más líneas.
		return null;

	} // fetchRow


	/**	Cierra los objetos manejados de este objeto.
	*/

	@Override public void
	close()
		throws SQLException
	{
		// Se cierran los lectores de las sentencias.
		closeQuietly( this.assetStatement );
		// Closing a statement also closes its current result set under JDBC, so the result fields
		// are only dropped. This also runs from processArray before any statement exists.
		this.assetStatement = null;
		this.assetResults = null;
		closeQuietly( this.methodStatement );
		this.methodStatement = null;
		this.methodResults = null;
		closeQuietly( this.linesStatement );
		this.linesStatement = null;
		this.linesResults = null;

		// Se cierran las sesiones auxiliares.
		closeQuietly( this.methodTable );
		closeQuietly( this.pendingTable );

	} // close

} // AssetDepreciation
