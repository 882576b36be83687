package app.accounting;

import java.math.BigDecimal;
import java.math.RoundingMode;

import lib.util.XDate;

/**
 * Periodo (start, end] de una cuota de amortización; clave de los importes por periodo de
 * AccountBalance.
 */
class PeriodKey {

	final XDate start;
	final XDate end;

	PeriodKey(XDate start, XDate end) {
		this.start = start;
		this.end = end;
	}

	/**
	 * La parte del importe del periodo devengada hasta la fecha, en proporción a los días
	 * transcurridos: nada hasta el inicio y el importe entero desde el final.
	 */
	BigDecimal prorate(XDate date, BigDecimal amount) {
		if (date.compareTo(end) >= 0)
			return amount;
		if (date.compareTo(start) <= 0)
			return DecimalConstants.ZERO;
		// Here start < date < end, so days > 0; e.g. a 30-day period on day 15 gives amount * 15 /
		// 30, rounded half-up to the amount's scale.
		int days = XDate.getElapsedDays(start, end);
		return amount.multiply(BigDecimal.valueOf(XDate.getElapsedDays(start, date)))
				.divide(BigDecimal.valueOf(days), amount.scale(), RoundingMode.HALF_UP);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof PeriodKey k && start.equals(k.start) && end.equals(k.end);
	}

	@Override
	public int hashCode() {
		// Uses the same two fields as equals, so equal keys hash alike.
		return start.hashCode() * 31 + end.hashCode();
	}
}
