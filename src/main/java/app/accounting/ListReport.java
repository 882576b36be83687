package app.accounting;

import client.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Tabla o listado de un registro de datos, que además se podrá filtrar
 * previamente, si el usuario así lo solicita.
 */
 
public class ListReport extends ReportJob {

	String table;
	ValueFormatter inputFactory;
	int fieldWidth, columnsPerPage;
	FontStyle codeAlignment, nameAlignment;

	/**
	 * Creación de un listado genérico.
	 *
	 * @param mainWindow Ventana del programa principal.
	 * @param title Título del listado a imprimir.
	 * @param entity Nombre del registro a listar.
	 * @param intLength Si es positivo, define el tamaño de una etiqueta
	 * numérica del registro. Si es negativo su valor absoluto indicará
	 * el tamaño de una etiqueta alfanumérica.
	 * @param filterLength Tamaño de los campos para los valores extremos
	 * del filtrado.
	 * @param nColumns Número de columnas en la página impresa. Debe ser
	 * mayor de uno.
	 */

	public ListReport( ApplicationWindow mainWindow, String title,
			String entity, int intLength, int filterLength, int nColumns) {

		super( mainWindow, title);
		table = entity;
		// Sign is dropped; the page layout divides by columnsPerPage minus one, so it must be at
		// least 2.
		columnsPerPage = Math.abs( nColumns);
		fieldWidth = Math.abs( intLength);
		// A positive intLength gives numeric codes, otherwise text codes; e.g. -6 gives a 6-wide
		// text field.
		inputFactory = intLength > 0 ?
			new IntegerFormatter( fieldWidth) : new TextFormatter( fieldWidth);
		codeAlignment = intLength > 0 ? FontStyle.DEFAULT : FontStyle.CODE;
		nameAlignment = FontStyle.DEFAULT;
		// The filter dialog registers itself with this report during construction.
		new ListFilterDialog( this, Math.abs( filterLength));
		}

	@Override
	public PageSource createPage( Rectangle source, Connection con,
		DataRow brow) throws SQLException {

		return new ListPageSource( this, source, con, brow);
		}

	@Override
	public ReportRowWriter createDataReader( XlsxWriter writer, Connection con,
			DataRow brow) throws IOException, SQLException {

		return new ListRowSource( this, writer, con, brow);
		}

	/**
	 * Builds and runs the query; the caller reads the rows from the returned cursor.
	 */
	SQLQuery buildQuery( Connection con, DataRow brow) throws SQLException {

		StringBuilder query = new StringBuilder();
		query.append( "SELECT CODIGO,NOMBRE");

			// Los campos opcionales solo se incluyen en una hoja Excel.

		if ("Excel".equals( getDestination())) {
			Map fields = new LinkedHashMap();
			addExtraColumns( fields);

			for (String name : (Set<String>)fields.keySet()) {
				query.append( ",").append( name);
				}
			}

		// Alphabetic order sorts by name and then by code to break ties.
		query.append( " FROM ").append( table).append( " ORDER BY ");
		query.append( brow.getBooleanByName( "ALFABETICO") ?
			"NOMBRE,CODIGO" : "CODIGO");

			// Filtrado CODIGO BETWEEN ? AND ? pero con índice CODIGO>?,CODIGO<?

		StringBuilder index = new StringBuilder();

		// The bounds use strict CODIGO>? and CODIGO<? index ranges; only non-null bounds add a
		// condition.
		if (!brow.isNullByName( "INICIO")) {
			index.append( ",CODIGO>?");
			}
		if (!brow.isNullByName( "FIN")) {
			index.append( ",CODIGO<?");
			}
		if (index.length() > 0) {
			query.append( " INDEX ").append( index.substring( 1));
			}

		SQLQuery q = new SQLQuery( con, query.toString());
		// Parameters are bound in the same order the conditions were appended, so the index only
		// counts those present.
		int i = 1;

		if (!brow.isNullByName( "INICIO")) {
			q.set( i++, brow.getValueByName( "INICIO"));
			}
		if (!brow.isNullByName( "FIN")) {
			q.set( i++, brow.getValueByName( "FIN"));
			}

		q.run();
		return q;
		}

	/**
	 * Método sobrecargable para añadir en la impresión detalles
	 * de cada registro.
	 *
	 * @param fields Contenedor interno en el que rellenar los detalles.
	 * Su clave debe coincidir con el nombre de la columna correspondiente,
	 * mientras el valor es la etiqueta a utilizar en la cabecera.
	 */

	protected void addExtraColumns( Map fields) {}

	} // ListReport
