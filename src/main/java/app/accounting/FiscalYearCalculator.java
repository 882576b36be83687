/*
 * Works out which fiscal year a date belongs to, from the start date stored in PARCONT row 1. That
 * start date is read once and cached, and then used for year membership and for the first and last
 * day of a given fiscal year. Each year is numbered by the calendar year in which it begins.
 */
package app.accounting;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.GregorianCalendar;

import client.jdbc.SqlSession;
import lib.util.XDate;

/**
 * Calcula el ejercicio económico de una fecha.
 */
public class FiscalYearCalculator extends SqlSession {
	private XDate startDate;

	public int getFiscalYear(XDate date) throws SQLException {
		// The fiscal year is numbered by the calendar year it starts in. For example, with a 1
		// July start, 15 March 2024 belongs to 2023.
		return computeFiscalYear(getStartDate(), date);
	}

	public XDate getStartDate() throws SQLException {
		if (startDate == null) {
			try (Statement command = createStatement()) {
				ResultSet resultSet = command.executeQuery("SELECT FECHA0 FROM PARCONT WHERE CODIGO=1");
				resultSet.next();
				startDate = (XDate) resultSet.getObject(1);
			}
		}
		return startDate;
	}

	public XDate startOfYear(int year) throws SQLException {
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTime(getStartDate());
		// Keeps the start date's month and day and replaces only the year.
		calendar.set(GregorianCalendar.YEAR, year);
		return new XDate(calendar);
	}

	public XDate endOfYear(int year) throws SQLException {
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTime(getStartDate());
		// The end is the day before the next start. A 1 July start with year 2023 gives 30 June
		// 2024, and a 1 January start gives 31 December of the same year.
		calendar.set(GregorianCalendar.YEAR, year + 1);
		calendar.add(GregorianCalendar.DAY_OF_MONTH, -1);
		return new XDate(calendar);
	}

	public static int computeFiscalYear(XDate startDate, XDate date) {
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTime(startDate);
		int startDate2 = toDateKey(calendar);
		calendar.setTime(date);
		int currentYear = calendar.get(GregorianCalendar.YEAR);
		int currentDate = toDateKey(calendar);
		// Dates compare by month and day only. A start of 1 July gives key 10601, so 15 March (key
		// 10215) falls in the previous year and 1 July itself in the current one.
		return currentDate >= startDate2 ? currentYear : currentYear - 1;
	}

	private static int toDateKey(GregorianCalendar calendar) {
		// The month is 0-based here. The added 10000 shifts both keys equally, so comparisons are
		// unaffected.
		return 10000 + calendar.get(GregorianCalendar.MONTH) * 100 + calendar.get(GregorianCalendar.DAY_OF_MONTH);
	}
}
