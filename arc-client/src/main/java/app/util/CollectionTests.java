package app.util;

import java.util.Collection;

/**
 * Null-safe collection tests.
 */
public class CollectionTests {

	/**
	 * True for null or an empty collection.
	 */
	public static boolean isEmpty(Collection c) {
		return c == null || c.isEmpty();
	}

	/**
	 * null counts as empty, so notEmpty(null) is false.
	 */
	public static boolean notEmpty(Collection c) {
		return !isEmpty(c);
	}
}
