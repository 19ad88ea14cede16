package arc.dtype;

/**
 * An identifier made of numeric parts, written with dots, for example "1.2.3".
 */
public class HierarchicalId {

	private final long[] parts;

	public HierarchicalId(long[] parts) {
		// Cloned, so later changes to the caller's array cannot alter this id.
		this.parts = parts.clone();
	}

	/**
	 * Parses dotted text; each part must be a number.
	 */
	public static HierarchicalId parse(String text) {
		// Limit -1 keeps empty parts, so "1..2" and "1." throw NumberFormatException instead of
		// dropping a part.
		String[] values = text.trim().split("\\.", -1);
		long[] parts = new long[values.length];
		for (int i = 0; i < values.length; i++) {
			parts[i] = Long.parseLong(values[i]);
		}
		return new HierarchicalId(parts);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) {
				sb.append('.');
			}
			sb.append(parts[i]);
		}
		return sb.toString();
	}
}
