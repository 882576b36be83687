package lib.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.GregorianCalendar;
import org.junit.jupiter.api.Test;

class XDateTest {

	@Test
	void parsesTheProgramsFormsAndRejectsMissingDays() {
		// getInt gives yyyymmdd for each accepted form.
		assertEquals(20240131, new XDate("31-01-2024").getInt());
		assertEquals(20240131, new XDate("2024-01-31").getInt());
		assertEquals(20240131, new XDate("20240131").getInt());
		// A two-digit year 24 is read as 2024.
		assertEquals(20240131, new XDate("31-01-24").getInt());
		assertEquals("01-01-1900", new XDate(new XDate("01-01-1900").toString()).getDMY());
		// 31 February is rejected rather than rolled into March.
		assertThrows(NumberFormatException.class, () -> new XDate("31-02-2024"));
		assertThrows(NumberFormatException.class, () -> new XDate("2024"));
	}

	@Test
	void dayAndYearArithmetic() {
		assertEquals(20231231, XDate.getFechaMenosUnDia(new XDate(20240101)).getInt());
		// One year before 29 Feb 2024 is 28 Feb 2023, since 2023 has no leap day.
		assertEquals(20230228, XDate.getAnyoAnterior(new XDate(20240229)).getInt());
		// a daylight-saving change in between still counts whole days
		assertEquals(31, XDate.getElapsedDays(new XDate(20240301), new XDate(20240401)));
		// The result is negative when the first date is later. The span covers leap year 2024, so
		// it is 366 days.
		assertEquals(-366, XDate.getElapsedDays(new XDate(20250101), new XDate(20240101)));
	}

	@Test
	void getDropsTheTimeOfDay() {
		assertNull(XDate.get(null));
		// A blank string gives null, as null does.
		assertNull(XDate.get(" "));
		// GregorianCalendar months are zero-based, so 4 is May. The 17:30 time is dropped.
		XDate date = XDate.get(new GregorianCalendar(2024, 4, 15, 17, 30).getTime());
		assertEquals(new XDate("15-05-2024"), date);
		assertEquals(0, date.compareTo(XDate.get("2024-05-15")));
		// getMes is zero-based too.
		assertEquals("mayo", XDate.getMes(4).toLowerCase());
	}
}
