package lib.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Número de versión ("4.12", "1.8.0_252", "17.0.2") comparable por sus partes numéricas; las
 * partes que faltan cuentan como cero, así "9" y "9.0" son iguales.
 */
public class VersionComparator implements Comparable<VersionComparator> {
	private final String text;
	private final long[] parts;

	public VersionComparator(String version) {
		this.text = version;
		List<Long> list = new ArrayList<>();
		if (version != null) {
			// Any run of non-digits separates parts: "1.8.0_252" gives 1, 8, 0, 252. A leading
			// non-digit yields an empty first item, which is skipped.
			for (String s : version.split("[^0-9]+")) {
				// A part longer than a long throws NumberFormatException.
				if (!s.isEmpty()) list.add(Long.parseLong(s));
			}
		}
		int n = list.size();
		while (n > 0 && list.get(n - 1) == 0) n--;
		parts = new long[n];
		for (int i = 0; i < n; i++) parts[i] = list.get(i);
	}

	public static int compare(String version1, String version2) {
		return new VersionComparator(version1).compareTo(new VersionComparator(version2));
	}

	@Override
	public int compareTo(VersionComparator other) {
		for (int i = 0; i < Math.max(parts.length, other.parts.length); i++) {
			long a = i < parts.length ? parts[i] : 0, b = i < other.parts.length ? other.parts[i] : 0;
			if (a != b) return Long.compare(a, b);
		}
		return 0;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof VersionComparator && compareTo((VersionComparator) o) == 0;
	}

	@Override
	public int hashCode() {
		return java.util.Arrays.hashCode(parts);
	}

	@Override
	public String toString() {
		return text;
	}
}
