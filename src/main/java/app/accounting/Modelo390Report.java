/*
 * Drives the Modelo 390 annual VAT return, and its constructor opens Modelo390Dialog to collect
 * the record. createPage and createFileOutput hand that record to Modelo390SummaryPage for
 * printing and to Model390Writer for file output. createQuery calls the INF_IVA_390 procedure and,
 * once it has run, saves the representative and activity fields into VatSettings so the dialog
 * starts from them next time. getDocumentName builds the output name from the period's year and
 * the company code.
 */
package app.accounting;

import client.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.GregorianCalendar;

public class Modelo390Report extends VatQueryBase {

	/**
	 * True when assertions are disabled for this class; yearOf checks the year match only when it
	 * is false.
	 */
	static final boolean assertionsDisabled = !(Modelo390Report.class).desiredAssertionStatus();

	public Modelo390Report(ApplicationWindow mainWindow, CompanySettings settings) {
		super(mainWindow, settings, "Liquidación de IVA - Modelo 390");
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

	@Override
	protected SQLQuery createQuery(Connection connection, DataRow dataRow, boolean flag)
	 throws SQLException {
		// The ten placeholders are bound in order through the running index i, so adding a
		// parameter means adding a ? and a set call at the matching position.
		SQLQuery query = new SQLQuery(connection, "CALL INF_IVA_390 (?,?,?,?,?,?,?,?,?,?)");
		int i = 1;
		query.set(i++, dataRow.getValueByName("FECHAINI"));
		query.set(i++, dataRow.getValueByName("FECHAFIN"));
		// The caller's flag is passed through as the third argument.
		query.set(i++, flag);
		query.set(i++, dataRow.getValueByName("REPRESENTANTE"));
		query.set(i++, dataRow.getValueByName("REPNIF"));
		query.set(i++, dataRow.getValueByName("REPFECHAPODER"));
		query.set(i++, dataRow.getValueByName("REPNOTARIA"));
		query.set(i++, dataRow.getValueByName("L390ACTIVIDAD"));
		query.set(i++, dataRow.getValueByName("L390CODIGO"));
		query.set(i++, dataRow.getValueByName("L390EPIGRAFE"));
		query.run();
		// Settings are stored only after run returns, so a failing call leaves them unchanged.
		VatSettings vatSettings = context.getVatSettings();
		vatSettings.setRepresentative(dataRow.getStringByName("REPRESENTANTE"));
		vatSettings.setRepNif(dataRow.getStringByName("REPNIF"));
		vatSettings.setPowerDate(dataRow.getDate("REPFECHAPODER"));
		vatSettings.setNotary(dataRow.getStringByName("REPNOTARIA"));
		vatSettings.setActivity(dataRow.getStringByName("L390ACTIVIDAD"));
		vatSettings.setL390Code(dataRow.getStringByName("L390CODIGO"));
		vatSettings.setL390Epigraph(dataRow.getStringByName("L390EPIGRAFE"));
		return query;
	}

	@Override
	public String getDocumentName(DataRow dataRow) {
		// Yields 390_<year>_<company code>, with the year taken by yearOf.
		return "390_" + yearOf(dataRow) + "_" + context.getCode();
	}

	/**
	 * Returns the start date's year as text; with assertions enabled, a period whose start and end
	 * fall in different years throws AssertionError, and otherwise the start year is used
	 * regardless of the end date.
	 */
	final String yearOf(DataRow dataRow) {
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTime(dataRow.getDate("FECHAINI"));
		int i = calendar.get(GregorianCalendar.YEAR);
		calendar.setTime(dataRow.getDate("FECHAFIN"));
		if (!assertionsDisabled && i != calendar.get(GregorianCalendar.YEAR))
			throw new AssertionError();
		else
			return Integer.toString(i);
	}
}
