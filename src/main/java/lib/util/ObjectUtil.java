package lib.util;

import java.util.Objects;

/**
 * Comparación de objetos que admite null.
 */
public final class ObjectUtil {
	private ObjectUtil() {
	}

	/** Iguales si los dos son null o equals da cierto; las matrices se comparan elemento a elemento. */
	public static boolean equal(Object a, Object b) {
		// Arrays, including primitive and nested ones, are compared by content rather than by
		// identity.
		return Objects.deepEquals(a, b);
	}

	public static boolean isEqual(Object a, Object b) {
		return equal(a, b);
	}

	public static boolean areEqual(Object a, Object b) {
		return equal(a, b);
	}

	/**
	 * Two null arrays are equal; a null and an empty array are not.
	 */
	public static boolean equalArrays(Object[] a, Object[] b) {
		return equal(a, b);
	}
}
