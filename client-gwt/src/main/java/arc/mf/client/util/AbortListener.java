package arc.mf.client.util;

/**
 * Callback for the result of an abort.
 */
public interface AbortListener {

	/**
	 * Call back to indicate if the abort was successful.
	 * 
	 * @param success
	 *            was the abort successful?
	 */
	void aborted(boolean success);

}
