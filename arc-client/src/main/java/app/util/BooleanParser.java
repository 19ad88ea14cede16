package app.util;

/**
 * Parses "true" or "false", in any case.
 */
public class BooleanParser {

	/**
	 * Surrounding whitespace is ignored; null text throws NullPointerException before any
	 * comparison.
	 */
	public static boolean parse(String text) {
		String s = text.trim();
		if (s.equalsIgnoreCase("true")) {
			return true;
		}
		if (s.equalsIgnoreCase("false")) {
			return false;
		}
		throw new IllegalArgumentException("Not a boolean: " + text);
	}
}
