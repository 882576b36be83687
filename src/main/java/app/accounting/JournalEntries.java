package app.accounting;

import client.jdbc.RowTypedSession;
import client.jdbc.SQLRow;
import client.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

/**	Crea el visualizador de líneas de los asientos contables.
*/

public class
JournalEntries extends RowTypedSession
{
	// Indicadores.
	private boolean withNotes;
	private boolean withDiaryName;
	// Estados de lectura de datos.
	private PreparedStatement entryStatement;
	private PreparedStatement lineStatement;
	private ResultSet entryResults;
	private ResultSet lineResults;
	// Datos del resultado.
	private final SQLRow outputRow = newRowOf(JournalEntries.entryRowType);


	/**	La fila de detalle de los asientos.
	*/

	private static final SQLRowType entryRowType = new SQLRowType();
	static
	{
		entryRowType.add( "FECHA", Types.DATE );
		entryRowType.add( "ASIENTO", Types.INTEGER );
		entryRowType.add( "DOCNUMERO", Types.INTEGER );
		entryRowType.add( "DIARIO", Types.CHAR );
		entryRowType.add( "LINEA", Types.INTEGER );
		entryRowType.add( "CUENTA", Types.CHAR );
		entryRowType.add( "NOMBRE", Types.CHAR );
		entryRowType.add( "OBSERV", Types.CHAR );
		entryRowType.add( "CONCEP", Types.CHAR );
		entryRowType.add( "DOCUM", Types.CHAR );
		entryRowType.add( "DEBE", Types.DECIMAL );
		entryRowType.add( "HABER", Types.DECIMAL );
	}


	/**	Prepara los parámetros según las condiciones recibidas.
	*/

	@Override public void
	processArray( XArray arguments)
		throws SQLException
	{
	StringBuilder		query = new StringBuilder();
	ArrayList		conditions = new ArrayList();
	XArray			wheres = new XArray();
	Iterator		cursor;
	Integer			firstCode;
	Integer			lastCode;
	XDate			d1;
	XDate			d2;
	Integer			code;
	int			position;

		// Los parámetros recibidos.
		cursor = arguments.iterator();
		// Arguments in order: first code, last code, from date, to date, diary code, notes flag,
		// diary name flag. The two flags are unboxed, so they must not be null.
		firstCode = (Integer)cursor.next();
		lastCode = (Integer)cursor.next();
		d1 = (XDate)cursor.next();
		d2 = (XDate)cursor.next();
		code = (Integer)cursor.next();
		this.withNotes = (Boolean)cursor.next();
		this.withDiaryName = (Boolean)cursor.next();
		assert !cursor.hasNext();

		// Se cierra por si se calcula de nuevo sin cerrar.
		this.close();

		// Constituye la consulta con los filtros recibidos.
		query.append( "SELECT CODIGO,FECHA,DOCNUMERO,DEBE,HABER" );
		if ( this.withDiaryName )
			query.append( ",D.NOMBRE" );
		query.append( " FROM ASIENTOS" );
		if ( this.withDiaryName )
		{
			query.append( ",TDIARIOS D" );
			// The join to TDIARIOS is added only when the diary name is wanted, so entries are
			// then limited to those with a matching diary.
			conditions.add( "DIARIO=D.CODIGO" );
		}
		if ( code != null )
		{
			conditions.add( "DIARIO=?" );
			wheres.add( code );
		}
		if ( d1 != null )
		{
			conditions.add( "FECHA>=?" );
			wheres.add( d1 );
		}
		if ( d2 != null )
		{
			conditions.add( "FECHA<=?" );
			wheres.add( d2 );
		}
		// Conditions are joined with AND in the order added, matching the order of their values in
		// wheres.
		if ( conditions.size() > 0 )
		{
			query.append( " WHERE " );
			cursor = conditions.iterator();
			query.append( cursor.next() );
			while ( cursor.hasNext() )
			{
				query.append( " AND " );
				query.append( cursor.next() );
			}
		}
		query.append( " ORDER BY CODIGO" );
		if ( firstCode != null && lastCode != null )
		{
			// The code bounds are exclusive and go in the INDEX clause after ORDER BY, so their
			// values are appended last.
			query.append( " INDEX CODIGO>?,CODIGO<?" );
			wheres.add( firstCode );
			wheres.add( lastCode );
		}
		else if ( firstCode != null )
		{
			query.append( " INDEX CODIGO>?" );
			wheres.add( firstCode );
		}
		else if ( lastCode != null )
		{
			query.append( " INDEX CODIGO<?" );
			wheres.add( lastCode );
		}

		// Se prepara la consulta y se le trasladan los valores.
		this.entryStatement = this.prepare( query.toString() );
		// Placeholders are numbered from 1, so the value at index 0 goes to parameter 1.
		for ( position = 0; position < wheres.size(); position++ )
			this.entryStatement.setObject( position + 1, wheres.get(position) );

		// Se ejecuta.
		this.entryResults = this.entryStatement.executeQuery();

		// Se prepara la consulta para recorrer las líneas del asiento.
		query.setLength( 0 );
		query.append( "SELECT LINEA,CUENTA,CU.NOMBRE," );
		query.append( "CO.NOMBRE,DOCUM,ESDEBE,VALOR" );
		if ( this.withNotes )
			query.append( ",OBSERV" );
		query.append( " FROM APUNTES,CUENTAS CU,CONCONT CO " );
		query.append( "WHERE CUENTA=CU.CODIGO AND CONCEP=CO.CODIGO " );
		// Lines come debit first, then by account, for the entry bound in fetchRow.
		query.append( "ORDER BY ASIENTO,ESDEBE DESC,CUENTA INDEX ASIENTO=?" );
		this.lineStatement = this.prepare( query.toString() );

	} // processArray


	/**	Lee la siguiente línea de asiento.
	*/

	@Override public SQLRow
	fetchRow()
		throws SQLException
	{
	// Each entry gives one header row with its date, number, document, diary and totals. Then
	// comes one row per line carrying only line columns, because the row is cleared on each call.
	// An entry with no lines still yields its header. Returns null after the last entry.
	BigDecimal	value;
	Integer		firstCode;
	Integer		lastCode;
	XDate		d1;
	BigDecimal	debit;
	BigDecimal	credit;
	String		diaryName = null;

		// Se borran los datos anteriores de la fila de salida.
		this.outputRow.setNulls();

		// Se repite hasta encontrar una fila que devolver.
		for ( ;; )
		{
			// Si no hay línea de asiento o de apunte.
			if ( this.lineResults == null )
			{
				// Se lee el siguiente asiento. Si ya no hay más, no hay líneas para devolver.
				if ( !this.entryResults.next() )
					return null;

				// Los datos de este nuevo asiento.
				firstCode = (Integer)this.entryResults.getObject( "CODIGO" );
				// Here firstCode holds the entry's CODIGO and lastCode its DOCNUMERO.
				lastCode = (Integer)this.entryResults.getObject( "DOCNUMERO" );
				d1 = (XDate)this.entryResults.getDate( "FECHA" );
				debit = this.entryResults.getBigDecimal( "DEBE" );
				credit = this.entryResults.getBigDecimal( "HABER" );
				if ( this.withDiaryName )
					diaryName = this.entryResults.getString( "D.NOMBRE" );

				// Se toman las líneas del asiento.
				this.lineStatement.setObject( 1, firstCode );
				this.lineResults = this.lineStatement.executeQuery();

				// Se asignan los valores comunes a todas las líneas del asiento.
				this.outputRow.set( "FECHA", d1 );
				this.outputRow.set( "ASIENTO", firstCode );
				this.outputRow.set( "DOCNUMERO", lastCode );
				if ( this.withDiaryName )
					this.outputRow.set( "DIARIO", diaryName );
				this.outputRow.set( "DEBE", debit );
				this.outputRow.set( "HABER", credit );

				// Se devuelve la línea de asiento.
				return this.outputRow;
			}

			// Si hay una línea de apunte se devuelve.
			if ( this.lineResults.next() )
			{
				// Los valores de esta línea.
				this.outputRow.set( "LINEA", this.lineResults );
				this.outputRow.set( "CUENTA", this.lineResults );
				this.outputRow.set( "NOMBRE", this.lineResults, "CU.NOMBRE" );
				this.outputRow.set( "CONCEP", this.lineResults, "CO.NOMBRE" );
				this.outputRow.set( "DOCUM", this.lineResults );
				if ( this.withNotes )
					this.outputRow.set( "OBSERV", this.lineResults );

				// El valor va al debe o al haber.
				value = this.lineResults.getBigDecimal( "VALOR" );
				// The line value goes to DEBE or HABER, and the other column stays null.
				if ( this.lineResults.getBoolean("ESDEBE") )
					this.outputRow.set( "DEBE", value );
				else
					this.outputRow.set( "HABER", value );

				// Se devuelve.
				return this.outputRow;
			}

			// Las líneas de este asiento se han terminado.
			this.lineResults = null;
		}

	} // fetchRow


	/**	Cierra los objetos manejados de este objeto.
	*/

	@Override public void
	close()
		throws SQLException
	{
		// Se cierran los lectores de las sentencias.
		closeQuietly( this.entryStatement );
		this.entryStatement = null;
		this.entryResults = null;
		closeQuietly( this.lineStatement );
		this.lineStatement = null;
		this.lineResults = null;

	} // close

} // JournalEntries
