package app.util;

/**
 * Utility class for managing the current threads execution context.
 */
public class ContextHolder {

	/**
	 * Thread local on which context will be stored.
	 */
	private static ThreadLocal current = new ThreadLocal();

	/**
	 * Replace the current execution context.
	 * 
	 * @param context
	 *            New context to use.
	 * @return The old (replaced) execution context.
	 */
	public static ExecutionContext replace(ExecutionContext context) {
		// Passing null clears the context; the previous value is returned so callers can restore
		// it.
		ExecutionContext old = (ExecutionContext) current.get();
		current.set(context);
		return old;
	}
}
