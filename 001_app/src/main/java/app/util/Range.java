package app.util;

import arc.DataType;

/**
 * A range of values of one type, each end either inclusive or exclusive; a null end is open.
 */
public class Range {

	private DataType type;
	private Comparable min;
	private boolean minInclusive;
	private Comparable max;
	private boolean maxInclusive;

	public Range(DataType type, Comparable min, boolean minInclusive, Comparable max, boolean maxInclusive) {
		this.type = type;
		this.min = min;
		this.minInclusive = minInclusive;
		this.max = max;
		this.maxInclusive = maxInclusive;
	}

	public Object getMin() {
		return min;
	}

	public Object getMax() {
		return max;
	}
}
