package app.util;

/**
 * Class used to label threads in a thread dump.
 */
public class ThreadLabel {

	/** Thread being labeled. */
	private Thread thread;

	/** Label to apply. */
	private String label;

	/**
	 * Return the thread that should be labeled.
	 */
	public Thread getThread() {
		return thread;
	}

	/**
	 * Return the label to be applied.
	 */
	public String getLabel() {
		return label;
	}
}
