package app.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses the text form of values.
 */
public class ValueParser {

	/**
	 * Splits comma-separated text into its trimmed values; empty text gives an empty list.
	 */
	public static List parseList(String text) {
		List list = new ArrayList();
		// Whitespace-only text gives an empty list; otherwise "a, ,b" gives [a, "", b], keeping
		// empty values.
		if (text.trim().length() == 0) {
			return list;
		}
		for (String value : text.split(",")) {
			list.add(value.trim());
		}
		return list;
	}
}
