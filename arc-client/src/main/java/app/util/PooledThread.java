package app.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Pooled thread.
 */
public class PooledThread extends Thread {

	/**
	 * Context for the current executing task.
	 */
	private Map context = new HashMap();

	/**
	 * Worker instance associated with this thread.
	 */
	private PoolWorker worker = null;

	/**
	 * Container for execution details.
	 */
	private ExecutionInfo info;

	/**
	 * Indicates if the thread is currently busy with an executing task.
	 */
	private volatile boolean busy;

	/**
	 * List of all threads that have been created.
	 */
	private static Vector allThreads = new Vector();

	/**
	 * Constructor.
	 */
	public PooledThread() {
		// The worker is created before the thread starts, because run() hands straight to it.
		worker = new PoolWorker(this);
		busy = false;
		info = null;
		// Threads are added here and removed when they end.
		synchronized (allThreads) {
			allThreads.add(this);
		}
	}

	/**
	 * Clear the threads context information.
	 */
	protected void clearContext() {
		context.clear();
	}

	/**
	 * Execute a task.
	 * 
	 * @param r
	 *            Runnable to execute.
	 */
	public boolean execute(Runnable r) {
		// Returns false once the worker has timed out, so the pool must then pick another thread.
		return worker.offer(r);
	}

	/**
	 * Return the pooled thread that is currently executing (or null if not a pooled thread.
	 */
	public static PooledThread current() {
		Thread t = Thread.currentThread();
		// Returns null for any thread the pool did not create.
		if (t instanceof PooledThread) {
			return (PooledThread) t;
		}
		return null;
	}

	/**
	 * Store a value in the thread's context.
	 */
	public void put(Object key, Object value) {
		context.put(key, value);
	}

	/**
	 * Run the task to be executed.
	 */
	final public void run() {
		worker.run();
		synchronized (allThreads) {
			allThreads.remove(this);
		}
	}

	/**
	 * Return the execution information for this thread (may be null).
	 */
	public synchronized ExecutionInfo getInfo() {
		return info;
	}

	/**
	 * Append details of thread to specified string buffer.
	 * 
	 * @param sb
	 *            StringBuffer to append to.
	 */
	public void appendDetails(StringBuffer sb) {
		ExecutionInfo info = getInfo();
		if (info == null) {
			return;
		}
		info.appendTo(sb);
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		return ThreadFormatter.describe(this);
	}

	/**
	 * Called by the worker to flag if it is busy or not.
	 */
	void setBusy(boolean isBusy) {
		// Written by the worker thread and read by others, which is why busy is volatile.
		busy = isBusy;
	}

	/** Run listener. */
	static RunListener listener;
}
