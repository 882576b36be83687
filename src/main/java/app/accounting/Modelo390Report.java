package app.accounting;

import client.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.GregorianCalendar;

/**
 * Yearly VAT summary; the dialog is created in the constructor, and the query also stores the
 * representative and activity fields in the VAT settings for next time.
 */
public class Modelo390Report extends VatQueryBase {

	static final boolean assertionsDisabled = !(Modelo390Report.class).desiredAssertionStatus();

	public Modelo390Report(ApplicationWindow mainWindow, CompanySettings companysettings) {
		super(mainWindow, companysettings, "Liquidación de IVA - Modelo 390");
		new Modelo390Dialog(this);
	}

	@Override
	public PageSource createPage(Rectangle rectangle, Connection connection, DataRow dataRow)
	 throws SQLException {
		return new Modelo390SummaryPage(this, rectangle, connection, dataRow);
	}

	@Override
	public Job createFileOutput(File file, Connection connection, DataRow dataRow)
	 throws FileNotFoundException, UnsupportedEncodingException, SQLException {
		return new Model390Writer(this, file, connection, dataRow);
	}

	/**
	 * The parameters are bound in the procedure's positional order; adding or moving one shifts
	 * all that follow.
	 */
	@Override
	protected SQLQuery createQuery(Connection connection, DataRow dataRow, boolean flag)
	 throws SQLException {
		SQLQuery sqlquery = new SQLQuery(connection, "CALL INF_IVA_390 (?,?,?,?,?,?,?,?,?,?)");
		int i = 1;
		sqlquery.set(i++, dataRow.getValueByName("FECHAINI"));
		sqlquery.set(i++, dataRow.getValueByName("FECHAFIN"));
		sqlquery.set(i++, flag);
		sqlquery.set(i++, dataRow.getValueByName("REPRESENTANTE"));
		sqlquery.set(i++, dataRow.getValueByName("REPNIF"));
		sqlquery.set(i++, dataRow.getValueByName("REPFECHAPODER"));
		sqlquery.set(i++, dataRow.getValueByName("REPNOTARIA"));
		sqlquery.set(i++, dataRow.getValueByName("L390ACTIVIDAD"));
		sqlquery.set(i++, dataRow.getValueByName("L390CODIGO"));
		sqlquery.set(i++, dataRow.getValueByName("L390EPIGRAFE"));
		sqlquery.run();
		// Settings are saved only after the query ran without throwing.
		VatSettings vatsettings = context.getVatSettings();
		vatsettings.setRepresentative(dataRow.getStringByName("REPRESENTANTE"));
		vatsettings.setRepNif(dataRow.getStringByName("REPNIF"));
		vatsettings.setPowerDate(dataRow.getDate("REPFECHAPODER"));
		vatsettings.setNotary(dataRow.getStringByName("REPNOTARIA"));
		vatsettings.setActivity(dataRow.getStringByName("L390ACTIVIDAD"));
		vatsettings.setL390Code(dataRow.getStringByName("L390CODIGO"));
		vatsettings.setL390Epigraph(dataRow.getStringByName("L390EPIGRAFE"));
		return sqlquery;
	}

	@Override
	public String getDocumentName(DataRow dataRow) {
		return "390_" + yearOf(dataRow) + "_" + context.getCode();
	}

	/**
	 * Returns the year of FECHAINI; with assertions on, FECHAFIN must fall in the same year.
	 * Example: 2023-01-01 to 2023-12-31 gives "2023".
	 */
	final String yearOf(DataRow dataRow) {
		GregorianCalendar gregoriancalendar = new GregorianCalendar();
		gregoriancalendar.setTime(dataRow.getDate("FECHAINI"));
		int i = gregoriancalendar.get(GregorianCalendar.YEAR);
		gregoriancalendar.setTime(dataRow.getDate("FECHAFIN"));
		if (!assertionsDisabled && i != gregoriancalendar.get(GregorianCalendar.YEAR))
			throw new AssertionError();
		else
			return Integer.toString(i);
	}
}
