package app.util;

import arc.Log;

/**
 * Prints stack traces.
 */
public class StackPrinter {

	/**
	 * Appends one line per frame, each indented by a tab.
	 */
	public static void print(StringBuffer sb, StackTraceElement[] stackTrace) {
		// An empty array appends nothing; a null one throws NullPointerException.
		for (StackTraceElement elem : stackTrace) {
			sb.append("\tat ");
			sb.append(elem);
			sb.append("\n");
		}
	}

	/**
	 * Logs the throwable as an error.
	 */
	public static void print(Throwable t) {
		Log.error(t);
	}
}
