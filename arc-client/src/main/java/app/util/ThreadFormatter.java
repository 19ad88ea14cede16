package app.util;

/**
 * Utility class that formats threads information.
 */
public class ThreadFormatter {

	/**
	 * Returns a standardized description for the supplied thread.
	 * 
	 * @param t
	 *            Thread to describe.
	 */
	public static String describe(Thread t) {
		String ret = null;
		if (t == null) {
			return "Unknown - thread (null thread supplied)";
		}
		ThreadGroup tg = t.getThreadGroup();
		ret = "Thread[id=" + t.getId() + ", name=\"" + t.getName() + "\", priority=" + t.getPriority();
		if (tg != null) {
			ret = ret + ", group=\"" + tg.getName() + "\"";
		}
		ret = ret + "]";
		return ret;
	}
}
