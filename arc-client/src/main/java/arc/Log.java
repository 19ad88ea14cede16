package arc;

import app.util.StackPrinter;

/**
 * Writes log lines, formatted by LogFormatter, to standard error.
 */
public class Log
{
	public static final int ERROR = 1;

	/**
	 * Logs an error line with the throwable and its stack trace.
	 */
	public static void error(Throwable t)
	{
		// This is the starting size only; a longer trace grows the buffer.
		StringBuffer sb = new StringBuffer(1024);
		sb.append(t);
		sb.append("\n");
		StackPrinter.print(sb, t.getStackTrace());
		// Thread info is always included, with no prefix.
		System.err.println(LogFormatter.format(ERROR, null, sb.toString(), true));
	}
}
