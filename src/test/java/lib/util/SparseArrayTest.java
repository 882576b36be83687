package lib.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import org.junit.jupiter.api.Test;

class SparseArrayTest {

	@Test
	void iteratesNegativeKeysFirstAndRemovesWhileIterating() {
		SparseArray array = new SparseArray();
		// Keys span negative, small and large values. Iteration runs in ascending key order.
		for (int key : new int[] {100000, 3, -1, -5, 4096}) array.put(key, "v" + key);
		// A null value is a real entry: it is iterated between keys 3 and 4096.
		array.put(7, null);
		List<Object> seen = new ArrayList<>();
		for (Iterator i = array.iterator(); i.hasNext(); ) {
			seen.add(i.next());
			// Removing through the iterator while iterating must leave the array empty.
			i.remove();
		}
		assertEquals(Arrays.asList("v-5", "v-1", "v3", null, "v4096", "v100000"), seen);
		assertTrue(array.isEmpty());
		assertFalse(array.iterator().hasNext());
	}
}
