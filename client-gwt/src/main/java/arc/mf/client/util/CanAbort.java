package arc.mf.client.util;

/**
 * A task that can be aborted asynchronously.
 */
public interface CanAbort {

	/**
	 * Abort the given task, calling back appropriately.
	 * 
	 * @param l
	 *            The listener to call back once the operation is aborted.
	 */
	void abort(AbortListener l);

}
