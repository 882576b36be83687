/*
 * Entry point of the entry-selection report. The constructor opens its input form. The pager and
 * the spreadsheet writer both get their rows from buildQuery, which turns the form's data row into
 * a call to the INF_SELECCION_APUNTES stored procedure.
 */
package app.accounting;

import client.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * Modulo para generar el informe de seleccion de apuntes.
 */
public class EntrySelectionReport extends ReportJob {

	/**
	 * Company settings supply the movement level, which the form and pager use to size account
	 * code fields.
	 */
	CompanySettings parameters;

	public EntrySelectionReport(ApplicationWindow parent, CompanySettings parameters) {
		super(parent, "Selecci\u00f3n de apuntes");
		this.parameters = parameters;
		new EntrySelectionForm(this);
	}

	@Override
	public PageSource createPage(
		Rectangle r,
		Connection con,
		DataRow av)
		throws SQLException {
		return new EntrySelectionPager(this, r, con, av);
	}

	@Override
	public ReportRowWriter createDataReader(XlsxWriter writer, Connection con, DataRow av) throws IOException, SQLException {
		return new EntrySelectionBody(this, writer, con, av);
	}

	/**
	 * The call has fourteen fixed parameters. After them come either one parameter per filled
	 * individual account or the start and end of the account range. For example, with only CUENTA0
	 * and CUENTA2 filled there are 16 placeholders, and the accounts are bound as parameters 15
	 * and 16.
	 */
	SQLQuery buildQuery(Connection con, DataRow av) throws SQLException {
		Boolean selCuentas = (Boolean) av.getValueByName("SELCUENTAS");
		int i, j, k, imax;
		SQLQuery q;
		StringBuilder sb;
		sb = new StringBuilder();
		sb.append("CALL INF_SELECCION_APUNTES (?,?,?,?,?,?,?,?,?,?,?,?,?,?");
		if(selCuentas){
			// un parametro por cada cuenta individual informada
			j = av.requireColumnIndex("CUENTA0");
			for(i = j, imax = av.columnCount(); i <= imax; i++){
				if(!av.isNull(i)) sb.append(",?");
			}
		}
		else {
			sb.append(",?,?");
		}
		sb.append(")");
		q = new SQLQuery(con, sb.toString());
		// The binding order must match the procedure's parameter order. The account loop below
		// must skip exactly the columns the placeholder loop skipped, or the counts won't match.
		i = 1;
		q.set(i++, av.getValueByName("FECHAINI"));
		q.set(i++, av.getValueByName("FECHAFIN"));
		q.set(i++, av.getValueByName("IMPORTEINI"));
		q.set(i++, av.getValueByName("IMPORTEFIN"));
		q.set(i++, av.getValueByName("CONTRAP"));
		q.set(i++, av.getValueByName("IMPUTACION"));
		q.set(i++, av.getValueByName("IMPUTACIONES"));
		q.set(i++, av.getValueByName("CONCEP"));
		q.set(i++, av.getValueByName("OBSERV"));
		q.set(i++, av.getValueByName("EXCLSINMOV"));
		q.set(i++, av.getValueByName("REPASO"));
		q.set(i++, av.getValueByName("ESDEBE"));
		q.set(i++, av.getValueByName("DOCASIENTOS"));
		q.set(i++, selCuentas);
		if(selCuentas){
			String s;
			j = av.requireColumnIndex("CUENTA0");
			for(k = j, imax = av.columnCount(); k <= imax; k++){
				s = av.getString(k);
				if(s != null) q.set(i++, s);
			}
		}
		else {
			q.set(i++, av.getValueByName("CUENTAINI"));
			q.set(i++, av.getValueByName("CUENTAFIN"));
		}
		// The query is run before it is returned, and callers read it through hasNext, get and
		// next.
		q.run();
		return q;
	}
}
