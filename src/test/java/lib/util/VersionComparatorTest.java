package lib.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class VersionComparatorTest {

	@Test
	void comparesNumericParts() {
		// Parts are compared as numbers, not text: 10 > 9.
		assertTrue(VersionComparator.compare("10", "9") > 0);
		// "_" and "." both separate parts, so 252 is compared against 251.
		assertTrue(VersionComparator.compare("1.8.0_252", "1.8.0.251") > 0);
		assertTrue(VersionComparator.compare("11.0.6", "14.0.2") < 0);
		// Missing trailing parts count as zero, and equals and hashCode agree with this.
		assertEquals(0, VersionComparator.compare("9", "9.0"));
		assertEquals(new VersionComparator("4.2"), new VersionComparator("4.2.0"));
		assertEquals(new VersionComparator("4.2").hashCode(), new VersionComparator("4.2.0").hashCode());
	}
}
