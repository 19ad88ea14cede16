package app.util;

/**
 * A test applied to each value, as CollectionOps.filter uses it.
 */
public interface Predicate {

	/**
	 * How a null value is handled is up to each implementation.
	 */
	public boolean test(Object value);
}
