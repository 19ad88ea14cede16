package app.util;

import arc.DataType;

/**
 * A range of values from min to max; a null end is open.
 */
public class Range {

	private Comparable min;
	private Comparable max;

	/**
	 * Only min and max are kept; the type and both inclusive flags are not stored.
	 */
	public Range(DataType type, Comparable min, boolean minInclusive, Comparable max, boolean maxInclusive) {
		this.min = min;
		this.max = max;
	}

	public Object getMin() {
		return min;
	}

	public Object getMax() {
		return max;
	}
}
