package app.accounting;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import lib.util.XDate;
import lombok.SneakyThrows;

/**
 * Reads from CAMBIOS the latest exchange rate of a currency on or before a date.
 */
final class ExchangeRateLoader {
	private ExchangeRateLoader() {
	}

	/**
	 * Puts the rate and its date in the fields; without a rate for that date both are cleared, so the
	 * rate must be typed.
	 */
	@SneakyThrows
	static void loadExchangeRate(Connection connection, Integer currency, XDate date, DecimalField rateField,
			DateField rateDate) {
		// The SQLException leaves unchecked through @SneakyThrows, so callers do not declare it.
		try (PreparedStatement st = connection.prepareStatement(
				"SELECT FECHA,CAMBIO FROM CAMBIOS WHERE MONEDA=? AND FECHA<=? ORDER BY MONEDA DESC,FECHA DESC")) {
			st.setObject(1, currency);
			st.setObject(2, date);
			// Only the first row is read.
			st.setFetchSize(1);
			ResultSet rs = st.executeQuery();
			if (rs.next()) {
				rateDate.setObject(rs.getObject("FECHA"));
				rateField.setObject(rs.getBigDecimal("CAMBIO"));
			} else {
				// Both fields are cleared together, so an old date never stays beside an empty
				// rate.
				rateDate.setObject(null);
				rateField.setObject(null);
			}
		}
	}
}
