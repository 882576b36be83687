package app.accounting;

import java.sql.SQLException;
import java.time.DateTimeException;
import java.time.MonthDay;

import lib.util.ThrowingRunnable;

/**
 * Check of a client's vacation period given as start and end day and month: the four fields are
 * all empty or all filled with real dates (29 February allowed). The period may cross the year end.
 * On failure the focus action runs before the error is raised.
 */
class VacationPeriodValidator implements ThrowingRunnable {
	private final IntegerField startDay, startMonth, endDay, endMonth;
	private final Runnable focus;

	VacationPeriodValidator(IntegerField startDay, IntegerField startMonth, IntegerField endDay, IntegerField endMonth,
			Runnable focus) {
		this.startDay = startDay;
		this.startMonth = startMonth;
		this.endDay = endDay;
		this.endMonth = endMonth;
		this.focus = focus;
	}

	@Override
	public void run() throws SQLException {
		Object[] values = {startDay.getObject(), startMonth.getObject(), endDay.getObject(), endMonth.getObject()};
		int filled = 0;
		for (Object v : values)
			if (v != null)
				filled++;
		// A period with all four fields empty is accepted.
		if (filled == 0)
			return;
		// Start and end are never compared, so a period such as 1/12 to 15/1 crosses the year end.
		if (filled < 4 || !isDate(values[0], values[1]) || !isDate(values[2], values[3])) {
			focus.run();
			throw new SQLException("El periodo vacacional no es correcto: indique día y mes de inicio y de fin.");
		}
	}

	static boolean isDate(Object day, Object month) {
		try {
			// MonthDay takes the month first. It accepts 29/2 but rejects 30/2 and month 13. Only
			// DateTimeException becomes false.
			MonthDay.of(((Number) month).intValue(), ((Number) day).intValue());
			return true;
		} catch (DateTimeException ex) {
			return false;
		}
	}
}
