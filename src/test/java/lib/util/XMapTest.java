package lib.util;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import org.junit.jupiter.api.Test;

class XMapTest {

	@Test
	void typedGettersConvertStoredValues() {
		XMap map = new XMap();
		map.put("NIVEL", new BigDecimal("3"));
		map.put("FECHA", "31-12-2024");
		map.put("SI", Boolean.TRUE);
		// A stored BigDecimal converts to Integer.
		assertEquals(Integer.valueOf(3), map.getInteger("NIVEL"));
		// A stored string is parsed as a date.
		assertEquals(20241231, map.getDate("FECHA").getInt());
		assertTrue(map.getBoolean("SI"));
		// A missing key gives false for getBoolean and null for the other getters.
		assertFalse(map.getBoolean("FALTA"));
		assertNull(map.getInteger("FALTA"));
		assertNull(map.getString("FALTA"));
	}
}
