package app.util;

/**
 * Listener for task execution - eg: when collecting stats, sending notifications etc.
 */
public interface RunListener {

	/**
	 * Issued before execution of supplied task.
	 * 
	 * @param r
	 *            Task to be executed.
	 */
	public Object before(Runnable r);

	/**
	 * Issued after execution of supplied task.
	 * 
	 * @param r
	 *            Task that was executed.
	 * @param ctx
	 *            Context returned when <i>before</i> was called.
	 */
	public void after(Runnable r, Object ctx);
}
